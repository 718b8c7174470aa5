package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app drawer page: its lists, launching, sorting and the tile menu of an item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppDrawerTest {
    @Before
    public void setUp() {
        DrawerApps.add("com.example.zebra", "Zebra", 3000);
        DrawerApps.add("com.example.apple", "Apple", 1000);
        DrawerApps.add("com.example.mango", "Mango", 2000);
    }

    /** Tiles by name; a tap starts the app, and the launch moves it to the front of the smart order. */
    @Test
    public void tilesListAppsAndTapLaunches() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
        DrawerApps.tap(drawer, "Zebra");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.zebra.Main", started.getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Zebra", "Apple", "Mango"), DrawerApps.labels(drawer));
    }

    /** An app installed while the home runs joins the drawer at once, first as a new arrival. */
    @Test
    public void newAppComesFirst() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        DrawerApps.install("com.example.kiwi", "Kiwi");
        Settle.until(() -> DrawerApps.labels(drawer).size() == 4);
        assertEquals(Arrays.asList("Kiwi", "Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
    }

    /** The list layout binds label rows, and a tap on a row starts its app. */
    @Test
    public void listRowsLaunch() {
        AppSettings.setBoolean(RuntimeEnvironment.getApplication(), "appdrawerListType", true);
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        TextView label = DrawerApps.cell(drawer, "Mango").findViewById(R.id.textLabel);
        assertEquals("Mango", label.getText().toString());
        DrawerApps.tap(drawer, "Mango");
        assertEquals("com.example.mango.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The temporary sort menu reorders the shown list, names it in the header, and Back restores the saved order. */
    @Test
    public void temporarySortThenBack() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        drawer.findViewById(R.id.btnSort).performClick();
        Settle.run();
        Home.pick("Recently installed");
        assertEquals(Arrays.asList("Zebra", "Mango", "Apple"), DrawerApps.labels(drawer));
        assertEquals("Recently installed", ((TextView) drawer.findViewById(R.id.textSearch)).getText().toString());
        activity.onBackPressed();
        Settle.run();
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
    }

    /** In manual order a dragged item takes the place it is dropped on, and the order is kept over a restart. */
    @Test
    public void manualOrderDragIsSaved() {
        AppSettings.setString(RuntimeEnvironment.getApplication(), "sortBy", "1");
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        int[] from = Touch.center(DrawerApps.cell(drawer, "Zebra"));
        int[] to = Touch.center(DrawerApps.cell(drawer, "Apple"));
        Touch.longPress(activity, from);
        // the drag image starts centred on the point the finger went down
        android.widget.RelativeLayout.LayoutParams image = (android.widget.RelativeLayout.LayoutParams)
                ReflectionHelpers.<View>getField(activity.getDragState(), "imageView").getLayoutParams();
        assertEquals(from[0], image.leftMargin + image.width / 2, 2);
        Touch.touch(activity, MotionEvent.ACTION_MOVE, new int[]{from[0] - 5, from[1]});
        Touch.touch(activity, MotionEvent.ACTION_MOVE, to);
        Touch.touch(activity, MotionEvent.ACTION_UP, to);
        assertEquals(Arrays.asList("Zebra", "Apple", "Mango"), DrawerApps.labels(drawer));
        activity.finish();
        assertEquals(Arrays.asList("Zebra", "Apple", "Mango"), DrawerApps.labels(DrawerApps.drawer(Home.start())));
    }

    /** Hide in the tile menu, once confirmed, takes the app off the drawer, also after a restart; Show on it under the hidden-items tag brings it back. */
    @Test
    public void hideFromTileMenuPersists() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnHideShow);
        Home.confirm();
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        activity.finish();
        activity = Home.start();
        drawer = DrawerApps.drawer(activity);
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        Touch.tapOn(activity, drawer.findViewById(R.id.btnTag));
        Touch.tapOn(activity, (View) Home.find(activity.getTopPanelChild(), "Hidden items").getParent());
        assertEquals(Arrays.asList("Mango"), DrawerApps.labels(drawer));
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnHideShow);
        Home.confirm();
        activity.onBackPressed();
        Settle.run();
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), DrawerApps.labels(drawer));
    }

    /** Options, Label: the typed label replaces the app's own, also after a restart. */
    @Test
    public void renameFromOptionsPersists() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnOptions);
        Home.pick("Label");
        Home.confirm(R.id.editText, "Kiwi");
        assertEquals(Arrays.asList("Apple", "Kiwi", "Zebra"), DrawerApps.labels(drawer));
        activity.finish();
        assertEquals(Arrays.asList("Apple", "Kiwi", "Zebra"), DrawerApps.labels(DrawerApps.drawer(Home.start())));
    }

    /** Options, Icon, Image: the picked image becomes the app's icon, also after a restart. */
    @Test
    public void iconFromOptionsPersists() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnOptions);
        Home.pick("Icon");
        Home.pick("Image");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickImageActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("PickImageActivity.extra.SELECTION", "/images/kiwi.png"));
        Settle.run();
        assertEquals("/images/kiwi.png", item(drawer, "Mango").getCustomIcon());
        activity.finish();
        assertEquals("/images/kiwi.png", item(DrawerApps.drawer(Home.start()), "Mango").getCustomIcon());
    }

    /** Info opens the app's details, Remove asks the system to uninstall it. */
    @Test
    public void tileMenuInfoAndUninstall() {
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnInfo);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.example.mango", details.getDataString());
        DrawerApps.press(drawer, "Mango");
        Home.menuButton(R.id.btnRemove);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mango", delete.getDataString());
    }

    private static AppInfo item(AppDrawerView drawer, String label) {
        return (AppInfo) drawer.getGridView().getAdapter().getItem(DrawerApps.position(drawer, label));
    }
}
