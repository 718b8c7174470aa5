/*
 * Gives test content providers a base where every ContentProvider operation answers with nothing:
 * onCreate reports success, query, getType and insert return null, and delete and update report
 * zero rows. A subclass overrides only the calls a test needs. AddOn answers call with the same
 * one-device description whatever is asked. It keeps each call and each value set in static
 * fields, so a test reads them straight from the class.
 */
package com.android.cts.squarehomepro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: a content provider that serves nothing; the stand-in providers of the tests serve what they override. */
public abstract class TestProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // True reports the provider as loaded, so it can be reached even though it serves no data.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Null rather than an empty cursor, so a reader of this provider gets no cursor at all.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** An add-on app's provider: one device, "lamp", with a switch "power" and a level; it records the calls it gets. */
    public static class AddOn extends TestProvider {
        /**
         * Prefix of every bundle key this provider reads or writes; each key is this prefix plus
         * an EXTRA_ name.
         */
        static final String X = "com.android.cts.squarehomepro.addon.";
        /**
         * Each call appends "method device", for example "setControllerCurrentValue lamp", in the
         * order the calls arrive.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Last value set for each controller id; it is read back into every later answer that
         * names that id.
         */
        static final Map<String, String> values = new HashMap<>();

        @Override
        public Bundle call(String method, String device, Bundle extras) {
            calls.add(method + " " + device);
            // With no extras the id is null, and the answer's current value is whatever is stored
            // under the null key, which HashMap allows.
            String id = extras == null ? null : extras.getString(X + "EXTRA_CONTROLLER_ID");
            // Only this method writes. Setting id "level" to "7" stores it, and the next call
            // naming "level" reports "7".
            if (method.equals("setControllerCurrentValue")) values.put(id, extras.getString(X + "EXTRA_CONTROLLER_CURRENT_VALUE"));
            // The same full description is built for every method, so any request finds the device
            // and both controllers.
            Bundle b = new Bundle();
            b.putStringArray(X + "EXTRA_DEVICE_IDS", new String[] {"lamp"});
            b.putString(X + "EXTRA_DISPLAY_NAME", "Lamp");
            b.putString(X + "EXTRA_LABEL", "Lamp");
            b.putInt(X + "EXTRA_STATUS", 1);
            b.putBoolean(X + "EXTRA_RESULT", true);
            b.putStringArray(X + "EXTRA_CONTROLLER_IDS", new String[] {"power", "level"});
            b.putStringArray(X + "EXTRA_CONTROLLER_NAMES", new String[] {"Power", "Level"});
            // Types pair with the controller ids by index: power gets 0 and level gets 1.
            b.putIntArray(X + "EXTRA_CONTROLLER_TYPES", new int[] {0, 1});
            b.putString(X + "EXTRA_CONTROLLER_CURRENT_VALUE", values.get(id));
            // Sent with every answer, whichever controller is asked about.
            b.putInt(X + "EXTRA_CONTROLLER_INTEGER_MAX", 10);
            return b;
        }
    }
}
