/*
 * Hides two of three drawer apps, opens the chooser for the hidden-items tag from the drawer's tag
 * button, and checks what the chooser lists and what the drawer shows after a choice. The chooser
 * lists hidden apps only once its hidden box is ticked. shown() marks checked rows with "*", so
 * one list comparison covers both the labels and the check state.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The item chooser (MultiSelectItemLayout) as the hidden-items tag opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MultiSelectItemLayoutTest {
    /** Hidden apps show, checked, once "hidden" is ticked; the search narrows the list; the unchecked app is shown again in the drawer. */
    @Test
    public void hiddenItemsChooserReturnsCheckedItems() {
        Context context = RuntimeEnvironment.getApplication();
        DrawerApps.add("com.example.zebra", "Zebra", 3000);
        // add returns the id that AppSettings2.getItem needs. Zebra's id is not kept because it
        // stays visible.
        String apple = DrawerApps.add("com.example.apple", "Apple", 1000);
        String mango = DrawerApps.add("com.example.mango", "Mango", 2000);
        MainActivity activity = Home.start();
        AppDrawerView drawer = DrawerApps.drawer(activity);
        AppSettings2 model = AppSettings2.getInstance(context);
        model.setHidden(model.getItem(apple), true);
        model.setHidden(model.getItem(mango), true);
        Settle.run();
        assertEquals(Arrays.asList("Zebra"), DrawerApps.labels(drawer));

        Touch.tapOn(activity, drawer.findViewById(R.id.btnTag));
        ((View) Home.find(activity.getTopPanelChild(), "Hidden items").getParent()).findViewById(R.id.btnSelect).performClick();
        Settle.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.grid);
        assertEquals(Arrays.asList("Zebra"), shown(grid));
        ((CheckBox) dialog.findViewById(R.id.checkHidden)).setChecked(true);
        Settle.run();
        // Rows come in label order; Apple and Mango are checked because they are hidden.
        assertEquals(Arrays.asList("Apple*", "Mango*", "Zebra"), shown(grid));
        dialog.findViewById(R.id.imageSearch).performClick();
        ((EditText) dialog.findViewById(R.id.editSearch)).setText("man");
        Settle.run();
        assertEquals(Arrays.asList("Mango*"), shown(grid));
        // Choosing Mango unchecks it. While the chooser is open the drawer lists only Apple; after
        // back it shows Mango and Zebra, with Apple still hidden.
        DrawerApps.choose("Mango");
        assertEquals(Arrays.asList("Apple"), DrawerApps.labels(drawer));
        activity.onBackPressed();
        Settle.run();
        assertEquals(Arrays.asList("Mango", "Zebra"), DrawerApps.labels(drawer));
    }

    /** The labels the chooser lists, checked ones marked with "*". */
    private static List<String> shown(GridView grid) {
        // Builds a label per row from the grid's adapter items, so the order is the grid's own.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            out.add(((AppInfo) grid.getItemAtPosition(i)).getDisplayLabel(grid.getContext()) + (grid.isItemChecked(i) ? "*" : ""));
        return out;
    }
}
