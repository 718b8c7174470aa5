/*
 * Tests the drawer's tag popup on a fixed phone-size screen, 411 by 891 dp at xxhdpi. Three apps
 * are installed before each test, the activity is started on demand, and the tag button opens the
 * popup as the activity's top panel child. The tests add, fill, rename, delete and reorder tags,
 * and unlock hidden items. They check results through the tag names saved in AppSettings2 and the
 * labels the drawer lists.
 */
package com.android.cts.squarehomepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tag popup of the drawer: user tags and the hidden-items tag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TagPopupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private AppDrawerView drawer;
    private String mango;

    @Before
    public void setUp() {
        DrawerApps.add("com.example.zebra", "Zebra", 3000);
        DrawerApps.add("com.example.apple", "Apple", 1000);
        // Only Mango's returned id is kept, because it is the item the tests tag or hide directly
        // through the model.
        mango = DrawerApps.add("com.example.mango", "Mango", 2000);
    }

    /**
     * Starting the activity is not part of setUp, so a test can set paid state, the lock and the
     * password before the activity reads them.
     */
    private void start() {
        activity = Home.start();
        drawer = DrawerApps.drawer(activity);
    }

    private View openTags() {
        Touch.tapOn(activity, drawer.findViewById(R.id.btnTag));
        View popup = activity.getTopPanelChild();
        assertTrue(popup instanceof TagPopupLayout);
        return popup;
    }

    private static View row(View popup, String tag) {
        // Home.find returns the view showing the tag text. Its parent is the whole row, which
        // takes taps and holds the select, rename and remove buttons.
        return (View) Home.find(popup, tag).getParent();
    }

    private List<String> userTags() {
        List<String> tags = new ArrayList<>();
        // The saved user tag names come back in stored order, which the reorder test relies on.
        AppSettings2.getInstance(context).loadTagNames(tags, true);
        return tags;
    }

    /** "Add new tag" names a tag; its select button picks its items in the chooser and shows them; a tap on it filters the drawer. */
    @Test
    public void addFillAndFilterByTag() {
        start();
        Touch.tapOn(activity, row(openTags(), "Add new tag"));
        Home.confirm(R.id.editTag, "Fruit");
        assertEquals(Collections.singletonList("Fruit"), userTags());
        View popup = activity.getTopPanelChild();
        row(popup, "Fruit").findViewById(R.id.btnSelect).performClick();
        Settle.run();
        // After choosing Apple and Zebra, the drawer lists exactly those two in that order and the
        // search field shows the tag name.
        DrawerApps.choose("Apple", "Zebra");
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        assertEquals("Fruit", ((TextView) drawer.findViewById(R.id.textSearch)).getText().toString());
        // Back clears the tag filter, so all three apps are listed again.
        activity.onBackPressed();
        Settle.run();
        assertEquals(3, DrawerApps.labels(drawer).size());
        // The popup view from before is reused, and a tap on the tag's row filters the drawer
        // again.
        Touch.tapOn(activity, row(popup, "Fruit"));
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
    }

    /** The row buttons rename a tag (its items follow) and delete it. */
    @Test
    public void renameAndDeleteTag() {
        start();
        AppSettings2 model = AppSettings2.getInstance(context);
        model.addTag("Fruit");
        // The tag and its item are set directly on the model, and Settle.run lets the drawer and
        // popup take up the change before the popup opens.
        model.setItemsForTag("Fruit", Collections.singletonList(model.getItem(mango)));
        Settle.run();
        row(openTags(), "Fruit").findViewById(R.id.btnRename).performClick();
        Settle.run();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.editTag);
        assertEquals("Fruit", name.getText().toString());
        name.setText("Food");
        Home.confirm();
        assertEquals(Collections.singletonList("Food"), userTags());
        // The single tagged item follows the rename, so it is found under "Food".
        assertEquals(1, model.getItemsWithTag("Food").size());
        row(activity.getTopPanelChild(), "Food").findViewById(R.id.btnRemove).performClick();
        Settle.run();
        // This confirm answers the delete dialog, after which neither the saved names nor the
        // popup hold "Food".
        Home.confirm();
        assertEquals(Collections.emptyList(), userTags());
        assertNull(Home.find(activity.getTopPanelChild(), "Food"));
    }

    /** A long-pressed tag dragged onto another takes its place, and the new order is saved. */
    @Test
    public void reorderTagsByDrag() {
        start();
        AppSettings2 model = AppSettings2.getInstance(context);
        model.addTag("One");
        model.addTag("Two");
        View popup = openTags();
        View two = row(popup, "Two");
        int[] from = Touch.center(two);
        int[] to = Touch.center(row(popup, "One"));
        // A long press on Two's center, a move to One's center and a release drop Two in One's
        // place, and the saved order becomes Two, One.
        Touch.longPress(activity, from);
        Touch.touch(activity, MotionEvent.ACTION_MOVE, to);
        Touch.touch(activity, MotionEvent.ACTION_UP, to);
        assertEquals(Arrays.asList("Two", "One"), userTags());
    }

    /** With the hidden lock on (a paid option) and a password set, the hidden items show only after the right password. */
    @Test
    public void hiddenItemsTagBehindPassword() {
        // paid; the password is stored as its hash
        Home.setPaid(context);
        AppSettings.setBoolean(context, "hiddenLock", true);
        AppSettings.setString(context, "password", Integer.toString("1234".hashCode()));
        start();
        AppSettings2 model = AppSettings2.getInstance(context);
        // Hiding Mango removes it from the drawer, so only Apple and Zebra remain.
        model.setHidden(model.getItem(mango), true);
        Settle.run();
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        // Tapping "Hidden items" asks for the password first, so the drawer list is unchanged
        // until it is answered.
        Touch.tapOn(activity, row(openTags(), "Hidden items"));
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        // The wrong password "0000" shows the toast and keeps Mango hidden.
        Home.confirm(R.id.editPassword, "0000");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Apple", "Zebra"), DrawerApps.labels(drawer));
        // The tag button is tapped again for a second attempt with the right password.
        Touch.tapOn(activity, row(openTags(), "Hidden items"));
        Home.confirm(R.id.editPassword, "1234");
        // After the right password the drawer lists only the hidden item.
        assertEquals(Collections.singletonList("Mango"), DrawerApps.labels(drawer));
    }
}
