package com.android.cts.squarehomepro;

import java.io.InputStream;

import lib.storage.document.DocumentEntry;

/**
 * Each openStream call asks the owner for a stream for the captured entry; nothing is cached here.
 */
public final class StreamSupplierAdapter implements StreamLoader.StreamSupplier {
    public final DailyWallpaperSetter owner;
    public final DocumentEntry entry;

    public StreamSupplierAdapter(DailyWallpaperSetter owner, DocumentEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final InputStream openStream() {
        return this.owner.getStream(this.entry);
    }
}
