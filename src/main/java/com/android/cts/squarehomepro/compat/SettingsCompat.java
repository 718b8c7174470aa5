/*
 * Static helpers for settings code. Two of them return the array they are given, and three prepare
 * methods have empty bodies. isUnknownPackage compares the hash of the running package name with a
 * fixed constant.
 */
package com.android.cts.squarehomepro.compat;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

public class SettingsCompat {
    public static String[] asStringArray(Context context, String[] array) { return array; }
    public static Integer[] asIntegerArray(Context context, Integer[] array) { return array; }
    // True when the package name's hash differs from the expected one
    public static boolean isUnknownPackage(Context context) {
        boolean yes = false;
        try {
            // String.hashCode is computed the same way on every JVM, so the result is stable
            // across runs; if the context or the package name is null, the caught exception leaves
            // the result false.
            yes = context.getPackageName().hashCode() != 1133572533;
        }catch(NullPointerException ex){}
        return yes;
    }
    public static void prepareHeaders(List<PreferenceActivity.Header> headers) { }
    public static void prepareContext(Context context) { }
    public static void prepareFragment(PreferenceFragment fragment) { }
}
