/*
 * Runnable that, when executed, makes the PageManagerOverlay request focus for its pager.
 */
package com.android.cts.squarehomepro;

public final class JobTask implements Runnable{
    public final PageManagerOverlay owner;
    public JobTask(PageManagerOverlay owner){
        this.owner = owner;
    }
    @Override
    public final void run(){
        owner.requestPagerFocus();
    }
}
