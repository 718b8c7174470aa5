package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

/**
 * Result callback that passes the owner, the host, both ints and the intent unchanged to
 * AddItemActions.onShortcutPicked.
 */
public final class ActivityResultForwarder3 implements ResultHost.ResultCallback {
    public final WorkspaceHost owner;

    public ActivityResultForwarder3(WorkspaceHost workspaceHost) {
        this.owner = workspaceHost;
    }

    @Override
    public final void onResult(ResultHost host, int i, int i2, Intent intent) {
        AddItemActions.onShortcutPicked(this.owner, host, i, i2, intent);
    }
}
