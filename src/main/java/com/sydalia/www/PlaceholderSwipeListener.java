/*
 * Gesture listener for a PlaceholderFragment's view. A left swipe simulates a click on the action
 * bar's btnDrawer. A right swipe is consumed with no action. Vertical swipes are left to the base
 * class.
 */
package com.sydalia.www;

import android.widget.ImageView;

import com.sydalia.www.Classes.OnSwipeTouchListener;

/**
 * Swiping left opens the drawer.
 */
class PlaceholderSwipeListener extends OnSwipeTouchListener
{
	final MainActivity.PlaceholderFragment fragment;
	PlaceholderSwipeListener(MainActivity.PlaceholderFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public boolean onSwipeTop() {
		return super.onSwipeTop();
	}
	@Override
	public boolean onSwipeRight() {
		return true;
	}
	@Override
	public boolean onSwipeLeft() {
		ImageView btnDrawer = (ImageView) fragment.getActivity().getActionBar().getCustomView().findViewById(R.id.btnDrawer);
		btnDrawer.performClick();

		return true;
	}
	@Override
	public boolean onSwipeBottom() {
		return super.onSwipeBottom();
	}
	
}
