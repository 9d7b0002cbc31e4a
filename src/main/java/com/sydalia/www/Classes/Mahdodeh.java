/*
 * Caches areas, each an ID and an Address, in a static list loaded from the JSON array stored
 * under "MahdodehList" in the "Preferences" shared preferences. Both Load overloads call LoadData
 * first, which parses only while the cache is empty and drops entries whose Address is empty. A
 * parse failure resets the stored version and sends the user back to StartUpActivity.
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

public class Mahdodeh {
	static List<Mahdodeh> mahdodehList = new ArrayList<Mahdodeh>();
	static List<Mahdodeh> allMahdodehList = new ArrayList<Mahdodeh>();

	public int ID=0;
	public String Address="";

	@Override
	public String toString() {
		return Address;
	}

	/**
	 * Returns the cached area with the given ID, or a new Mahdodeh with ID 0 and an empty Address
	 * when none matches.
	 */
	public static Mahdodeh Load(Activity activity, int mahdodehID) {
    	LoadData(activity);
   		for (Mahdodeh tempMahdodeh : allMahdodehList) {
   			if (tempMahdodeh.ID == mahdodehID) {
   				return tempMahdodeh;
   			}
   		}
   		Mahdodeh mahdodeh=new Mahdodeh();
       	return mahdodeh;
    }
	
    /**
     * Returns the cache list itself, so changes a caller makes to it alter what every later Load
     * sees.
     */
    public static List<Mahdodeh> Load(Activity activity) {
    	LoadData(activity);
    	return allMahdodehList;
    }

    public static void LoadData(Activity activity) {
    	if (allMahdodehList.size() < 1) {
			SharedPreferences sharedPref = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			String mahdodehList_JSON = sharedPref.getString("MahdodehList","");
			
		    Gson gson = new Gson();
		    Mahdodeh[] mahdodehList_Array;
			try {
			    mahdodehList_Array = gson.fromJson(mahdodehList_JSON, Mahdodeh[].class);
			    for (int i=0;i<mahdodehList_Array.length;i++) {
			    	// skip entries without an address
			    	if (!"".equals(mahdodehList_Array[i].Address)) {
				    	allMahdodehList.add(mahdodehList_Array[i]);
			    	}
			    }
			} catch (Exception e) {
				// reset MahdodehVersion to 0
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
				sharedPrefEditor.putInt("MahdodehVersion", 0);
				// commit writes synchronously, so the reset value is stored before the dialog
				// appears and StartUpActivity can be opened.
				sharedPrefEditor.commit();
				
		        String newLine = System.getProperty("line.separator");
				String msg = "لیست محدوه\u200cها به\u200cروزرسانی می\u200cشود." +
							 newLine +
							 "لطفا پس از به\u200cروزرسانی مجددا اقدام نمایید.";
				Tools.ShowOK(activity, msg, true, new Tools.ShowOKCallbackInterface() {
					@Override
					public void onExitClicked() {
						Intent i = new Intent(activity, StartUpActivity.class);
	  	    		    activity.startActivity(i);
					}
				});
			}
    	}
    }
}
