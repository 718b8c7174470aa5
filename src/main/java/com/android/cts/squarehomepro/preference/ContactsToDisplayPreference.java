package com.android.cts.squarehomepro.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.AttributeSet;

import com.android.cts.squarehomepro.R;

import org.json.JSONArray;

/**
 * The account whose contacts the contacts page lists: "all", or the JSON array of an account's
 * name and type, as CloudSyncHelper.getAccountToDisplay reads it.
 */
public class ContactsToDisplayPreference extends MyListPreference {
    public ContactsToDisplayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Account[] accounts = AccountManager.get(context).getAccounts();
        CharSequence[] entries = new CharSequence[accounts.length + 1];
        CharSequence[] values = new CharSequence[accounts.length + 1];
        entries[0] = context.getString(R.string.all_accounts);
        values[0] = "all";
        for (int i = 0; i < accounts.length; i++) {
            entries[i + 1] = accounts[i].name + " (" + accounts[i].type + ")";
            values[i + 1] = new JSONArray().put(accounts[i].name).put(accounts[i].type).toString();
        }
        setEntries(entries);
        setEntryValues(values);
    }
}
