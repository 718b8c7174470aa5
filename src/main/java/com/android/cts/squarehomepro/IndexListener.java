package com.android.cts.squarehomepro;

public final class IndexListener implements LauncherActionItem.ActionListener {
    public final LaunchTargetHelper.TargetCallback owner;

    public IndexListener(LaunchTargetHelper.TargetCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onAction(int i) {
        // Hands the owner and the action index to LaunchTargetHelper.onLauncherActionPicked.
        LaunchTargetHelper.onLauncherActionPicked(owner, i);
    }
}
