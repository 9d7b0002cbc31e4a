/*
 * Click handler that dismisses the help dialog passed to it. The fragment field is kept but not
 * used on click.
 */
package com.sydalia.www;

import android.app.AlertDialog;
import android.view.View;

class CloseHelpClickListener implements View.OnClickListener {

	final MainActivity.PlaceholderFragment placeholderFragment;
	private final AlertDialog helpAlertDialog;

	CloseHelpClickListener(MainActivity.PlaceholderFragment fragment, AlertDialog alertDialog) {
		this.placeholderFragment = fragment;
		this.helpAlertDialog = alertDialog;
	}

	@Override
	public void onClick(View v) {
		// Acts only on the dialog given to the constructor.
		helpAlertDialog.dismiss();
	}
}
