package com.android.cts.squarehomepro;

/**
 * When run, calls refresh() on the settings owner.
 */
public final class RefreshTask implements Runnable{
    public final AppSettings2 owner;
    public RefreshTask(AppSettings2 owner){
        this.owner = owner;
    }
    @Override
    public final void run(){
        owner.refresh();
    }
}
