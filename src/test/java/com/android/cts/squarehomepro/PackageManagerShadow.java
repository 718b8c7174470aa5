/*
 * Gives tests a package manager whose content provider query gathers the providers that the
 * installed packages declare.
 */
package com.android.cts.squarehomepro;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Test shadow: Robolectric lists no content providers; this one lists those of the installed packages. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageManagerShadow extends ShadowApplicationPackageManager {
    /**
     * processName, uid and flags are ignored. Every installed package read with GET_PROVIDERS adds
     * all its providers, and a package whose providers array is null adds none. For example, two
     * packages, one with two providers and one with none, give a list of two.
     */
    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> out = new ArrayList<>();
        for (PackageInfo info : getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (info.providers != null) out.addAll(Arrays.asList(info.providers));
        }
        return out;
    }
}
