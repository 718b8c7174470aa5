/*
 * Text result listener that applies the returned string as the label text of the stored TileGroup.
 */
package com.android.cts.squarehomepro;

public final class NameCallback implements CommonUtils.TextResultListener {
    public final TileGroup folderIcon;

    public NameCallback(TileGroup folderIcon) {
        this.folderIcon = folderIcon;
    }

    @Override
    public final void onResult(String str) {
        this.folderIcon.setLabelText(str);
    }
}
