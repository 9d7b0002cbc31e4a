/*
 * Static helpers used across the app: array resizing, dialogs, toasts, action bar setup, input
 * checks, random strings, a character XOR, fonts and the screen location of a view. The dialog
 * helpers inflate app layouts and apply the byekan.ttf font through SetFont, which does nothing
 * until the static activity field is set.
 */
package com.sydalia.www.Classes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalia.www.R;

import java.lang.reflect.Array;
import java.util.Random;

public final class Tools {
	public static String partC="PART_C_PLACEHOLDER";
	
	 /**
	  * Source of assets for both SetFont overloads; while null, those calls leave fonts unchanged.
	  */
	 public static Activity activity=null;
	
	/**
	 * Copies into a new array of the same element type, so primitive arrays work too and the
	 * caller casts the result. An int[5] resized to 3 keeps the first three values; resized to 8
	 * it keeps all five and pads with 0 (null for object arrays). A non-array argument makes
	 * Array.getLength throw IllegalArgumentException.
	 */
	public static Object resizeArray(Object oldArray, int newSize) {
		int oldSize = Array.getLength(oldArray);
		Class<?> elementType = oldArray.getClass().getComponentType();
		Object newArray = Array
		.newInstance(elementType, newSize);
		int preserveLength = Math.min(oldSize, newSize);
		if (preserveLength > 0)
			System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
		return newArray;
    }

	/**
	 * show() returns at once, so callers continue while the alert is open; the button only closes
	 * it, since AlertDialog dismisses on a button press.
	 */
	public static void ShowModalAlert(Context context, String title, String message, String okButton) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {}
        }); 	        
        alertDialog.show();
	}
	
	
	/**
	 * A null argument skips that part, so passing only a color leaves the title unchanged. The
	 * text color goes to the platform view found by the id name action_bar_title. Requires an
	 * activity whose getActionBar() is non-null.
	 */
	public static void SetActionBar(Activity activity, String actionBarTitle, String actionBarBGColor, String actionBarTextColor) {
		//***************************************************
		// Getting ActionBar object from current activity:
		//***************************************************
		ActionBar abar = activity.getActionBar();
		if (actionBarTitle!=null) {
			abar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    	abar.setDisplayShowTitleEnabled(true);
	    	abar.setTitle(actionBarTitle);
		}
		if (actionBarBGColor!=null) {
			// Setting actionbar background color
			ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(actionBarBGColor));
			abar.setBackgroundDrawable(colorDrawable);
		}
		if (actionBarTextColor!=null) {
			// Setting actionbar title text color
			int titleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
			TextView abTitle = (TextView) activity.findViewById(titleId);
			abTitle.setTextColor(Color.parseColor(actionBarTextColor));
		}
	}
	/**
	 * Shows the layout resource passed as icon as the whole bar; setDisplayOptions replaces every
	 * display flag, so only the custom view stays shown.
	 */
	public static void SetActionBar(ActionBar aBar, int icon) {
		aBar.setDisplayShowTitleEnabled(false);
		aBar.setDisplayShowHomeEnabled(false);
		aBar.setCustomView(icon);
		aBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	/**
	 * Returns null instead of throwing: "42" gives 42, while "4x" or null give null, so check for
	 * null before unboxing.
	 */
	public static Integer GetInteger(String myNumber){
		Integer returnValue=null;
		try {
			returnValue=Integer.parseInt(myNumber);
		} catch(Exception e) {
		}
		return returnValue;
	}

    /**
     * Returns the first i characters, clamped: Left("09123", 2) is "09", a zero or negative i
     * gives "", and an i beyond the length returns the whole string. A null myStr throws.
     */
    public static String Left(String myStr, int i) {
        String returnValue="";
        int n=myStr.length();
        if (i<1) {
        	returnValue="";
        } else {
        	if (i >= n) {
        		returnValue=myStr;
        	} else {
        		returnValue=myStr.substring(0, i);
        	}
        }
        return returnValue;
    }

	/**
	 * Accepts exactly 11 ASCII digits starting with 09: "09123456789" passes, while a 10-digit
	 * number or one starting "98" fails. A null argument throws.
	 */
	public static boolean IsMobile(String myMobile){
		boolean returnValue=true;
		if (myMobile.length() != 11) {
			returnValue=false;
		} else if (!myMobile.matches("\\d+")){
			returnValue=false;
		} else if (!Tools.Left(myMobile, 2).equals("09")) {
			returnValue=false;
			}
		return returnValue;
	}
	
	public static boolean IsEmail(String stringiEmail){
		return Patterns.EMAIL_ADDRESS.matcher(stringiEmail).matches();
	}

	
	public static String RandomString(int stringLength) {
		return RandomString(stringLength, false);
	}
	
    /**
     * Draws each character independently from java.util.Random, from the ten digits with
     * onlyNumber and otherwise from the digits plus A to Z (36). A length of 0 or less returns an
     * empty string.
     */
    public static String RandomString(int stringLength, boolean onlyNumber) {
        int k=0;
        Random rnd=new Random();
        String returnValue="";
        String strChars="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // numbers and ascii characters
        if (onlyNumber) {
        	strChars="0123456789";
        }
        for (k=1; k<=stringLength; k++) {
            int  intPos = 0 + rnd.nextInt(onlyNumber?10:36);
            returnValue+=strChars.substring(intPos, intPos+1);
        }
    	return returnValue;
    }

	/**
	 * Has no method for the No button; declining only closes the dialog.
	 */
	public interface ShowYesNoCallbackInterface
	{
	  public void onYesClicked();
	}	

	/**
	 * Does nothing when activity is null, and the title keeps the layout's own text. Yes hides the
	 * keyboard, dismisses and then calls back; No and the right arrow only hide and dismiss.
	 * Outside touches don't close it, but the back key can, without a callback.
	 */
	public static void ShowYesNo(final Activity activity, String message, boolean conformedOk, final ShowYesNoCallbackInterface showYesNoCallBack)
	{
		if (activity!=null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			final View dialoglayout = inflater.inflate(R.layout.show_yes_no, null);
			
			android.widget.TextView txtTitle = (android.widget.TextView)dialoglayout.findViewById(R.id.title);
			Tools.SetFont(txtTitle);
			
			android.widget.TextView txtBody = (android.widget.TextView)dialoglayout.findViewById(R.id.message);
			txtBody.setText(message);
			Tools.SetFont(txtBody);
			
			final AlertDialog ad = builder.setView(dialoglayout).create();
			
			android.widget.Button btnOK = (android.widget.Button)dialoglayout.findViewById(R.id.btnYes);
			Tools.SetFont(btnOK);
			
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Tools.hideSoftKeyboard(activity);
					ad.dismiss();
					// Runs after dismiss, so this dialog is already closed when the callback runs.
					showYesNoCallBack.onYesClicked();
				}
			});
			
			android.widget.Button btnCancel = (android.widget.Button)dialoglayout.findViewById(R.id.btnNo);
			Tools.SetFont(btnCancel);
			
			View.OnClickListener exitOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Tools.hideSoftKeyboard(activity);
					ad.dismiss();
				}
			};
			btnCancel.setOnClickListener(exitOnClickListener);
			
			View btnExit = dialoglayout.findViewById(R.id.btnRightArrow);
			btnExit.setOnClickListener(exitOnClickListener);
	    
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
	}
	
	/**
	 * Any failure is swallowed; when no view has focus getCurrentFocus() is null and the keyboard
	 * is left as is.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE) ;
		    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch(Exception e) {}
	}

	/**
	 * uri is a package name; gives true when PackageManager knows it and false on
	 * NameNotFoundException.
	 */
	public static boolean isAppInstalled(Activity activity, String uri) {
		PackageManager pm = activity.getPackageManager();
		boolean appInstalled = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}
	
	public interface ShowOKCallbackInterface
	{
		public void onExitClicked();
	}	
	public static void ShowOK(final Activity activity, String message, boolean conformedOk, final ShowOKCallbackInterface showOKCallBack) {
		ShowOK(activity, message, "", conformedOk, showOKCallBack);
	}
	
	/**
	 * Does nothing when activity is null. Only the right-arrow view closes the dialog, and
	 * showOKCallBack is invoked unconditionally after dismiss, so callers must pass a non-null
	 * callback.
	 */
	public static void ShowOK(final Activity activity, String message, String buttonText, boolean conformedOk, final ShowOKCallbackInterface showOKCallBack) {
		if (activity!=null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			final View dialoglayout = inflater.inflate(R.layout.show_ok, null);
			
			android.widget.TextView txtTitle = (android.widget.TextView)dialoglayout.findViewById(R.id.title);
			Tools.SetFont(txtTitle);
			
			android.widget.TextView txtBody = (android.widget.TextView)dialoglayout.findViewById(R.id.message);
			txtBody.setText(message);
			Tools.SetFont(txtBody);
			
			final AlertDialog ad = builder.setView(dialoglayout).create();
			
			View.OnClickListener exitOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Tools.hideSoftKeyboard(activity);
					ad.dismiss();
					showOKCallBack.onExitClicked();
				}
			};
			
			if (!buttonText.equals("")) {
			}
			View btnExit = dialoglayout.findViewById(R.id.btnRightArrow);
			btnExit.setOnClickListener(exitOnClickListener);
	    
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
	}

	/**
	 * Same as ShowCustomToast with a red background and the layout's text color.
	 */
	public static void ShowCustomToastWarn(Activity activity, String message){
		ShowCustomToast(activity, message, "#FF3030", "");
	}
	
	public static void ShowCustomToast(Activity activity, String message){
		ShowCustomToast(activity, message, "", "");
	}
	
	/**
	 * An empty color string keeps the layout's color; any other must be accepted by
	 * Color.parseColor. The toast sits at the bottom, 40 pixels up, for the long duration, and
	 * setTextSize without a unit means 15 sp.
	 */
	public static void ShowCustomToast(Activity activity, String message, String backgroundColor, String textColor){
		// Inflate the Layout
	   LayoutInflater inflater = activity.getLayoutInflater();
	   
	   View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) activity.findViewById(R.id.toast_layout_root));

	   TextView text = (TextView) layout.findViewById(R.id.text);

		 
	   // Set the Text to show in TextView
	   text.setText(message);
	   
	   text.setTextSize(15);
	   
	   LinearLayout toast_layout_root = (LinearLayout) layout.findViewById(R.id.toast_layout_root);
	   if (!backgroundColor.equals(""))
		   toast_layout_root.setBackgroundColor(Color.parseColor(backgroundColor));
	   if (!textColor.equals(""))
		   text.setTextColor(Color.parseColor(textColor));
	 
	   Toast toast = new Toast(activity.getApplicationContext());

	   toast.setGravity(Gravity.BOTTOM, 0, 40);
	   toast.setDuration(Toast.LENGTH_LONG);
	   toast.setView(layout);
	   toast.show();
	   	
	}
	  
	/**
	 * Each character of stringA is XORed with every character of stringB in turn, which equals one
	 * XOR with the combined value of stringB's characters. For stringA "A" (65) and stringB "ab"
	 * (97 ^ 98 = 3), the result is "B" (66). Running it again with the same stringB restores the
	 * input, and the output is as long as stringA.
	 */
	public static String XOR(String stringA, String stringB){
	    StringBuilder strResult = new StringBuilder();
	    for (int i=0;i< stringA.length();i++)
	    {
	        int strTempC=stringA.charAt(i);        
	        for(int a=0; a< stringB.length();a++)
	        {
	            strTempC=strTempC ^ stringB.charAt(a);
	        }
	        strResult.append((char)(strTempC));
	    }
	    return strResult.toString();
	}

	/**
	 * Creates the typeface from assets on every call; does nothing while Tools.activity is null.
	 */
	public static void SetFont( TextView txtBoxTitle){
		if (Tools.activity!=null) {
			Typeface tf = Typeface.createFromAsset(Tools.activity.getAssets(), "byekan.ttf");
			txtBoxTitle.setTypeface(tf);
		}
	}	

	public static void SetFont( Button button){
		if (Tools.activity!=null) {
			Typeface tf = Typeface.createFromAsset(Tools.activity.getAssets(), "byekan.ttf");
			button.setTypeface(tf);
		}
	}	
	  
    /**
     * Returns the view's on-screen bounds, or null for a null view or when getLocationOnScreen
     * throws NullPointerException. A 50x30 view at screen point (100, 200) gives Rect(100, 200,
     * 150, 230).
     */
    public static Rect LocateView(View view) {
      Rect location = null;
      int[] loc_int = new int[2];
      if (view != null) {
        try {
          view.getLocationOnScreen(loc_int);
        } catch (NullPointerException e) {
          return location;
        }
        location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + view.getWidth();
        location.bottom = location.top + view.getHeight();
      }
      return location;
    }        
}
