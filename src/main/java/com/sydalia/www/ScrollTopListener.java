/*
 * Calls MainActivity.LoadKala when the grid reaches its top, under the same loading, favourites
 * and own-items checks as the bottom listener but without the noMoreData check.
 */
package com.sydalia.www;

import android.app.Activity;

import com.sydalia.www.Classes.LazyGridView;

/** رویداد اسکرول به بالای گریدویو لیست کالا ها **/
class ScrollTopListener implements LazyGridView.OnScrollTopListener {
    private final Activity activity;

    ScrollTopListener(KalaListHandler kalaListHandler, Activity activity) {
        this.kalaListHandler = kalaListHandler;
        this.activity = activity;
    }

    final KalaListHandler kalaListHandler;

    @Override
    public void onScrollTop() {
        if (!MainActivity.loading && !MainActivity.myFavorites && !MainActivity.myKalas) {
            // Set before loading so LoadKala can tell this request came from the top.
            MainActivity.scrollTop = true;
            MainActivity.LoadKala(activity, false, false);
        }
    }
}
