/*
 * Runnable that calls saveFolderPublic on the FolderView2 it was built with, so the save can be
 * handed to anything that accepts a Runnable.
 */
package com.android.cts.squarehomepro;

public final class ActionRunnable implements Runnable{
    public final FolderView2 target;
    public ActionRunnable(FolderView2 target){
        this.target = target;
    }
    @Override
    public final void run(){
        target.saveFolderPublic();
    }
}
