package com.sydalia.www.Classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetManger {
	
	public enum InternetAccessStatusList{
		Ok,
		NoConnectionAvailable,
		SydaLiaIsNotAvailable
	}
	
	/**
	 * Returns NoConnectionAvailable when there is no active network. Returns
	 * SydaLiaIsNotAvailable when the store server can't be reached within the timeout.
	 * Otherwise returns Ok. It connects, so call it off the main thread.
	 */
	public InternetAccessStatusList isOnline(Context context) {
		InternetAccessStatusList returnValue=InternetAccessStatusList.Ok;
	    
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when no default network exists, so the null check must
	    // come first.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) { // internet connection has been set
	        try {
	            URL url = new URL("http://www.store.example/Mobile/Command.aspx?qsVersion=0.00&qsCommand=Ping");
	            HttpURLConnection urlConnect = (HttpURLConnection)url.openConnection();
	            // Timeout is in milliseconds.
	            urlConnect.setConnectTimeout(500);
	            urlConnect.connect();
	            urlConnect.disconnect();
	            returnValue=InternetAccessStatusList.Ok;
	        } catch (MalformedURLException e) {
	        	returnValue=InternetAccessStatusList.SydaLiaIsNotAvailable;
	        } catch (IOException e) {
	        	returnValue=InternetAccessStatusList.SydaLiaIsNotAvailable;
	        }
	    } else { // internet connection has not set or has been canceled...
	        
	    	returnValue=InternetAccessStatusList.NoConnectionAvailable;
	    }
	    return returnValue;
	}	
}
