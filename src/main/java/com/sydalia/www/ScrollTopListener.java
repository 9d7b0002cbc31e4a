package com.sydalia.www;

import android.app.Activity;

import com.sydalia.www.Classes.LazyGridView;

/** رویداد اسکرول به بالای گریدویو لیست کالا ها **/
class ScrollTopListener implements LazyGridView.OnScrollTopListener {
    private final Activity activity;

    ScrollTopListener(MainActivity$46 mainActivity$46, Activity activity) {
        this.outer = mainActivity$46;
        this.activity = activity;
    }

    final MainActivity$46 outer;

    @Override
    public void onScrollTop() {
        if (!MainActivity.loading && !MainActivity.myFavorites && !MainActivity.myKalas) {
            MainActivity.scrollTop = true;
            MainActivity.LoadKala(activity, false, false);
        }
    }
}
