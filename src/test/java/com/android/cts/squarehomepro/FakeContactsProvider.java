/*
 * Keeps contacts, groups, data and raw_contacts tables in an in-memory SQLite database and serves
 * them through the content resolver under the contacts authority. install must run first, because
 * creating the provider calls onCreate, which builds the tables every other method uses. add and
 * contact write rows through the resolver into insert, and the code under test reads them back
 * through query. Every operation takes its table name from the URI's first path segment.
 */
package com.android.cts.squarehomepro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test stand-in for the system contacts provider: tables contacts, groups, data and raw_contacts in
 * an in-memory database, queried by the first path segment; rows are added through insert.
 */
public class FakeContactsProvider extends TestProvider {
    /**
     * Lives only in memory, so rows last only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider under the contacts authority for the running test. */
    static void install() {
        // create(authority) runs onCreate, so the tables exist before any add.
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    /** Adds a row to the table through the content resolver: column, value, column, value, ... */
    static void add(String table, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        // Arguments come in pairs, column then value; an odd count makes the read at i + 1 run
        // past the end.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            // A null value is left out, so the column keeps its table default (starred 0) or null.
            // Any other value goes in as its toString text, which SQLite stores as a number in
            // integer columns.
            if (value != null) v.put((String) columnsAndValues[i], value.toString());
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table), v);
    }

    /** A contact of account (name, type "t") with lookup key "k" + id, and its phone number when given. */
    static void contact(long id, String name, String account, String phone, int starred, Object photo) {
        // Example: contact(5, "Ann", "acc", "555", 1, null) stores lookup "k5" and
        // has_phone_number 1 with no photo_uri, then adds one phone row for contact 5.
        add("contacts", "_id", id, "display_name", name, "lookup", "k" + id, "account_name", account, "account_type", "t",
                "starred", starred, "has_phone_number", phone != null ? 1 : 0, "photo_uri", photo);
        if (phone != null) {
            // The phone row is tied to the contact by contact_id and the same lookup key; data1
            // holds the number.
            add("data", "contact_id", id, "lookup", "k" + id, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    "data1", phone);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts(_id integer primary key, display_name text, display_name_alt text,"
                + " lookup text, has_phone_number integer default 0, photo_uri text, starred integer default 0,"
                + " times_contacted integer default 0, last_time_contacted integer default 0,"
                + " account_name text, account_type text)");
        db.execSQL("create table groups(_id integer primary key, title text, group_visible integer default 0)");
        db.execSQL("create table data(_id integer primary key, contact_id integer, raw_contact_id integer,"
                + " lookup text, mimetype text, data1 text, data4 text, is_super_primary integer default 0)");
        db.execSQL("create table raw_contacts(_id integer primary key, contact_id integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String name = uri.getQueryParameter("account_name");
        if (name != null) {
            // The account parameters become the first two placeholders, ahead of the caller's own.
            // With ?account_name=acc&account_type=t, selection "starred=?" and args {"1"} become
            // "account_name=? and account_type=? and starred=?" with {"acc", "t", "1"}.
            selection = "account_name=? and account_type=?" + (selection == null || selection.isEmpty() ? "" : " and " + selection);
            String[] all = new String[2 + (args == null ? 0 : args.length)];
            all[0] = name;
            all[1] = uri.getQueryParameter("account_type");
            if (args != null) System.arraycopy(args, 0, all, 2, args.length);
            args = all;
        }
        // For example, "display_name COLLATE LOCALIZED ASC" becomes "display_name  ASC", so rows
        // sort by the column's plain collation.
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
        return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned URI ends in the new row id, or in -1 when SQLite's insert fails.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returns the number of rows removed.
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Returns the number of rows changed.
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }
}
