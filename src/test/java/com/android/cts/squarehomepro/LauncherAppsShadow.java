package com.android.cts.squarehomepro;

import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: Robolectric's LauncherApps refuses shortcut queries without the dynamic and pinned
 * flags; this one asks it with both and keeps the shortcuts that the query's own flags match.
 */
@Implements(LauncherApps.class)
public class LauncherAppsShadow extends ShadowLauncherApps {
    @Implementation
    @Override
    protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
        int flags = ReflectionHelpers.getField(query, "mQueryFlags");
        query.setQueryFlags(flags | LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
        List<ShortcutInfo> out = new ArrayList<>();
        for (ShortcutInfo info : super.getShortcuts(query, user)) {
            if ((info.isDynamic() && (flags & LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC) != 0)
                    || (info.isPinned() && (flags & LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED) != 0)) {
                out.add(info);
            }
        }
        query.setQueryFlags(flags);
        return out;
    }
}
