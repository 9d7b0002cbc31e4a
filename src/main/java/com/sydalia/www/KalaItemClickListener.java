/*
 * Handles a tap on a product grid cell by saving the tapped position and item in MainActivity's
 * static fields, then asking MainActivity to show a popup for that item.
 */
package com.sydalia.www;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.sydalia.www.Classes.Kala;

/** تعریف رویداد کلیک روی آیتم گریدویو لیست کالاها **/
class KalaItemClickListener implements AdapterView.OnItemClickListener {
    private final Activity activity;

    KalaItemClickListener(KalaListHandler kalaListHandler, Activity activity){
        this.kalaListHandler = kalaListHandler;
        this.activity = activity;
    }

    final KalaListHandler kalaListHandler;

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        MainActivity.gridViewClickedPosition = position;
        // The cast assumes the grid's adapter holds Kala items; any other item type throws
        // ClassCastException.
        Kala selectedKala = (Kala) parent.getItemAtPosition(position);
        MainActivity.kala2Show = selectedKala;
        MainActivity.ShowPopup(activity, selectedKala);
    }
}
