/*
 * Deferred action that, when run, launches the stored intent through the app tile. It returns the
 * tile's launchIntent result as its own success flag.
 */
package com.android.cts.squarehomepro;

import android.content.Intent;

public final class IntentTask implements MainActivity.Action {
    public final AppTile host;
    public final Intent intent;

    public IntentTask(AppTile host,
                      Intent intent) {
        this.host = host;
        this.intent = intent;
    }

    @Override
    public final boolean run() {
        return this.host.launchIntent(this.intent);
    }
}
