/*
 * Applies one font loaded from the app's assets to every text view inside a view tree. The
 * typeface is built once in the constructor and reused for each view. replaceFonts walks the tree
 * depth-first.
 */
package com.sydalia.www.Classes;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontChangeCrawler {
    private Typeface typeface;

    public FontChangeCrawler(AssetManager assets, String fontAssetName) {
        typeface = Typeface.createFromAsset(assets, fontAssetName);
    }

    public void replaceFonts(ViewGroup viewTree) {
        for (int i = 0; i < viewTree.getChildCount(); i++) {
            View child = viewTree.getChildAt(i);
            // Groups are only descended into and their own typeface is left alone; Buttons and
            // EditTexts count as TextViews.
            if (child instanceof ViewGroup) {
                replaceFonts((ViewGroup) child);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }
}
