/*
 * Binds a list of NavigationMenuItem to rows built from navigation_menu_item_list, setting the
 * title, text color, background color and an icon chosen by the item's ID. The list is held by
 * reference, not copied.
 */
package com.sydalia.www.Classes;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalia.www.R;

import java.util.List;

public class NavigationMenuItemAdapter extends BaseAdapter {
    List<NavigationMenuItem> menuItemList;
    
    public NavigationMenuItemAdapter(List<NavigationMenuItem> menuItemList) {
    	this.menuItemList = menuItemList;
    }
    
    @Override
    public int getCount() {
        return menuItemList.size();
    }

    @Override
    public Object getItem(int position) {
         return menuItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
         // Uses the position as the ID, so an item's ID changes if the list is reordered.
         return position;
    }

    @Override
    public View getView(int index, View itemView, ViewGroup parent) {
         // A new row is inflated on every call and the recycled itemView is ignored, so nothing
         // from a previous item carries over.
         itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_menu_item_list, parent, false);

         NavigationMenuItem menuItem = (NavigationMenuItem) getItem(index);

         TextView txtNavigationMenuItemTitle = (TextView) itemView.findViewById(R.id.title);
         txtNavigationMenuItemTitle.setText(menuItem.Title);
         txtNavigationMenuItemTitle.setTextColor(Color.parseColor(menuItem.TextColor));
         Tools.SetFont(txtNavigationMenuItemTitle);

         ImageView imgNavigationMenuItemImage = (ImageView) itemView.findViewById(R.id.image);
        //**************************************************************************
        // Dynamic loading of images from drawable folder
        //**************************************************************************
         int resID = itemView.getResources().getIdentifier("kala_category_" + menuItem.ItemID , "drawable", "com.sydalia.www");
         // getIdentifier returns 0 when no drawable is named kala_category_<ItemID>; for ItemID 12
         // it looks up kala_category_12. A missing drawable hides the image as INVISIBLE, which
         // still keeps its space in the row.
         if (resID>0)
        	 imgNavigationMenuItemImage.setImageResource(resID);
         else
        	 imgNavigationMenuItemImage.setVisibility(View.INVISIBLE);

         LinearLayout linLayItemWrapper = (LinearLayout) itemView.findViewById(R.id.itemWrapper);
         linLayItemWrapper.setBackgroundColor(Color.parseColor(menuItem.BackGroundColor));         
         return itemView;
    }
}
