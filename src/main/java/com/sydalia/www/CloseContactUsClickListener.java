/*
 * Click handler that closes the contact-us dialog it was built with. The stored fragment is held
 * but never read here.
 */
package com.sydalia.www;

import android.app.AlertDialog;
import android.view.View;

class CloseContactUsClickListener implements View.OnClickListener {

	final MainActivity.PlaceholderFragment placeholderFragment;
	private final AlertDialog contactUsDialog;

	CloseContactUsClickListener(MainActivity.PlaceholderFragment fragment, AlertDialog contactUsDialog) {
		this.placeholderFragment = fragment;
		this.contactUsDialog = contactUsDialog;
	}

	@Override
	public void onClick(View v) {
		// Dismisses only the dialog passed to the constructor.
		this.contactUsDialog.dismiss();
	}
}
