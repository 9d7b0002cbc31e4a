/*
 * Callback whose select method receives the Selector item that was chosen.
 */
package com.sydalia.www.Classes;

public interface OnSelectorItemSelectListener {
	public abstract void select(Selector selector);
}
