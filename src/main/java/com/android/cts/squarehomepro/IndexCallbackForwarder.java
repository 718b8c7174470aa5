/*
 * Action listener that passes each picked index, with the stored WorkspaceHost, to
 * AddItemActions.onLauncherActionPicked.
 */
package com.android.cts.squarehomepro;

public final class IndexCallbackForwarder implements LauncherActionItem.ActionListener {
    public final WorkspaceHost host;

    public IndexCallbackForwarder(WorkspaceHost host) {
        this.host = host;
    }

    @Override
    public final void onAction(int index) {
        AddItemActions.onLauncherActionPicked(host, index);
    }
}
