package com.android.cts.squarehomepro;

import android.content.Intent;

import app.result.ResultHost;

/**
 * Passes each result to AddItemActions.onApplicationPicked for the owning container, with the
 * host, both ints and the intent unchanged.
 */
public final class ActivityResultForwarder4 implements ResultHost.ResultCallback {
    public final WorkspaceHost owner;

    public ActivityResultForwarder4(final WorkspaceHost owner) {
        this.owner = owner;
    }

	@Override
	public final void onResult(final ResultHost host, final int n, final int n2, final Intent intent) {
        AddItemActions.onApplicationPicked(this.owner, host, n, n2, intent);
    }
}
