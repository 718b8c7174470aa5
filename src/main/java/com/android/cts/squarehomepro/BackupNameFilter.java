/*
 * Single shared InputFilter that delegates every edit check to BackupManagementActivity.access$100
 * and returns whatever replacement text that method gives for the proposed change.
 */
package com.android.cts.squarehomepro;

public final class BackupNameFilter implements android.text.InputFilter {
    
    public static final com.android.cts.squarehomepro.BackupNameFilter INSTANCE = new BackupNameFilter();

    private BackupNameFilter() {
        super();
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
        return BackupManagementActivity.access$100(source, start, end, dest, dstart, dend);
    }

}
