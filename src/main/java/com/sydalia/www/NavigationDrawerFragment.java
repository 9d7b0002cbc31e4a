/*
 * Builds the side menu and reports each pick to the host activity. onCreateView fills the item
 * list with four fixed entries, then the top-level categories, then four more fixed entries, and
 * binds the list to a ListView. setUp must run before any selection, because selectItem and the
 * drawer button use the drawer layout and container it stores. Each pick, including the default
 * one on first creation, closes the drawer and passes the activity an item ID plus, for
 * categories, the category title.
 */
package com.sydalia.www;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydalia.www.Classes.KalaCategory;
import com.sydalia.www.Classes.NavigationMenuItem;
import com.sydalia.www.Classes.NavigationMenuItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
    /**
     * The host activity must implement this, because selectItem casts getActivity() to it.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String selectedCategoryName);
    }

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Kept in display order, so a row position indexes straight into it.
     */
    private List<NavigationMenuItem> menuItemList = new ArrayList<NavigationMenuItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        AddMenuItem(10004, "همه آگهی‌ها", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(10001, "انتخاب استان", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(10002, "لیست من (نشان شده‌ها)", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(10003, "آگهی‌های من", NavigationMenuItem.NavigationMenuItemType.Normal);
        // Parent 0 selects the top-level categories. Each one uses its own category ID as its item
        // ID, alongside the fixed IDs 10001-10004 and 20001-20004.
        for (KalaCategory kalaCategory : KalaCategory.LoadSubCategory(getActivity(), 0)) {
            AddMenuItem(kalaCategory.ID, kalaCategory.Title, NavigationMenuItem.NavigationMenuItemType.KalacategoryParent);
        }
        AddMenuItem(20001, "راهنما", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(20002, "ویرایش یا حذف آگهی", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(20003, "قوانین و مقررات", NavigationMenuItem.NavigationMenuItemType.Normal);
        AddMenuItem(20004, "تماس با ما", NavigationMenuItem.NavigationMenuItemType.Normal);
        drawerListView.setAdapter(new NavigationMenuItemAdapter(menuItemList));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the item's ID rather than the row position; selectItem's parameter is
                // that ID.
                selectItem(menuItemList.get(position).ItemID);
            }
        });
        return drawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MainActivity.onCreate has run setUp by now, so it can handle the first selection
        if (savedInstanceState == null) {
            // 10004 is the first fixed entry, so a fresh start opens with it selected.
            selectItem(10004);
        }
    }

    void AddMenuItem(int itemID, String title, NavigationMenuItem.NavigationMenuItemType menuItemType) {
        NavigationMenuItem menuItem = new NavigationMenuItem();
        menuItem.ItemID = itemID;
        menuItem.Title = title;
        menuItem.MenuItemType = menuItemType;
        menuItemList.add(menuItem);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The toggle button lives in the action bar's custom view, which must already be set.
        View btnDrawer = getActivity().getActionBar().getCustomView().findViewById(R.id.btnDrawer);
        btnDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDrawerOpen()) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                } else {
                    mDrawerLayout.openDrawer(mFragmentContainerView);
                }
            }
        });
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Scans all items for a category with this ID. For fixed IDs the name stays empty; if several
     * categories matched, the last one would win.
     */
    public void selectItem(int position) {
        String selectedCategoryName = "";
        for (NavigationMenuItem menuItem : menuItemList) {
            if (menuItem.ItemID == position && menuItem.MenuItemType == NavigationMenuItem.NavigationMenuItemType.KalacategoryParent) {
                selectedCategoryName = menuItem.Title;
            }
        }
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position, selectedCategoryName);
    }
}
