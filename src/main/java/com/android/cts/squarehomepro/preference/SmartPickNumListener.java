package com.android.cts.squarehomepro.preference;

public final class SmartPickNumListener implements Runnable {
    public SmartPickNumListener(SmartPickNumPreference smartPickNumPreference) {
    	preference = smartPickNumPreference;
    }
    public final SmartPickNumPreference preference;

    @Override
    public final void run() {
        preference.stopListening();
    }
}
