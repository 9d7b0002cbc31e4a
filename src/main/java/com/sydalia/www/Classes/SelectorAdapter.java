/*
 * Binds Selector items to buttons from the selector_item layout, reusing recycled views. Each
 * button carries its Selector as tag, so the one shared click listener can tell which item was
 * pressed, and the whole row gets the byekan.ttf font. Only the three-argument constructor sets
 * activity and the listener, and getView dereferences activity.
 */
package com.sydalia.www.Classes;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.sydalia.www.R;

import java.util.List;

public class SelectorAdapter extends BaseAdapter{

	/**
	 * Overwritten by each getView call, so it holds whichever item was bound last, not a selected
	 * one.
	 */
	Selector selector=null;
	Activity activity=null;
	View.OnClickListener btnSelectorOnClickListener=null;
	
    List<Selector> selectorList;
    public SelectorAdapter() {
    }
    
    public SelectorAdapter(List<Selector> selectorList) {
    	this.selectorList = selectorList;
    }
    
    public SelectorAdapter(List<Selector> selectorList, Activity activity, View.OnClickListener btnSelectorOnClickListener) {
    	this.selectorList = selectorList;
    	this.activity=activity;
    	this.btnSelectorOnClickListener=btnSelectorOnClickListener;
    }
    
    @Override
    public int getCount() {
        return selectorList.size();
    }

    @Override
    public Object getItem(int position) {
         return selectorList.get(position);
    }

    @Override
    public long getItemId(int position) {
         return position;
    }

    @Override
    public View getView(int index, View buttonItem, ViewGroup parent) {
         if (buttonItem==null)
        	 buttonItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.selector_item, parent, false);

         selector = (Selector)getItem(index);
         
         Button selectorButton = (Button) buttonItem.findViewById(R.id.btnTitle);
         selectorButton.setText(selector.Title);
         
         selectorButton.setTag(selector);
         // setOnClickListener below makes the button clickable again whenever the listener is
         // non-null; being non-focusable lets a ListView still deliver row clicks.
         selectorButton.setClickable(false);
         selectorButton.setFocusable(false);
         
         if (selector.TextColor != "")
        	 selectorButton.setTextColor(Color.parseColor(selector.TextColor));
         if (selector.BackGroundColor != "")
        	 selectorButton.setBackgroundColor(Color.parseColor(selector.BackGroundColor)); 
         selectorButton.setOnClickListener(btnSelectorOnClickListener);

         // apply the font to the whole item view
         FontChangeCrawler fontChanger = new FontChangeCrawler(activity.getAssets(), "byekan.ttf");
         // The cast requires the root of selector_item to be a ViewGroup.
         fontChanger.replaceFonts((ViewGroup)buttonItem);
         
         return buttonItem;
    }
}
