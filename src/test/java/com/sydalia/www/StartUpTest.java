package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class StartUpTest extends AppTestBase {
    @Test
    public void startUpFillsPreferencesAndOpensTheList() throws Exception {
        MainActivity main = startMain();
        SharedPreferences sp = application.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        assertTrue(sp.getString("CityList", "").contains("\"ID\":91"));
        assertEquals(10, MainActivity.kalaList.size() >= 10 ? 10 : MainActivity.kalaList.size());
    }
}
