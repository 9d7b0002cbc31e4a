/*
 * Describes one selectable item; the default empty TextColor and BackGroundColor leave the
 * layout's own colors in place in SelectorAdapter, and other values must be accepted by
 * Color.parseColor.
 */
package com.sydalia.www.Classes;

public class Selector {

	public enum PopUpSelectorItemType {
		Normal,
		KalacategoryParent,
		KalacategoryChild 
	}
	
	public PopUpSelectorItemType MenuItemType = PopUpSelectorItemType.Normal;
	
	public int ItemID=0;
	public int Parent=0;
	
	public String Title="";
	public String TextColor="";
	public String BackGroundColor="";
	
	@Override
	public String toString() {
		return Title;
	}
}
