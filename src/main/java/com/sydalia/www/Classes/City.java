/*
 * Serves City records parsed from a JSON array stored under CityList in the Preferences shared
 * preferences, and caches them in a static list for the life of the process. Both public lookups
 * call LoadData first, and LoadData parses only while that cache is empty. If parsing fails, the
 * stored CityVersion is set to 0 and an OK notice sends the user to StartUpActivity.
 */
package com.sydalia.www.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sydalia.www.StartUpActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class City {
    public int ID = 0;
    public int StateID = 0;
    public String Name = "";

    static List<City> cityList = new ArrayList<City>();
    /**
     * Process-wide cache of every city. LoadData fills it and nothing here clears it.
     */
    static List<City> allCityList = new ArrayList<City>();

    public String toString() {
        return Name;
    }
    public static City Load(Activity activity, int cityID){
        LoadData(activity);

        for (City city : allCityList) {
            if (city.ID == cityID){
                return city;
            }
        }

        // If no city matches, or the load failed, this returns a blank City with ID 0 and an empty
        // Name instead of null.
        return new City();
    }

    public static List<City> LoadCities4IranState(Activity activity, int iranStateID){
        // Each call builds a new list, so a list returned earlier is not changed by a later call
        // for another state.
        cityList = new ArrayList<City>();

        LoadData(activity);

        for (City city : allCityList) {
            if (city.StateID == iranStateID){
                cityList.add(city);
            }
        }

        return cityList;
    }

    private static void LoadData(final Activity activity){
        // Parsing runs only while the cache is empty, so later preference changes are not seen
        // while it holds data. A failed parse leaves it empty, so the next call retries.
        if (allCityList.size() < 1) {
            SharedPreferences sp = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            String cityListSTR = sp.getString("CityList", "");
            Gson gson = new Gson();
            try {
                City[] cityArray = gson.fromJson(cityListSTR, City[].class);

                int index = 0;
                while (index < cityArray.length) {
                    allCityList.add(cityArray[index]);
                    index++;
                }
            } catch (Exception ex) {
                // Empty or missing stored text also reaches this handler: Gson returns null for
                // empty input, and reading its length then throws.
                SharedPreferences.Editor Ed = sp.edit();
                Ed.putInt("CityVersion", 0);
                Ed.commit();

                String newLine = System.getProperty("line.separator");
                String msg = "لیست شهرها به‌روزرسانی می‌شود." + newLine + "لطفا پس از به‌روزرسانی مجددا اقدام نمایید.";
                Tools.ShowOK(activity, msg, true, new Tools.ShowOKCallbackInterface() {
                    @Override
                    public void onExitClicked() {
                        Intent intent = new Intent(activity, StartUpActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }
}
