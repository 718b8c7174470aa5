/*
 * Text result listener that applies each returned string as the AppTile's custom label through
 * setCustomLabel.
 */
package com.android.cts.squarehomepro;

public final class MessageForwarder implements CommonUtils.TextResultListener{
    public final AppTile owner;
    public MessageForwarder(AppTile owner){
        this.owner = owner;
    }
    @Override
    public final void onResult(String text){
        owner.setCustomLabel(text);
    }
}
