package android.content.pm;

import android.content.Context;
import android.os.UserHandle;

/**
 * Test-only shim: a launcher activity whose label is its activity's plain label. The SDK's own
 * getLabel trims by Paint.hasGlyph, which Robolectric's legacy graphics answers false for every
 * character, so every label would fall back to the package name.
 */
public class TestLauncherActivityInfo extends LauncherActivityInfo {
    public TestLauncherActivityInfo(Context context, ActivityInfo info, UserHandle user) {
        super(context, new LauncherActivityInfoInternal(info, new IncrementalStatesInfo(false, 1f, 0), user));
    }

    @Override
    public CharSequence getLabel() {
        return getActivityInfo().nonLocalizedLabel;
    }
}
