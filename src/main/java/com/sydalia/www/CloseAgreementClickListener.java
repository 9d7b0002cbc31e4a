/*
 * Click handler that closes the agreement dialog it was given. The fragment reference is stored,
 * but onClick does not use it.
 */
package com.sydalia.www;

import android.app.AlertDialog;
import android.view.View;

class CloseAgreementClickListener implements View.OnClickListener {

	final MainActivity.PlaceholderFragment placeholderFragment;
	private final AlertDialog agreementDialog;

	CloseAgreementClickListener(MainActivity.PlaceholderFragment fragment, AlertDialog agreementDialog) {
		this.placeholderFragment = fragment;
		this.agreementDialog = agreementDialog;
	}

	@Override
	public void onClick(View v) {
		// Only dismisses the dialog passed to the constructor.
		agreementDialog.dismiss();
	}
}
