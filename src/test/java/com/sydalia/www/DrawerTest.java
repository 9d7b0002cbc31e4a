/*
 * Tests for the navigation drawer, for the selector dialog that it opens, and for the province
 * button. The tests work through MainActivity's static mNavigationDrawerFragment, gridView and
 * kalaList. settle steps the main looper and the DrawerLayout's scroll together, and every drawer
 * action goes through it before the drawer's open state is checked. The chooser helpers read the
 * grid in the latest dialog, build each button through its adapter, and match on the Selector
 * stored in the button's tag.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.NavigationMenuItem;
import com.sydalia.www.Classes.Selector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The drawer and its categories, and the province chooser. */
public class DrawerTest extends AppTestBase {
    @Test
    public void drawerOpensByButtonOrSwipeAndItsCategoryListsThatSubCategory() throws Exception {
        MainActivity main = startMain();
        // The drawer button lives in the action bar's custom view, not in the activity's layout.
        View btnDrawer = main.getActionBar().getCustomView().findViewById(R.id.btnDrawer);
        btnDrawer.performClick();
        settle(main);
        assertTrue(MainActivity.mNavigationDrawerFragment.isDrawerOpen());
        btnDrawer.performClick();
        settle(main);
        assertFalse(MainActivity.mNavigationDrawerFragment.isDrawerOpen());
        swipeLeft();
        settle(main);
        assertTrue(MainActivity.mNavigationDrawerFragment.isDrawerOpen());

        List<Integer> items = new ArrayList<Integer>();
        Adapter menu = drawerList().getAdapter();
        // Collects the ItemID of each menu entry. In the order asserted below, position 4 holds
        // ItemID 1 and position 1 holds ItemID 10001.
        for (int i = 0; i < menu.getCount(); i++) items.add(((NavigationMenuItem) menu.getItem(i)).ItemID);
        assertEquals(Arrays.asList(10004, 10001, 10002, 10003, 1, 2, 3, 4, 5, 6, 7, 158, 20001, 20002, 20003, 20004), items);
        assertEquals("املاک", ((NavigationMenuItem) menu.getItem(4)).Title);

        // Position 4 is the entry with ItemID 1. Clicking it closes the drawer and opens the
        // subcategory chooser.
        clickDrawerItem(main, 4);
        assertFalse(MainActivity.mNavigationDrawerFragment.isDrawerOpen());
        assertEquals("انتخاب موضوع آگهی", chooserTitle());
        assertEquals(Arrays.asList("همه آگهی‌های املاک", "فروش مسکونی", "اجاره مسکونی", "زمین و کلنگی"), choices());
        pick("فروش مسکونی");
        waitFor(() -> !MainActivity.loading);
        assertTrue(MainActivity.kalaList.size() > 0);
        // Every loaded ad must carry category 101. An empty list would pass this loop, which is
        // why the size check above is needed.
        for (Kala kala : MainActivity.kalaList) assertEquals(101, kala.Category);
        // The category's title goes into iranStateTile and the chosen subcategory's title into
        // title.
        assertEquals("املاک", text(main.getActionBar().getCustomView(), R.id.iranStateTile));
        assertEquals("فروش مسکونی", text(main.getActionBar().getCustomView(), R.id.title));
    }

    @Test
    public void provinceChooserFromDrawerOrButtonListsThatProvinceWithCityOrArea() throws Exception {
        MainActivity main = startMain();
        // Position 1 holds ItemID 10001, following the menu order asserted in the first test.
        clickDrawerItem(main, 1); // 10001
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.container)).getChildCount()); // in place of the list's fragment
        assertEquals("انتخاب استان", chooserTitle());
        pick("تهران");
        waitFor(() -> !MainActivity.loading);
        assertEquals("تهران", text(main.getActionBar().getCustomView(), R.id.iranStateTile));
        List<String> rows = new ArrayList<String>();
        Adapter adapter = MainActivity.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every listed ad must have State 8 once the province is picked.
            assertEquals(8, ((Kala) adapter.getItem(i)).State);
            // Builds each row through the adapter and records "ID:text", so that the assertions
            // below can match whole rows.
            rows.add(((Kala) adapter.getItem(i)).ID + ":" + text(adapter.getView(i, null, MainActivity.gridView), R.id.updateDateTime));
        }
        // The joined list also serves as each assertion's message, so a failure prints every row.
        String all = rows.toString();
        assertTrue(all, rows.get(0).startsWith("36:") && rows.get(0).endsWith(" - ونک")); // city 91: the Tehran area
        // Because commas surround ad 30's entry in the list's toString, the regex also requires
        // that row to be neither first nor last.
        assertTrue(all, all.matches(".*, 30:[^,]* - شمیرانات,.*")); // another city: its name
        assertTrue(all, rows.contains("27:آگهی ویژه - پیروزی"));

        // The action bar's states button opens the same chooser as the drawer entry.
        main.findViewById(R.id.states).performClick();
        assertEquals("انتخاب استان", chooserTitle());
        pick("همه استان‌ها");
        waitFor(() -> !MainActivity.loading);
        // With every province chosen, the unfiltered list holds 12 ads and the province tile is
        // hidden.
        assertEquals(12, MainActivity.kalaList.size());
        assertEquals(View.GONE, main.getActionBar().getCustomView().findViewById(R.id.iranStateTile).getVisibility());
    }

    /**
     * The fragment's root view must itself be the ListView, or this cast fails.
     */
    static ListView drawerList() {
        return (ListView) MainActivity.mNavigationDrawerFragment.getView();
    }

    static void clickDrawerItem(MainActivity main, int position) {
        ListView list = drawerList();
        // Unlike DetailTest.open, this passes a row view built by the adapter, not null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(main);
    }

    /** Lets time pass and draws frames, which move the drawer (DrawerLayout.computeScroll). */
    static void settle(MainActivity main) {
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // 60 steps of 20 ms give 1.2 s of looper time in total, with a scroll computed after each
        // step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
    }

    /** A quick stroke to the left over the ad grid. */
    static void swipeLeft() {
        stroke(280, 200, 200, 202, 100, 204, 60, 205);
    }

    static String chooserTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails, rather than returning a title, when the latest dialog is not showing.
        assertTrue(dialog.isShowing());
        return text(dialog.findViewById(android.R.id.content), R.id.title);
    }

    /** The chooser's buttons, as its grid makes them. */
    static List<View> buttons() {
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_selector_list);
        List<View> buttons = new ArrayList<View>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so the clicks in
            // pick rely on each built button carrying its own listener and tag.
            buttons.add(grid.getAdapter().getView(i, null, grid).findViewById(R.id.btnTitle));
        }
        return buttons;
    }

    static List<String> choices() {
        List<String> titles = new ArrayList<String>();
        // Titles come from the Selector in each button's tag, not from the button's text.
        for (View button : buttons()) titles.add(((Selector) button.getTag()).Title);
        return titles;
    }

    static void pick(String title) {
        for (View button : buttons()) {
            // Only the first button whose title is equal is clicked.
            if (((Selector) button.getTag()).Title.equals(title)) {
                button.performClick();
                return;
            }
        }
        // Reached only when no button carries the title.
        fail("no choice " + title);
    }
}
