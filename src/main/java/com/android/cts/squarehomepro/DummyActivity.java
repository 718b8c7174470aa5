/*
 * Finishes as soon as it is created, without setting any content.
 */
package com.android.cts.squarehomepro;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
