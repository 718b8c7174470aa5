/*
 * Stream supplier that opens lazily: each openStream call asks the DailyWallpaperSetter for a
 * stream on the captured DocumentFile and returns it unchanged.
 */
package com.android.cts.squarehomepro;

import java.io.InputStream;

import androidx.documentfile.provider.DocumentFile;

public final class StreamSupplierAdapter implements BitmapLoader.StreamSupplier {
    public final DailyWallpaperSetter owner;
    public final DocumentFile entry;

    public StreamSupplierAdapter(DailyWallpaperSetter owner, DocumentFile entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public final InputStream openStream() {
        return this.owner.getStream(this.entry);
    }
}
