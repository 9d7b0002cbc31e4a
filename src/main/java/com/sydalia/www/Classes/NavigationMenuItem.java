/*
 * Describes one navigation menu row; TextColor and BackGroundColor must be strings
 * Color.parseColor accepts, and ItemID also picks the row's drawable.
 */
package com.sydalia.www.Classes;

public class NavigationMenuItem {

	public enum NavigationMenuItemType {
		Normal,
		KalacategoryParent,
		KalacategoryChild 
	}
	
	public NavigationMenuItemType MenuItemType = NavigationMenuItemType.Normal;
	
	public int ItemID=0;
	public int Parent=0;
	
	public String Title="";
	public String TextColor="#000000";
	public String BackGroundColor="#FFFFFF";
	
	@Override
	public String toString() {
		return Title;
	}
}
