/*
 * Runnable that defers MainActivity.ActionController.runAction and replays it with the FrameLayout
 * container and Action captured when the task was created.
 */
package com.android.cts.squarehomepro;

import android.widget.FrameLayout;

public final class MainActivityTask implements Runnable{
    public final MainActivity.ActionController host;
    public final FrameLayout container;
    public final MainActivity.Action item;
    public MainActivityTask(MainActivity.ActionController host, FrameLayout container, MainActivity.Action item){
        this.host = host;
        this.container = container;
        this.item = item;
    }
    @Override
    public final void run(){
        host.runAction(container, item);
    }
}
