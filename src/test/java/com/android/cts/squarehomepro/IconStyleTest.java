/*
 * Tests icon-pack handling against one pack that is installed before each test: a package entry
 * plus a Resources subclass that answers the pack's appfilter and drawable xml from inline
 * strings. The settings tests open the icon style screen through SettingsTest helpers and pick
 * from the icon-pack dialog. The home tests write a one-tile page into files/series and
 * files/layout before launch, then compare the tile's icon as 48 by 48 bitmaps. PickIconActivity
 * and the app picker are started directly with intents built in the tests.
 */
package com.android.cts.squarehomepro;

import static com.android.cts.squarehomepro.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Xml;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.icon.calendar.GoogleCalendarIconProvider;
import com.ss.iconpack.PickIconActivity;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Icon style settings, the icon-pack picker and PickIconActivity, over one installed icon pack. */
@RunWith(RobolectricTestRunner.class)
public class IconStyleTest {
    static final String PACK = "org.example.iconpack";
    /**
     * The resource ids that the pack's getIdentifier hands out for its two xml files and that
     * getXml recognises.
     */
    static final int APPFILTER = 0x7f7f0001;
    static final int DRAWABLES = 0x7f7f0002;
    private final Context c = RuntimeEnvironment.getApplication();

    /** Installs an icon pack: an appfilter xml mapping two apps to the drawables ic_beta and ic_alpha, and a drawable xml listing them under category titles. */
    @Before
    public void installIconPack() throws Exception {
        // Static state outlives a test in this JVM, so PackageListCache's loaded flag and package
        // list are reset by reflection before the pack is installed.
        Class<?> cache = Class.forName("com.ss.iconpack.PackageListCache");
        ReflectionHelpers.setStaticField(cache, "loaded", false);
        ReflectionHelpers.setStaticField(cache, "packages", new java.util.LinkedList<PackageInfo>());

        PackageInfo info = new PackageInfo();
        info.packageName = PACK;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACK;
        info.applicationInfo.nonLocalizedLabel = "Example Icons";
        shadowOf(c.getPackageManager()).installPackage(info);
        Resources app = c.getResources();
        // The package manager's shadow hands out these resources for PACK, so the pack is read
        // through them.
        ShadowPackageManager.resources.put(PACK, new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                if (!PACK.equals(pkg)) return super.getIdentifier(name, type, pkg);
                // 0 is the not-found answer, so appfilter and drawable are the only xml files the
                // pack has.
                if (type.equals("xml")) return name.equals("appfilter") ? APPFILTER : name.equals("drawable") ? DRAWABLES : 0;
                // Every ic_ drawable resolves to the app's own ic_pref_crown, so ic_alpha and
                // ic_beta draw the same picture; other names are not found.
                return type.equals("drawable") && name.startsWith("ic_") ? R.drawable.ic_pref_crown : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                // Any other id falls through to the app's real resources.
                if (id != APPFILTER && id != DRAWABLES) return super.getXml(id);
                try {
                    final org.xmlpull.v1.XmlPullParser p = Xml.newPullParser();
                    // The drawable list runs Notes, ic_alpha, Mail, ic_beta. The appfilter maps
                    // the mail app to ic_beta and the notes app to ic_alpha.
                    p.setInput(new StringReader(id == DRAWABLES
                            ? "<resources><category title=\"Notes\"/><item drawable=\"ic_alpha\"/><category title=\"Mail\"/><item drawable=\"ic_beta\"/></resources>"
                            : "<resources>"
                            + "<item component=\"ComponentInfo{org.example.mail/org.example.mail.Main}\" drawable=\"ic_beta\"/>"
                            + "<item component=\"ComponentInfo{org.example.notes/org.example.notes.Main}\" drawable=\"ic_alpha\"/>"
                            + "</resources>"));
                    // The proxy forwards each parser call to the XmlPullParser method with the
                    // same name and parameter types, and answers close with null because
                    // XmlPullParser has no close. Only methods that XmlPullParser declares can
                    // pass through.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class}, (proxy, m, args) -> m.getName().equals("close") ? null
                                    : org.xmlpull.v1.XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, args));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** The picker lists the pack; picking it stores it and clears the icon adjustments. */
    @Test
    public void pickingAnIconPackClearsTheAdjustments() {
        SharedPreferences prefs = AppSettings.getPrefs(c);
        // Adjustments that picking a pack must remove.
        prefs.edit().putFloat("iconScale", 80f).putFloat("iconDx", 3f).putFloat("iconDy", 4f)
                .putString("iconBg", "a").putString("iconFg", "b").putString("iconMask", "m").apply();
        PreferenceFragment f = openScreen(open().get(), R.string.icon_style);
        assertTrue(f instanceof IconPreferenceFragment);
        bindAll(f);
        clickPref(f, "iconPack");
        ListView list = Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getAdapter().getCount()); // default, the pack, market link
        assertEquals(PACK, ((PackageInfo) list.getAdapter().getItem(1)).packageName);
        // Row 1 is the pack, between the default row and the market link.
        Home.clickRow(list, 1);
        assertEquals(PACK, prefs.getString("iconPack", null));
        for (String k : new String[] {"iconScale", "iconDx", "iconDy", "iconBg", "iconFg", "iconMask"}) {
            // The key is the failure message, so a failure names the setting that was left behind.
            assertFalse(k, prefs.contains(k));
        }
        // The summary is the pack's label, taken from nonLocalizedLabel.
        assertEquals("Example Icons", f.findPreference("iconPack").getSummary().toString());
    }

    /** The pack picked in settings shows on the home's app tiles once the user is back on the home. */
    @Test
    public void pickedPackShowsOnHomeTiles() throws Exception {
        // Mail's component matches an appfilter entry, so with the pack applied its icon is
        // ic_beta.
        String key = DrawerApps.add("org.example.mail", "Mail", 1);
        Home.write(new File(c.getFilesDir(), "series"), "[\"p1\"]");
        // One page, p1, with one tile. The outer JSON wraps the tile's own JSON as the string "t",
        // whose "c" is the app key.
        Home.write(new File(c.getFilesDir(), "layout/p1"),
                "[{\"T\":0,\"t\":\"{\\\"T\\\":0,\\\"c\\\":\\\"" + key + "\\\"}\"}]");
        ActivityController<MainActivity> home = Home.launch();
        // The icon shown before any pack is picked.
        Bitmap before = pixels(shownIcon(home.get()));
        ActivityController<MyPreferencesActivity> settings = openFromHome(home);
        clickPref(openScreen(settings.get(), R.string.icon_style), "iconPack");
        Home.clickRow(Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), 1);
        Bitmap after = pixels(shownIcon(backToHome(settings, home)));
        assertFalse(before.sameAs(after));
        // The tile must show the same icon that the app item now gives with the pack applied.
        assertTrue(after.sameAs(pixels(AppSettings2.getInstance(c).getItem(key).getIcon(c, true))));
    }

    /** The icon size setting shrinks the home's app tiles also with a pack that sets no scale of its own. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconScaleAppliesWithAPackWithoutScale() throws Exception {
        // This app has no appfilter entry, so the pack gives it no icon of its own.
        String key = DrawerApps.add("org.example.other", "Other", 1);
        Home.write(new File(c.getFilesDir(), "series"), "[\"p1\"]");
        Home.write(new File(c.getFilesDir(), "layout/p1"),
                "[{\"T\":0,\"t\":\"{\\\"T\\\":0,\\\"c\\\":\\\"" + key + "\\\"}\"}]");
        AppSettings.getPrefs(c).edit().putString("iconPack", PACK).putFloat("iconScale", 50f).apply();
        Bitmap shown = pixels(shownIcon(Home.launch().get()));
        // With iconScale 50 the icon fills about half of the 48-pixel box. The center (24, 24) is
        // painted, while x = 6 near the left edge stays transparent (0).
        assertNotEquals(0, shown.getPixel(24, 24));
        assertEquals("the half-size icon leaves the edge clear", 0, shown.getPixel(6, 24));
    }

    private static Drawable shownIcon(MainActivity activity) {
        return ((ImageView) Home.tiles(Home.page(activity)).get(0).findViewById(R.id.icon)).getDrawable();
    }

    private static Bitmap pixels(Drawable d) {
        // A fixed 48 by 48 canvas lets icons from different sources be compared pixel for pixel
        // with sameAs.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b;
    }

    /** PickIconActivity, as the home screen starts it: pick a pack, then an icon (category titles are none); the result names both. */
    @Test
    public void pickIconReturnsPackAndIcon() {
        PickIconActivity a = Home.start(PickIconActivity.class, new Intent(c, PickIconActivity.class));
        ListView packs = a.findViewById(R.id.listView);
        // Only the installed pack is listed here.
        assertEquals(1, packs.getAdapter().getCount());
        Home.clickRow(packs, 0);
        GridView grid = a.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Two cells: the category titles do not become cells.
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(grid.getAdapter().getView(0, null, grid));
        // Position 0 is ic_alpha, the first item in the drawable xml; the click needs no view.
        grid.performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(PACK, data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK"));
        assertEquals("ic_alpha", data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON"));
    }

    /** An app that names a per-day icon array in its activity's metadata shows a live calendar icon (here in the app picker). */
    @Test
    public void calendarAppGetsItsDayIcon() {
        DrawerApps.add("org.example.calendar", "Calendar", 1);
        Bundle meta = new Bundle();
        meta.putInt("com.google.android.calendar.dynamic_icons", 0);
        // Puts the bundle on the first activity that DrawerApps.add gave the package.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo("org.example.calendar").activities[0].metaData = meta;
        // the process starts with the app installed
        TestApplication.start();
        // The picker is opened only after the app model reports it has loaded.
        Settle.until(() -> AppSettings2.getInstance(c).isLoaded());
        Intent intent = new Intent(c, PickApplicationActivity.class)
                .putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity a = Home.start(PickApplicationActivity.class, intent);
        ListView list = a.findViewById(R.id.listMenu);
        // The picker's list fills after it starts, so the test waits for the single app row.
        Settle.until(() -> list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof GoogleCalendarIconProvider);
    }
}
