/*
 * Loads more products when the grid scrolls to its bottom, unless a load is already running, there
 * is no more data, or the favourites or own-items view is active.
 */
package com.sydalia.www;

import android.app.Activity;

import com.sydalia.www.Classes.LazyGridView;

/** رویداد اسکرول به پاییان گریدویو لیست کالا ها **/
class ScrollBottomListener implements LazyGridView.OnScrollBottomListener {
    private final Activity activity;

    ScrollBottomListener(KalaListHandler kalaListHandler, Activity activity) {
        this.kalaListHandler = kalaListHandler;
        this.activity = activity;
    }

    final KalaListHandler kalaListHandler;

    @Override
    public void onScrollBottom() {
        if (!MainActivity.loading && !MainActivity.noMoreData && !MainActivity.myFavorites && !MainActivity.myKalas) {
            // Cleared before LoadKala so that call sees a bottom-scroll request rather than a top
            // one.
            MainActivity.scrollTop = false;
            MainActivity.LoadKala(activity, false, false);
        }
    }
}
