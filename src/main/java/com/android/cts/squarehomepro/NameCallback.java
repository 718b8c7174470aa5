package com.android.cts.squarehomepro;

public final class NameCallback implements CommonUtils.TextResultListener {
    public final FolderIcon folderIcon;

    public NameCallback(FolderIcon folderIcon) {
        this.folderIcon = folderIcon;
    }

    @Override
    public final void onResult(String str) {
        this.folderIcon.setLabelText(str);
    }
}
