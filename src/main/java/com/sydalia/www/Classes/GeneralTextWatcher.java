/*
 * Turns text-change notifications into one validate() call, supplied by subclasses. The call is
 * made after each edit is applied, so the check sees the field's new content.
 */
package com.sydalia.www.Classes;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class GeneralTextWatcher implements TextWatcher {
    public abstract void validate();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }
}
