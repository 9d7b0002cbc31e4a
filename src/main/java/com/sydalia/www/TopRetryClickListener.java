/*
 * Handles a tap on the top retry bar: it hides the bar in the shared root view and starts loading
 * items again through the main activity.
 */
package com.sydalia.www;

import android.view.View;
import android.widget.RelativeLayout;

class TopRetryClickListener implements View.OnClickListener {
	
	final MainActivity.PlaceholderFragment placeholderFragment;

	TopRetryClickListener(MainActivity.PlaceholderFragment fragment) {
		this.placeholderFragment = fragment;
	}

	@Override
	public void onClick(View v) {
		RelativeLayout topRetryNavgation = (RelativeLayout) MainActivity.rootView.findViewById(R.id.topRetryNavgation);
		// INVISIBLE hides the bar but keeps its space in the layout, unlike GONE in the bottom
		// retry handler.
		topRetryNavgation.setVisibility(View.INVISIBLE);
		MainActivity.LoadKala(MainActivity.mainActivity, false, false);
	}
}
