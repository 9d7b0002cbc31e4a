/*
 * Loads the list of special Kala before the main list. onStart shows a non-cancelable dialog, and
 * both outcomes dismiss it if it is still showing. A parsed, non-empty array is stored in
 * MainActivity as two separate lists, and the list index is reset to 0. Success and failure both
 * go on to MainActivity.LoadAllKala, so the main list is requested once this request finishes.
 */
package com.sydalia.www;

import android.app.Activity;
import android.app.AlertDialog;

import com.sydalia.www.Classes.Kala;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;

class SpecialKalaListHandler extends AsyncHttpResponseHandler {
    private final AlertDialog loadSpecialKalaListDialog;
    private final Activity activity;
    
    SpecialKalaListHandler(AlertDialog loadSpecialKalaListDialog, Activity activity)
    {
    	this.loadSpecialKalaListDialog = loadSpecialKalaListDialog;
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // Initiated the request
    	this.loadSpecialKalaListDialog.setMessage("در حال بارگذاری اطلاعات ...");
    	this.loadSpecialKalaListDialog.setCancelable(false);
    	this.loadSpecialKalaListDialog.show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        if (this.loadSpecialKalaListDialog != null && this.loadSpecialKalaListDialog.isShowing()) {
            this.loadSpecialKalaListDialog.dismiss();
        }
        String jsonResult = new String(response);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context)
                    throws JsonParseException {
                // Strips the "/Date(" prefix and ")/" suffix from the quoted JSON value and reads
                // the rest as milliseconds; any other shape throws, and the probe below catches
                // it.
                String dateJSON = json.toString().replace("\"/Date(", "").replace(")/\"", "");
                return new Date(Long.parseLong(dateJSON));
            }
        });
        Gson gson = builder.create();
        boolean badResult = false;
        try
        {
            // This parse only probes whether the body is valid; any exception marks it bad, and
            // the array is parsed again below.
            Kala[] kalaList = gson.fromJson(jsonResult, Kala[].class);
        }
        catch (Exception e)
        {
            badResult = true;
        }
        if (!badResult)
        {
            Kala[] kalaList = gson.fromJson(jsonResult, Kala[].class);
            // An empty or unparseable result leaves specialKalaList, specialKalaListTotal and the
            // index as they were.
            if (kalaList.length > 0) {
            	// Each list is its own ArrayList copy of the array, so adding to or removing from
            	// one leaves the other unchanged.
            	MainActivity.specialKalaList = new ArrayList<>(Arrays.asList(kalaList));
            	MainActivity.specialKalaListTotal = new ArrayList<>(Arrays.asList(kalaList));
            	MainActivity.specialKalaListIndex = 0;
            }
        }
        // Called after the special lists are stored, so they are already set when the main list
        // starts loading.
        MainActivity.LoadAllKala(this.activity);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    	//do nothing just load all kalas from server...
    	if (this.loadSpecialKalaListDialog != null && this.loadSpecialKalaListDialog.isShowing()) {
            this.loadSpecialKalaListDialog.dismiss();
        }
    	// Failure still loads the main list, just with whatever special lists MainActivity already
    	// held.
    	MainActivity.LoadAllKala(this.activity);    	
    }
}
