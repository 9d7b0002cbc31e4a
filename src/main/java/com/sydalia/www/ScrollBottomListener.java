package com.sydalia.www;

import android.app.Activity;

import com.sydalia.www.Classes.LazyGridView;

/** رویداد اسکرول به پاییان گریدویو لیست کالا ها **/
class ScrollBottomListener implements LazyGridView.OnScrollBottomListener {
    private final Activity activity;

    ScrollBottomListener(MainActivity$46 mainActivity$46, Activity activity) {
        this.outer = mainActivity$46;
        this.activity = activity;
    }

    final MainActivity$46 outer;

    @Override
    public void onScrollBottom() {
        if (!MainActivity.loading && !MainActivity.noMoreData && !MainActivity.myFavorites && !MainActivity.myKalas) {
            MainActivity.scrollTop = false;
            MainActivity.LoadKala(activity, false, false);
        }
    }
}
