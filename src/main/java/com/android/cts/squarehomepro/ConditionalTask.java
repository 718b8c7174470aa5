package com.android.cts.squarehomepro;

/**
 * Its result is whatever LaunchTargetHelper.launchPanel returns for the stored panel item and tile.
 */
public final class ConditionalTask implements MainActivity.Action {
    public final PanelItem panelItem;
    public final BaseTile tile;

    public ConditionalTask(PanelItem panelItem,
                           BaseTile tile) {
        this.panelItem = panelItem;
        this.tile = tile;
    }

    @Override
    public final boolean run() {
        return LaunchTargetHelper.launchPanel(this.panelItem, this.tile);
    }
}
