/*
 * Runs when a subcategory is chosen in a selector: it records the category and subcategory names
 * in shared static state, hides search, and loads that subcategory by its item id.
 */
package com.sydalia.www;

import com.sydalia.www.Classes.OnSelectorItemSelectListener;
import com.sydalia.www.Classes.Selector;

class SubCategorySelectListener implements OnSelectorItemSelectListener {
	
	final MainActivity.PlaceholderFragment placeholderFragment;

	SubCategorySelectListener(MainActivity.PlaceholderFragment fragment) {
		this.placeholderFragment = fragment;
	}
	
	@Override
	public void select(Selector item) {
		// Copies the pending category name into the selected one, so the choice is saved together
		// with the subcategory.
		MainActivity.selectedCategoryName = MainActivity.selectedCategoryNameTemp;
		// Strips a fixed leading phrase from the title and stores the remaining text as the
		// subcategory name.
		MainActivity.selectedSubCategoryName = item.Title.replace("همه آگهی\u200cهای ", "");
		MainActivity.HideSearch();
		MainActivity.SelectKalaCategory(this.placeholderFragment.getActivity(), item.ItemID);
	}
}
