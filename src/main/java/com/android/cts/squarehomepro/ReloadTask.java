package com.android.cts.squarehomepro;

/**
 * When run, calls showTip() on the fragment.
 */
public final class ReloadTask implements Runnable{
    public final ImageGridFragment owner;
    public ReloadTask(ImageGridFragment owner){
        this.owner = owner;
    }
    @Override
    public final void run(){
        owner.showTip();
    }
}
