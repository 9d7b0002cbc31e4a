/*
 * Handles a tap on the bottom retry bar: it hides the bar in the shared root view, then asks the
 * main activity to load items again.
 */
package com.sydalia.www;

import android.view.View;
import android.widget.RelativeLayout;

class BottomRetryClickListener implements View.OnClickListener {

	final MainActivity.PlaceholderFragment placeholderFragment;

	BottomRetryClickListener(MainActivity.PlaceholderFragment fragment) {
		this.placeholderFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		RelativeLayout bottomRetryNavgation = (RelativeLayout) MainActivity.rootView.findViewById(R.id.bottomRetryNavgation);
		// GONE takes the bar out of the layout, whereas the top retry handler uses INVISIBLE,
		// which keeps the space.
		bottomRetryNavgation.setVisibility(View.GONE);
		MainActivity.LoadKala(MainActivity.mainActivity, false, false);
	}
}
