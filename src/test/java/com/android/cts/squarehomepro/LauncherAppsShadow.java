package com.android.cts.squarehomepro;

import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: the system's LauncherApps where Robolectric's falls short. Robolectric answers only
 * shortcut queries that ask for dynamic and pinned shortcuts (this one asks it so, whatever the
 * query's flags), starts no shortcut and resolves no activity.
 */
@Implements(LauncherApps.class)
public class LauncherAppsShadow extends ShadowLauncherApps {
    @Implementation
    @Override
    protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
        int flags = ReflectionHelpers.getField(query, "mQueryFlags");
        query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
        List<ShortcutInfo> out = super.getShortcuts(query, user);
        query.setQueryFlags(flags);
        return out;
    }

    @Implementation
    @Override
    protected void startShortcut(ShortcutInfo info, Rect bounds, Bundle options) {
        RuntimeEnvironment.getApplication().startActivity(info.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Implementation
    protected LauncherActivityInfo resolveActivity(Intent intent, UserHandle user) {
        for (LauncherActivityInfo info : getActivityList(intent.getComponent().getPackageName(), user)) {
            if (info.getComponentName().equals(intent.getComponent())) return info;
        }
        return null;
    }
}
