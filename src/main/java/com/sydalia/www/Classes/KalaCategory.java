/*
 * Caches product categories in static lists, filled from a JSON array stored under
 * "KalaCategoryList" in the "Preferences" shared preferences and parsed with Gson. Load and
 * LoadSubCategory both call LoadData first, which reads only while the cache is empty, so once
 * filled the cache ignores later changes to the stored JSON. Parent links each category to the ID
 * of its parent.
 */
package com.sydalia.www.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class KalaCategory {
	/**
	 * Holds the last result of LoadSubCategory; each call replaces it with a new list, so lists
	 * returned earlier are not changed by later calls.
	 */
	static List<KalaCategory> kalaCategoryList = new ArrayList<KalaCategory>();
	static List<KalaCategory> allKalaCategoryList = new ArrayList<KalaCategory>();

	public int ID=0;
	public int Parent=0;
	public String Title="";
	public String PageTitle="";
	public String MetaDescription="";
	public String MetaKeywords="";
	public int ExpireAfter=0;
	public int TaghazaExpireAfter=0;
	public String DescriptionTips="";

	@Override
	public String toString() {
		return Title;
	}

	/**
	 * Returns the cached instance with a matching ID, or a new default category (ID 0, empty
	 * Title) when none matches, so the result is never null.
	 */
	public static KalaCategory Load(Activity activity, int kalaCategoryID) {
    	LoadData(activity);
   		for (KalaCategory tempKalaCategory : allKalaCategoryList) {
   			if (tempKalaCategory.ID == kalaCategoryID) {
   				return tempKalaCategory;
   			}
   		}
   		KalaCategory kalaCategory=new KalaCategory();
       	return kalaCategory;
    }
	
    public static List<KalaCategory> LoadSubCategory(Activity activity, int parentID) {
    	kalaCategoryList=new ArrayList<KalaCategory>();

    	LoadData(activity);

    	if (allKalaCategoryList.size() < 1) {
			SharedPreferences sharedPref = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			String kalaCategoryList_JSON = sharedPref.getString("KalaCategoryList","");
			
		    Gson gson = new Gson();
		    KalaCategory[] kalaCategoryList_Array;
			try {
			    kalaCategoryList_Array = gson.fromJson(kalaCategoryList_JSON, KalaCategory[].class);
			    for (int i=0;i<kalaCategoryList_Array.length;i++) {
			    	allKalaCategoryList.add(kalaCategoryList_Array[i]);
			    }
			} catch (Exception e) {
				Tools.ShowModalAlert(activity, "اینترنت", "اشکال در بازیابی لیست موضوع\u200cها از اینترنت", "ادامه");
			}
    	}
 
    	// For example, with {ID 1, Parent 0} and {ID 5, Parent 1}, parentID 1 yields only ID 5,
    	// and parentID 0 yields the top level.
    	for (KalaCategory tempKalaCategory : allKalaCategoryList) {
    		if (tempKalaCategory.Parent == parentID) {
    			kalaCategoryList.add(tempKalaCategory);
    		}
    	}
    	return kalaCategoryList;
    }

    /**
     * Parses only while the cache is empty, so a stored empty array leaves it empty and the
     * preferences are read again on every call. Any exception while parsing or copying is caught
     * and reported in an alert, and the cache stays as it was.
     */
    public static void LoadData(Activity activity) {
    	if (allKalaCategoryList.size() < 1) {
			SharedPreferences sharedPref = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			String kalaCategoryList_JSON = sharedPref.getString("KalaCategoryList","");
			
		    Gson gson = new Gson();
		    KalaCategory[] kalaCategoryList_Array;
			try {
			    kalaCategoryList_Array = gson.fromJson(kalaCategoryList_JSON, KalaCategory[].class);
			    for (int i=0;i<kalaCategoryList_Array.length;i++) {
			    	allKalaCategoryList.add(kalaCategoryList_Array[i]);
			    }
			} catch (Exception e) {
				Tools.ShowModalAlert(activity, "اینترنت", "اشکال در بازیابی لیست موضوع\u200cها از اینترنت", "ادامه");
			}
    	}
    }
}
