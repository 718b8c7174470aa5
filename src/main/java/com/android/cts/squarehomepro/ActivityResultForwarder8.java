/*
 * Receives an activity result from a ResultHost and hands the host, request code, result code and
 * data unchanged to onActivityResult of the BackupManagementActivity given at construction.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

public final class ActivityResultForwarder8 implements ResultHost.ResultCallback {
   public final BackupManagementActivity activity;

   public ActivityResultForwarder8(final BackupManagementActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onResult(final ResultHost host, final int requestCode, final int resultCode, final Intent data) {
      this.activity.onActivityResult(host, requestCode, resultCode, data);
   }
}
