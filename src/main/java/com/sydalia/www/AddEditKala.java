/*
 * Lets the user create a new ad, or edit one passed in as Kala JSON. It validates the form,
 * uploads up to three photos for a new ad, then posts the text fields to the server, and can start
 * an in-app purchase of the Special01 item through IabHelper. Choices from the selection popups go
 * into the selected*ID fields and pass through the validators on confirm. PostData then chains a
 * session reset, the image uploads and SendTextData, whose reply opens ShowKalaSavedMessage.
 * Photos from the camera or gallery come back through onActivityResult, are shrunk and rotated
 * into Camera<n>.jpg in the app's external files folder, and are tracked by imageCount,
 * imageCounter and imageList. For a new ad, the form and contact details are kept as a draft in
 * the Preferences SharedPreferences, and GetActivity must set mainActivity in onCreate before the
 * loaders and dialogs use it.
 */
package com.sydalia.www;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalia.www.Classes.City;
import com.sydalia.www.Classes.FontChangeCrawler;
import com.sydalia.www.Classes.GeneralTextWatcher;
import com.sydalia.www.Classes.IranState;
import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.KalaCategory;
import com.sydalia.www.Classes.Mahdodeh;
import com.sydalia.www.Classes.OnSelectorItemSelectListener;
import com.sydalia.www.Classes.Selector;
import com.sydalia.www.Classes.Tools;
import com.sydalia.www.Classes.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import util.IabHelper;
import util.IabResult;
import util.Inventory;
import util.Purchase;

/**
 * Activity that holds the form state, the photo bookkeeping and the billing helper together; edit
 * mode means kala is not null, and many methods branch on that.
 */
public class AddEditKala extends Activity
{
    /**
     * City ID that brings up the extra Mahdodeh selection; IsValidMahdodeh requires a Mahdodeh
     * only for this city.
     */
    int tehranCityID = 91;
    /**
     * Background tint given to an input field that fails validation.
     */
    int lightRed = Color.parseColor("#FFEEEE");
    /**
     * Background colour put back on the selection title views once their error is cleared.
     */
    int textColor = Color.WHITE;
    /**
     * -1 means no province is chosen; IsValidIranState accepts only values of at least 1.
     */
    int selectedIranStateID = -1;
    int selectedCityID = -1;
    /**
     * 1 is the unset value: every province or city change puts it back to 1, and IsValidMahdodeh
     * treats values below 2 as unset.
     */
    int selectedMahdodehID = 1;
    AlertDialog alertDialog = null;
	/**
	 * Activity used by dialogs, loaders and cookie stores; GetActivity sets it during onCreate,
	 * and most click handlers set it again from the clicked view's context.
	 */
	Activity mainActivity = null;
    /**
     * Holds only the child category ID; -1 or 0 fails IsValidKalaCategory.
     */
    int selectedKalaCategoryID = -1;
	/**
	 * Number of photo tiles currently shown, from 0 to 3.
	 */
	int imageCount = 0;
	/**
	 * Suffix for the next Camera<n>.jpg file and tile view ID; it only grows, so a deleted photo's
	 * number is not reused in the same session.
	 */
	int imageCounter = 1;
	/**
	 * File suffixes of the live photos in display order; only the first imageCount entries count,
	 * and PostData uploads them in that order.
	 */
	int[] imageList = new int[3];
	boolean cameraExist = false;
	boolean galleryExist = false;
	/**
	 * Decides between RequestToCrop and ReduceImageAndShow once a photo arrives; it starts as
	 * false.
	 */
	boolean cropAppExist = false;
	/**
	 * Codes 1 to 3 are matched in onActivityResult; code 4 is passed to the billing purchase flow,
	 * whose result IabHelper handles.
	 */
	int REQUEST_CODE_CAMERA = 1;
    int REQUEST_CODE_CROP = 2;
    int REQUEST_CODE_GALLERY = 3;
    int REQUEST_CODE_BUY_FROM_BAZAAR = 4;
	/**
	 * Source photo, either the camera output file set by CreateImageFile or the gallery file, read
	 * by onActivityResult.
	 */
	Uri cameraImageUri = null;
    /**
     * Destination for the shrunk photo in the app's external files folder; null tells
     * ReduceImageAndShow to create one.
     */
    Uri resizedCroppedImageUri = null;
    Uri image1 = null;
    Uri image2 = null;
    Uri image3 = null;
    SharedPreferences sharedPreferences = null;
    Context context = null;
    String deviceID = "";
    int appVersion = 0;
    /**
     * Ad being edited, parsed from the kalaJson extra. Null means a new ad, which turns on draft
     * saving, contact validation and photo upload.
     */
    Kala kala = null;
    /**
     * Billing helper created in SetupBazaar and disposed in onDestroy.
     */
    IabHelper mHelper;
    /**
     * Set only when IabHelper setup succeeds; BuyFromBazaar refuses to start a purchase without
     * it.
     */
    boolean bazaarIsOK = false;
    /**
     * Kala parsed from the server's save reply; for a new ad, its RequestSpecialByUser decides
     * whether the buy button shows.
     */
    Kala savedKala = null;
    String newLine = System.getProperty("line.separator");
    /**
     * Stock EditText background, captured so the validators can restore it after tinting a field
     * lightRed.
     */
    Drawable defaultEditTextBG = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_kala);

        // Billing setup starts first and finishes asynchronously; bazaarIsOK stays false until its
        // callback reports success.
        SetupBazaar(this);

        // This one preferences file holds the ad draft, the contact details and the device
        // password.
        sharedPreferences = getApplicationContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        Tools.SetActionBar(getActionBar(), R.layout.action_bar_add_edit_kala);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

        final TextView txtSelectedKalaCategoryTitle = (TextView) findViewById(R.id.txtSelectedKalaCategoryTitle);
        final TextView txtSelectedIranStateTitle = (TextView) findViewById(R.id.txtSelectedIranStateTitle);
        final TextView txtSelectedCityTitle = (TextView) findViewById(R.id.txtSelectedCityTitle);
        final TextView txtSelectedMahdodehTitle = (TextView) findViewById(R.id.txtSelectedMahdodehTitle);

        final TextView txtTitleError = (TextView) findViewById(R.id.txtTitleError);
        final TextView txtPriceError = (TextView) findViewById(R.id.txtPriceError);
        final TextView txtNameError = (TextView) findViewById(R.id.txtNameError);
        final TextView txtMobileError = (TextView) findViewById(R.id.txtMobileError);
        final TextView txtTelephoneError = (TextView) findViewById(R.id.txtTelephoneError);
        final TextView txtEmailError = (TextView) findViewById(R.id.txtEmailError);

        final EditText txtTitle = (EditText) findViewById(R.id.txtTitle);
        final EditText txtPrice = (EditText) findViewById(R.id.txtPrice);
        final EditText txtName = (EditText) findViewById(R.id.txtName);
        final EditText txtMobile = (EditText) findViewById(R.id.txtMobile);
        final EditText txtTelephone = (EditText) findViewById(R.id.txtTelephone);
        final EditText txtAddress = (EditText) findViewById(R.id.txtAddress);
        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        final EditText txtDescription = (EditText) findViewById(R.id.txtDescription);
        final EditText txtMetaKeywords = (EditText) findViewById(R.id.txtMetaKeywords);

        final CheckBox chkPrice = (CheckBox) findViewById(R.id.chkPrice);

        final ImageView btnRightArrow = (ImageView) findViewById(R.id.btnRightArrow);
        final Button btnKalaCategory = (Button) findViewById(R.id.btnKalaCategory);
        final Button btnSelectIranState = (Button) findViewById(R.id.btnSelectIranState);
        final Button btnSelectCity = (Button) findViewById(R.id.btnSelectCity);
        final Button btnSelectMahdodeh = (Button) findViewById(R.id.btnSelectMahdodeh);
        final Button btnAddImage = (Button) findViewById(R.id.btnAddImage);
        final Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);

        final CheckBox chkRequestSpecialByUser = (CheckBox) findViewById(R.id.chkRequestSpecialByUser);

        // Captured before any validator runs, because the validators replace the background with a
        // plain colour.
        defaultEditTextBG = txtTitle.getBackground();

        // Title, price and name are validated again on every edit, so their error marks clear as
        // soon as the input becomes valid.
        txtTitle.addTextChangedListener(new GeneralTextWatcher() {
            @Override
            public void validate()
            {
                IsValidTitle(txtTitle, txtTitleError);
            }
        });

        txtPrice.addTextChangedListener(new GeneralTextWatcher() {
            @Override
            public void validate()
            {
                IsValidPrice(txtPrice, chkPrice, txtPriceError);
            }
        });

        txtName.addTextChangedListener(new GeneralTextWatcher() {
            @Override
            public void validate()
            {
                IsValidName(txtName, txtNameError);
            }
        });

        // Mobile, telephone and email are validated only when the field loses focus, so half-typed
        // input is not flagged.
        txtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    IsValidMobile(txtMobile, txtMobileError);
                }
            }
        });

        txtTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    IsValidTelephone(txtTelephone, txtTelephoneError);
                }
            }
        });

        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    IsValidEmail(txtEmail, txtEmailError);
                }
            }
        });

        // Toggling the agreed-price box runs price validation again, which clears and disables
        // txtPrice while the box is checked.
        chkPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IsValidPrice(txtPrice, chkPrice, txtPriceError);
            }
        });

        btnKalaCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity = (Activity) view.getContext();

                Tools.hideSoftKeyboard(mainActivity);

                // The choice is reset before the popup opens, so closing the popup without
                // choosing leaves the category empty and invalid.
                selectedKalaCategoryID = -1;

                txtSelectedKalaCategoryTitle.setText("");
                txtSelectedKalaCategoryTitle.setError(null);
                txtSelectedKalaCategoryTitle.setTextColor(Color.BLACK);
                txtSelectedKalaCategoryTitle.setBackgroundColor(textColor);

                // Two-step pick: the first popup, with parent 0, lists top-level categories, and
                // the chosen ItemID opens a second popup of its children. Only the child ID is
                // stored. For example, choosing parent A and then child B stores B's ID and shows
                // "A / B".
                MainActivity.ShowSelectKalaCategoryPopup(mainActivity, 0, false, new OnSelectorItemSelectListener() {
                    @Override
                    public void select(Selector selector) {
                        // Kept as final so the nested callback can build the combined title.
                        final String kalaCategoryTitle = selector.Title;

                        if (mainActivity != null) {
                            MainActivity.ShowSelectKalaCategoryPopup(mainActivity, selector.ItemID, false, new OnSelectorItemSelectListener() {
                                @Override
                                public void select(Selector selector) {
                                    selectedKalaCategoryID = selector.ItemID;

                                    txtSelectedKalaCategoryTitle.setText(kalaCategoryTitle + " / " + selector.Title);
                                }
                            });
                        }
                    }
                });
            }
        });

        // Tapping the title text acts like pressing the category button.
        txtSelectedKalaCategoryTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnKalaCategory.performClick();
            }
        });

        btnSelectIranState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity = (Activity) view.getContext();

                Tools.hideSoftKeyboard(mainActivity);

                MainActivity.ShowSelectStatePopup(mainActivity, false, new OnSelectorItemSelectListener() {
                    @Override
                    public void select(Selector selector) {
                        // Picking the same province again keeps the city and Mahdodeh; a different
                        // province clears both, since the city list depends on the province.
                        if (selector.ItemID != selectedIranStateID) {
                            selectedIranStateID = selector.ItemID;

                            selectedCityID = -1;
                            txtSelectedCityTitle.setText("");

                            txtSelectedIranStateTitle.setText(selector.Title);

                            selectedMahdodehID = 1;
                            btnSelectMahdodeh.setVisibility(View.GONE);
                            txtSelectedMahdodehTitle.setText("");
                            txtSelectedMahdodehTitle.setVisibility(View.GONE);

                            txtSelectedIranStateTitle.setBackgroundColor(textColor);
                            txtSelectedIranStateTitle.setError(null);
                            txtSelectedIranStateTitle.setTextColor(Color.BLACK);
                        }

                        // The city controls become visible once any province has been picked.
                        btnSelectCity.setVisibility(View.VISIBLE);
                        txtSelectedCityTitle.setVisibility(View.VISIBLE);

                        // Posted to the message queue so the new visibility is laid out before the
                        // button's position is measured; the city popup then opens by itself.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                int[] location = new int[2];
                                btnSelectCity.getLocationInWindow(location);

                                scrollView.smoothScrollTo(0,location[1]);
                                txtAddress.requestFocus();
                                btnSelectCity.performClick();
                            }
                        });
                    }
                });
            }
        });

        btnSelectCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity = (Activity) view.getContext();

                Tools.hideSoftKeyboard(mainActivity);

                // The city list is filtered by the selected province ID.
                MainActivity.ShowSelectCityPopup(mainActivity, false, selectedIranStateID, new OnSelectorItemSelectListener() {
                    @Override
                    public void select(Selector selector) {
                        selectedCityID = selector.ItemID;
                        txtSelectedCityTitle.setText(selector.Title);

                        // Every city pick resets Mahdodeh to the unset value 1.
                        selectedMahdodehID = 1;
                        txtSelectedMahdodehTitle.setText("");

                        // Only tehranCityID needs a Mahdodeh. Its controls appear and its popup
                        // opens after layout, in the same way as the city step.
                        if (selectedCityID == tehranCityID) {
                            btnSelectMahdodeh.setVisibility(View.VISIBLE);
                            txtSelectedMahdodehTitle.setVisibility(View.VISIBLE);

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    txtAddress.getLocationInWindow(location);

                                    scrollView.smoothScrollTo(0,location[1]);
                                    txtAddress.requestFocus();
                                    btnSelectMahdodeh.performClick();
                                }
                            });
                        } else {
                            // Other cities hide the Mahdodeh controls, and IsValidMahdodeh passes
                            // for them.
                            selectedMahdodehID = 1;
                            btnSelectMahdodeh.setVisibility(View.GONE);
                            txtSelectedMahdodehTitle.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        btnSelectMahdodeh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity = (Activity) view.getContext();

                Tools.hideSoftKeyboard(mainActivity);

                MainActivity.ShowSelectMahdodehPopup(mainActivity, false, new OnSelectorItemSelectListener() {
                    @Override
                    public void select(Selector selector) {
                        selectedMahdodehID = selector.ItemID;
                        txtSelectedMahdodehTitle.setText(selector.Title);

                        txtSelectedMahdodehTitle.setBackgroundColor(textColor);
                        txtSelectedMahdodehTitle.setError(null);
                        txtSelectedMahdodehTitle.setTextColor(Color.BLACK);

                        txtAddress.requestFocus();
                    }
                });
            }
        });

        // Back arrow handler: saves the draft, with a toast when there is data, then closes.
        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.hideSoftKeyboard(mainActivity);

                SaveDraft(true);

                finish();
            }
        };

        // Cancel handler: SaveDraft(false) clears the ad fields before saving, so the stored ad
        // draft ends up empty while the contact details are still kept.
        View.OnClickListener closeOnClickListenerWithoutSaveDraft = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.hideSoftKeyboard(mainActivity);

                SaveDraft(false);

                finish();
            }
        };

        btnRightArrow.setOnClickListener(closeOnClickListener);
        btnCancel.setOnClickListener(closeOnClickListenerWithoutSaveDraft);

        chkRequestSpecialByUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box is undone straight away, and the info dialog opens. Only its
                // btnDoSpecial button sets the box. Unchecking passes through untouched.
                if (chkRequestSpecialByUser.isChecked()) {
                    chkRequestSpecialByUser.toggle();

                    // Depends on mainActivity, which GetActivity sets during onCreate.
                    View dialog = mainActivity.getLayoutInflater().inflate(R.layout.add_kala_request_special_info_dialog, null);

                    FontChangeCrawler fontChanger = new FontChangeCrawler(mainActivity.getAssets(), "byekan.ttf");
                    fontChanger.replaceFonts((ViewGroup) dialog);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    final AlertDialog addKalaAgreementDialog = builder.setView(dialog).create();

                    addKalaAgreementDialog.setCanceledOnTouchOutside(true);
                    // While this dialog is open, the action bar arrow is rebound below to dismiss
                    // it; dismissing restores the close-with-draft handler.
                    addKalaAgreementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            btnRightArrow.setOnClickListener(closeOnClickListener);
                        }
                    });
                    addKalaAgreementDialog.show();

                    WebView webView1 = (WebView) dialog.findViewById(R.id.webview1);

                    AssetManager assets = mainActivity.getAssets();
                    InputStream input;
                    try {
                        input = assets.open("RequestSpecialPart1.htm");

                        // Reads the whole asset in one call, using a buffer sized by available().
                        byte[] buffer = new byte[input.available()];
                        input.read(buffer);
                        input.close();

                        // Using the assets folder as base URL lets the page resolve relative links
                        // inside assets.
                        webView1.loadDataWithBaseURL("file:///android_asset/", new String(buffer), "text/html", "UTF-8", null);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The second page is shown only after showMoreInfo is tapped.
                    final WebView webView2 = (WebView) dialog.findViewById(R.id.webview2);

                    dialog.findViewById(R.id.btnDoSpecial).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addKalaAgreementDialog.dismiss();

                            // This is the only place where the box becomes checked.
                            chkRequestSpecialByUser.toggle();
                        }
                    });

                    dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addKalaAgreementDialog.dismiss();
                        }
                    });

                    getActionBar().getCustomView().findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addKalaAgreementDialog.dismiss();
                        }
                    });

                    TextView showMoreInfo = (TextView) dialog.findViewById(R.id.showMoreInfo);

                    showMoreInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView2.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // Confirm flow: hide the buttons, run the validators, then either post the ad or show the
        // buttons again.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity = (Activity) view.getContext();

                Tools.hideSoftKeyboard(mainActivity);

                // Hides Confirm and Cancel so the ad cannot be sent twice while requests are
                // running.
                DisableSave();

                boolean pageIsValid = true;

                // Each validator is called before "&& pageIsValid", so every one of them runs and
                // marks its field, not only the first one that fails.
                pageIsValid = IsValidTitle(txtTitle,txtTitleError) && pageIsValid;
                pageIsValid = IsValidKalaCategory(txtSelectedKalaCategoryTitle) && pageIsValid;
                pageIsValid = IsValidPrice(txtPrice, chkPrice, txtPriceError) && pageIsValid;

                // The contact fields are hidden in edit mode, so they are checked only for a new
                // ad.
                if (kala == null) {
                    pageIsValid = IsValidName(txtName,txtNameError) && pageIsValid;
                    pageIsValid = IsValidMobile(txtMobile,txtMobileError) && pageIsValid;
                    pageIsValid = IsValidTelephone(txtTelephone,txtTelephoneError) && pageIsValid;
                    pageIsValid = IsValidIranState(txtSelectedIranStateTitle) && pageIsValid;
                    pageIsValid = IsValidMahdodeh(txtSelectedMahdodehTitle) && pageIsValid;
                    pageIsValid = IsValidEmail(txtEmail,txtEmailError) && pageIsValid;

                    // Contact details are stored even when the page is invalid, so they survive a
                    // failed attempt.
                    SaveUserInfo();
                }

                if (pageIsValid) {
                    PostData();
                } else {
                    EnableSave();
                }
            }
        });

		// Determine Camera Exist or not
		try {
			// The camera counts as present only when some app answers ACTION_IMAGE_CAPTURE.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			if (intent.resolveActivity(getPackageManager()) != null)	{
				cameraExist = true;
			}
		} 
		catch (Exception e) { }

		// Determine Gallery Exist or not
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			if (intent.resolveActivity(getPackageManager()) != null)	{
				galleryExist = true;
			}
			
			galleryExist = true;
		} 
		catch (Exception e) {}
		
		// With neither source available, the photo area is hidden and the add button gets no
		// listener.
		if (!cameraExist && !galleryExist) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.imageSelectionArea);
			
			linearLayout.setVisibility(View.GONE);
		} else {
			btnAddImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    mainActivity = (Activity) view.getContext();

                    Tools.hideSoftKeyboard(mainActivity);

					SelectImage();
				}
			});
		}
		// Get the context of Application
        context = getApplicationContext();

		// Delete old crop image if exist
		ClearOldFiles();

		// Get current activity
		GetActivity();

        // Get Kala as JSON if you have
        kala = null;
        // A kalaJson extra opens the screen in edit mode; an empty string, or JSON that Gson
        // cannot parse, falls back to a new ad.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String kalaJson = bundle.getString("kalaJson");

            boolean badResult = false;

            if (!kalaJson.equals("")) {
                try {
                    kala = new GsonBuilder().create().fromJson(kalaJson, Kala.class);
                } catch(Exception e) {
                    badResult = true;
                }

                if (!badResult) {
                    TextView actionBarTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);

                    // Edit mode sets its own action bar title.
                    actionBarTitle.setText("تصحیح آگهی");

                    txtTitle.setText(kala.Title);

                    // Price -1 is how the agreed-price choice is stored: the field is emptied, and
                    // performClick checks the box and runs its listener.
                    if (kala.Price == -1) {
                        txtPrice.setText("");
                        txtPrice.setEnabled(false);
                        chkPrice.performClick();
                    } else {
                        txtPrice.setText(kala.Price + "");
                    }

                    txtDescription.setText(kala.Description);
                    txtMetaKeywords.setText(kala.MetaKeywords);

                    selectedKalaCategoryID = kala.Category;

                    // The combined title is rebuilt only when the stored category loads and has a
                    // parent that loads; otherwise the ID is kept but the title stays blank.
                    if (selectedKalaCategoryID > 0) {
                        // mainActivity was already set by GetActivity above, so this load can use
                        // it.
                        KalaCategory kalaCategory = KalaCategory.Load(mainActivity, selectedKalaCategoryID);

                        if (kalaCategory.ID > 0) {
                            if (kalaCategory.Parent > 0) {
                                KalaCategory kalaCategoryParent = KalaCategory.Load(mainActivity, kalaCategory.Parent);

                                if (kalaCategoryParent.ID > 0) {
                                    txtSelectedKalaCategoryTitle.setText(kalaCategoryParent.Title + " / " + kalaCategory.Title);
                                }
                            }
                        }
                    }

                    chkRequestSpecialByUser.setChecked(kala.RequestSpecialByUser);

                    // An ad that is already Special hides the section for requesting it.
                    if (kala.Special) {
                        LinearLayout requestSpecialArea = (LinearLayout) findViewById(R.id.requestSpecialArea);
                        requestSpecialArea.setVisibility(View.GONE);
                    }

                    // Contact fields and photos are hidden in edit mode, and PostData skips the
                    // photo uploads whenever kala is set.
                    LinearLayout userInfoAndImagesArea = (LinearLayout) findViewById(R.id.userInfoAndImagesArea);
                    userInfoAndImagesArea.setVisibility(View.GONE);
                } else {
                    kala = null;
                }
            }
        }

        // The draft and the saved contact details are loaded only for a new ad, after mainActivity
        // has been set.
        if (kala == null) {
            GetUserInfo();
            GetKalaInfoFromDraft();
        }

        // The grandparent of txtTitle is used as the form root for the font swap.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) txtTitle.getParent()).getParent();

        // Applies byekan.ttf to every view under the form root and in the custom action bar.
        FontChangeCrawler fontChanger = new FontChangeCrawler(context.getAssets(), "byekan.ttf");
        fontChanger.replaceFonts(rootView);
        fontChanger.replaceFonts((ViewGroup) getActionBar().getCustomView());
    }

    /**
     * Billing results go to IabHelper first. The request-code checks below still run for every
     * result, and only codes 1 to 3 match there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            Log.e("AppLog", "MainActivity-onActivityResult - Came from other Intent");
        } else {
            Log.e("AppLog", "onActivityResult handled by IABUtil.");
        }

        if (requestCode == REQUEST_CODE_CAMERA)
        {
            // Only RESULT_OK is handled; a cancelled capture leaves the form as it was.
            if (resultCode == RESULT_OK)
            {
                // Registers the new camera file with the media scanner before it is processed.
                UpdateMediaLibrary(cameraImageUri);

                // With a crop app, the crop screen produces the final image; otherwise the photo
                // is shrunk and shown directly.
                if (cropAppExist) {
                    RequestToCrop(cameraImageUri);
                } else {
                    // Null makes ReduceImageAndShow create Camera<imageCounter>.jpg as the
                    // destination.
                    resizedCroppedImageUri = null;

                    ReduceImageAndShow();
                }
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
			// The gallery result carries the chosen image's URI in data.
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();

                cameraImageUri  = selectedImage;

				// When the URI's path is not a readable file, decodeFile returns null, and the
				// real file path is then looked up in the MediaStore DATA column.
				Bitmap bitmap = BitmapFactory.decodeFile(cameraImageUri.getPath());

				if (bitmap == null) {
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					String picturePath = null;
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

							picturePath = cursor.getString(columnIndex);
						}
						cursor.close();
					}

                    // no path: ReduceImageAndShow tells the user the image can't be read
                    cameraImageUri = picturePath == null ? null : Uri.fromFile(new File(picturePath));
				}

                // Same crop-or-direct choice as for a camera photo.
                if (cropAppExist) {
                    RequestToCrop(cameraImageUri);
                } else {
                    resizedCroppedImageUri = null;

                    ReduceImageAndShow();
                }
			}		
		} else if (requestCode == REQUEST_CODE_CROP) {
            // The crop app returns the cropped bitmap in the "data" extra because return-data was
            // requested.
            if (resultCode == RESULT_OK) {
                Bitmap croppedImage = data.getExtras().getParcelable("data");
                ShowImage(croppedImage);
            } else {
                // If cropping is cancelled or fails, the uncropped photo is shrunk and rotated
                // into the destination set by RequestToCrop, following the same steps as
                // ReduceImageAndShow.
                if (cameraImageUri != null) {
                    int rotation = GetImageOrientation(cameraImageUri);
                    ReduceImageSize(cameraImageUri,resizedCroppedImageUri);
                    Bitmap rotatedImage = FixImageRotation(resizedCroppedImageUri,rotation);
                    ReduceImageSize(resizedCroppedImageUri,resizedCroppedImageUri);

                    ShowImage(rotatedImage);
                }
                else
                {
                    // With no source photo there is nothing to fall back on, so only an error
                    // toast appears.
                    String errorMessage = "Error: cameraImageUri is null";

                    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
		}
    }

	/**
	 * The back key saves the draft, with a toast when there is data, before the default handling
	 * closes the screen.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SaveDraft(true);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Saves the draft whenever the system records instance state, so the ad is kept even if the
	 * process is stopped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SaveDraft(true);
		super.onSaveInstanceState(outState);
	}

    /**
     * Releases the billing helper; setting mHelper to null makes onActivityResult skip it
     * afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * The trimmed title must not be empty. On success the stock background is restored, using
     * setBackgroundDrawable below Jelly Bean where setBackground does not exist; on failure the
     * field is tinted lightRed and the error label is shown. The other text validators follow this
     * same pattern.
     */
    @SuppressLint("NewApi")
    private boolean IsValidTitle(EditText txtTitle, TextView txtTitleError) {
        boolean isValid = false;

        String title = txtTitle.getText().toString().trim();

        if (title.length() > 0){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtTitle.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtTitle.setBackground(defaultEditTextBG);
            }

            txtTitle.setError(null);
            txtTitleError.setVisibility(View.GONE);
            isValid = true;
        } else {
            txtTitleError.setVisibility(View.VISIBLE);

            txtTitle.setError("ورود عنوان آگهی الزامی است");
            txtTitle.setBackgroundColor(lightRed);
        }

        return isValid;
    }

    /**
     * Valid when a child category ID of at least 1 is chosen. On failure the message is written
     * into the title view itself, and btnKalaCategory clears it on the next pick.
     */
    private boolean IsValidKalaCategory(TextView txtSelectedKalaCategoryTitle) {
        boolean isValid = true;

        if (selectedKalaCategoryID < 1) {
            txtSelectedKalaCategoryTitle.setError("انتخاب موضوع آگهی الزامی است");
            txtSelectedKalaCategoryTitle.setText("انتخاب موضوع آگهی الزامی است");
            txtSelectedKalaCategoryTitle.setTextColor(Color.RED);
        } else {
            txtSelectedKalaCategoryTitle.setError(null);
        }

        isValid = selectedKalaCategoryID > 0;

        return isValid;
    }

    /**
     * With the box checked, the price is cleared, the field disabled and the result is always
     * valid. With it unchecked, the field is enabled and Tools.GetInteger must give a positive
     * number: for example "0" or a null result fails, and "250000" passes.
     */
    @SuppressLint("NewApi")
    private boolean IsValidPrice(EditText txtPrice, CheckBox chkPrice, TextView txtPriceError) {
        boolean isValid = true;

        if (chkPrice.isChecked()) {
            if (!txtPrice.getText().toString().trim().equals("")) {
                txtPrice.setText("");
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtPrice.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtPrice.setBackground(defaultEditTextBG);
            }

            txtPriceError.setError(null);
            txtPriceError.setVisibility(View.GONE);
            txtPrice.setEnabled(false);
        } else {
            txtPrice.setEnabled(true);

            Integer price = Tools.GetInteger(txtPrice.getText().toString().trim());

            if (price == null || price <= 0) {
                txtPriceError.setVisibility(View.VISIBLE);
                txtPriceError.setError("ورود قیمت یا انتخاب قیمت توافقی، الزامی است");

                txtPrice.setBackgroundColor(lightRed);

                isValid = false;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    txtPrice.setBackgroundDrawable(defaultEditTextBG);
                } else {
                    txtPrice.setBackground(defaultEditTextBG);
                }

                txtPriceError.setError(null);
                txtPriceError.setVisibility(View.GONE);
            }
        }

        return isValid;
    }

    /**
     * The name is required; any trimmed text that is not blank passes.
     */
    @SuppressLint("NewApi")
    private boolean IsValidName(EditText txtName, TextView txtNameError) {
        boolean isValid = false;

        String name = txtName.getText().toString().trim();

        if (name.length() > 0){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtName.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtName.setBackground(defaultEditTextBG);
            }

            txtName.setError(null);
            txtNameError.setVisibility(View.GONE);
            isValid = true;
        } else {
            txtNameError.setVisibility(View.VISIBLE);

            txtName.setError("ورود نام و نام خانوادگی الزامی است");
            txtName.setBackgroundColor(lightRed);
        }

        return isValid;
    }

    /**
     * The format check is left to Tools.IsMobile.
     */
    @SuppressLint("NewApi")
    private boolean IsValidMobile(EditText txtMobile, TextView txtMobileError) {
        boolean isValid = false;

        String mobile = txtMobile.getText().toString().trim();

        if (Tools.IsMobile(mobile)){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtMobile.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtMobile.setBackground(defaultEditTextBG);
            }

            txtMobile.setError(null);
            txtMobileError.setVisibility(View.GONE);
            isValid = true;
        } else {
            txtMobileError.setVisibility(View.VISIBLE);

            txtMobile.setError("شماره همراه صحیح نیست");
            txtMobile.setBackgroundColor(lightRed);
        }

        return isValid;
    }

    @SuppressLint("NewApi")
    private boolean IsValidTelephone(EditText txtTelephone, TextView txtTelephoneError) {
        boolean isValid = false;

        String telephone = txtTelephone.getText().toString().trim();

        // The telephone is optional: empty passes, otherwise the trimmed length must be 8 to 13
        // characters. For example, 7 characters fails and 11 passes.
        if ((telephone.length() == 0)	||
            ((telephone.length() >= 8) && (telephone.length() <= 13))) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtTelephone.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtTelephone.setBackground(defaultEditTextBG);
            }

            txtTelephone.setError(null);
            txtTelephoneError.setVisibility(View.GONE);
            isValid = true;
        } else {
            txtTelephoneError.setVisibility(View.VISIBLE);

            txtTelephone.setError("تعداد رقم های تلفن ثابت باید بین 8 تا 11 باشد");
            txtTelephone.setBackgroundColor(lightRed);
        }

        return isValid;
    }

    /**
     * Valid when a province ID of at least 1 is selected; on failure the message is written into
     * the title view.
     */
    private boolean IsValidIranState(TextView txtSelectedIranStateTitle) {
        boolean isValid = true;

        if (selectedIranStateID < 1) {
            txtSelectedIranStateTitle.setError("انتخاب استان الزامی است");
            txtSelectedIranStateTitle.setText("انتخاب استان الزامی است");
            txtSelectedIranStateTitle.setTextColor(Color.RED);
        } else {
            txtSelectedIranStateTitle.setBackgroundColor(textColor);
            txtSelectedIranStateTitle.setError(null);
            txtSelectedIranStateTitle.setTextColor(Color.BLACK);
        }

        isValid = selectedIranStateID > 0;

        return isValid;
    }

    /**
     * Only tehranCityID requires a Mahdodeh, and IDs below 2 count as unset. For example, city 91
     * with Mahdodeh 1 fails, while any other city passes whatever the Mahdodeh value.
     */
    private boolean IsValidMahdodeh(TextView txtSelectedMahdodehTitle) {
        boolean isValid = true;

        if ((selectedCityID == tehranCityID) && (selectedMahdodehID < 2)) {
            txtSelectedMahdodehTitle.setError("انتخاب محدوده برای شهر تهران الزامی است");
            txtSelectedMahdodehTitle.setText("انتخاب محدوده برای شهر تهران الزامی است");
            txtSelectedMahdodehTitle.setTextColor(Color.RED);

            isValid = false;
        } else {
            txtSelectedMahdodehTitle.setBackgroundColor(textColor);
            txtSelectedMahdodehTitle.setError(null);
            txtSelectedMahdodehTitle.setTextColor(Color.BLACK);
        }

        return isValid;
    }

    /**
     * The email is optional; when entered, it must pass Tools.IsEmail.
     */
    @SuppressLint("NewApi")
    private boolean IsValidEmail(EditText txtEmail, TextView txtEmailError) {
        boolean isValid = false;

        String email = txtEmail.getText().toString().trim();

        // Only validate Email if it is entered
        if (email.equals("") || Tools.IsEmail(email)) {
            txtEmailError.setVisibility(View.GONE);
            txtEmail.setError(null);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                txtEmail.setBackgroundDrawable(defaultEditTextBG);
            } else {
                txtEmail.setBackground(defaultEditTextBG);
            }

            isValid = true;
        } else {
            txtEmailError.setVisibility(View.VISIBLE);

            txtEmail.setError("آدرس ایمیل صحیح نیست");
            txtEmail.setBackgroundColor(lightRed);
        }

        return isValid;
    }

	/**
	 * With both sources, a three-item dialog lets the user choose, and the third item only
	 * dismisses it. With one source, that source opens directly.
	 */
	private void SelectImage() {
		if (cameraExist && galleryExist) {
			final CharSequence[] dialogItems = {"از طریق دوربین موبایل/تبلت", "انتخاب از تصاویر گالری عکس", "انصراف"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("افزودن عکس آگهی");

			builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					
					// The items are told apart by comparing their text with the fixed array
					// entries.
					if (dialogItems[item].equals(dialogItems[0])) {
						SelectFromCamera();
					} else if (dialogItems[item].equals(dialogItems[1])) {
						SelectFromGallery();
					}
				}
			});

			builder.show();
		} else if (cameraExist) {
			SelectFromCamera();
		} else {
			SelectFromGallery();
		}		
	}
    /**
     * Starts the camera app with output to a new file in the public Pictures folder; the result
     * returns with REQUEST_CODE_CAMERA.
     */
    void SelectFromCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try
        {
            // CreateImageFile also sets cameraImageUri, which onActivityResult reads when the
            // photo comes back.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CreateImageFile()));

            startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
        }
        catch (Exception e) {
            ShowOK(mainActivity, "بروز اشکال در دسترسی به دوربین", false);
        }
    }

    /**
     * Names the file AppImage_ plus a yyyyMMdd_HHmmss timestamp in the public Pictures folder. The
     * file is not created here; the camera app writes it.
     */
    private File CreateImageFile() throws IOException 
	{
        java.sql.Date currentDate = new java.sql.Date(Calendar.getInstance().getTimeInMillis());
        
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(currentDate);
               
        String imageFileName = "AppImage_" + timeStamp + ".jpg";

        File storageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = new File(storageFolder, imageFileName);

        cameraImageUri = Uri.fromFile(image);

        return image;
    }

	/**
	 * Opens a chooser over image pickers; the result returns with REQUEST_CODE_GALLERY.
	 */
	private void SelectFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			intent.setType("image/*");
			
			startActivityForResult(Intent.createChooser(intent, "گالری عکس را انتخاب نمایید:"), REQUEST_CODE_GALLERY);
		}
		catch (Exception e) {
			ShowOK(mainActivity, "بروز اشکال در دسترسی به گالری عکس", false);
		}
	}
	/**
	 * Asks a crop app for a 640 by 480 JPEG, returned as bitmap data and also aimed at
	 * Camera<imageCounter>.jpg in the app's external files folder. resizedCroppedImageUri is set
	 * before launch because the cancelled-crop branch in onActivityResult writes there.
	 */
	private void RequestToCrop(Uri image2Crop)
	{
		try {
            Intent intent = new Intent("com.android.camera.action.CROP");
			
			intent.setDataAndType(image2Crop, "image/*");
			
			intent.putExtra("outputX", 640);
			intent.putExtra("outputY", 480);
			intent.putExtra("crop", true);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            File fileInPrivateFolder = new File(this.getExternalFilesDir(null), "Camera" + imageCounter + ".jpg");

            resizedCroppedImageUri = Uri.fromFile(fileInPrivateFolder);

            try {
                // The destination is created empty before launch; if that fails, the crop is not
                // started and an error is shown.
                fileInPrivateFolder.createNewFile();

                intent.putExtra(MediaStore.EXTRA_OUTPUT, resizedCroppedImageUri);

                startActivityForResult(Intent.createChooser(intent,"برنامه‌ای برای برش تصویر انتخاب نمایید"), REQUEST_CODE_CROP);
            } catch (Exception e) {
                ShowOK(mainActivity, "بروز اشکال در ذخیره تصویر", false);
            }
		} catch (Exception e) {
            ShowOK(mainActivity, "بروز اشکال در برنامه برش تصویر", false);
		}
	}
    /**
     * Adds one photo tile. Its FrameLayout gets imageCounter as its view ID, and the delete
     * handler uses that ID to find the tile and its entry in imageList.
     */
    private void ShowImage(Bitmap croppedImageThumbnail)
    {
        imageCount++;

        // Stores this photo's file suffix in the next free slot; for example, the first photo
        // stores 1 at index 0.
        imageList[imageCount - 1] = imageCounter;

        // At three photos the add button is hidden, which keeps imageCount within the array's
        // three slots.
        if (imageCount > 2) {
            Button btnAddImage = (Button) findViewById(R.id.btnAddImage);

            btnAddImage.setVisibility(View.GONE);
        }

        View imageFrameLayout =  mainActivity.getLayoutInflater().inflate(R.layout.image_selection, null);

        final FrameLayout frameLayout = (FrameLayout) imageFrameLayout.findViewById(R.id.imageWrapper);

        final int frameLayoutImageWrapperID = imageCounter;

        frameLayout.setId(frameLayoutImageWrapperID);

        ImageView imageView = (ImageView) imageFrameLayout.findViewById(R.id.cameraImage);

        imageView.setImageBitmap(croppedImageThumbnail);

        TextView txtDeleteImage = (TextView) imageFrameLayout.findViewById(R.id.txtDeleteImage);

        // Deleting shifts the later entries left over the removed one. For example, with imageList
        // {1,2,3}, deleting 2 gives {1,3,3} and imageCount 2, so PostData uploads Camera1 and
        // Camera3.
        txtDeleteImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                int iIndex;
                int kIndex;

                imageCount--;

                for (iIndex = 0; iIndex <= 2; iIndex++) {
                    if (imageList[iIndex] == frameLayoutImageWrapperID) {
                        for (kIndex = iIndex; kIndex < 2; kIndex++) {
                            imageList[kIndex] = imageList[kIndex + 1];
                        }
                        break;
                    }
                }

                Activity activityImage = (Activity) view.getContext();

                // The tile is hidden rather than removed from the layout.
                FrameLayout currentFrameLayout = (FrameLayout) activityImage.findViewById(frameLayoutImageWrapperID);

                currentFrameLayout.setVisibility(View.GONE);

                Button btnAddImage = (Button) findViewById(R.id.btnAddImage);

                // Any delete frees a slot, so the add button shows again.
                btnAddImage.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.imageSelectionArea);

        linearLayout.addView(imageFrameLayout);

        // Incremented after use, so the next photo gets a new file name and view ID.
        imageCounter = imageCounter + 1;
    }

	/**
	 * Fits the image within 640 by 480, keeping its aspect ratio, then lowers JPEG quality in
	 * steps of 5 from 99 until the encoded size is at most 100 KB, and writes the file at that
	 * quality. For example, 1280x960 becomes 640x480; 960x1280 first gives height 853, which is
	 * over 480, so it becomes 360x480.
	 */
	private Bitmap ReduceImageSize(Uri sourceImageUri, Uri destinationImageUri) {
		int compressQuality;

		int MAX_IMAGE_SIZE = 100 * 1024;

        // Returned as is when sourceImageUri is null.
        Bitmap bmpPic = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        if (sourceImageUri != null) {
            String sourceImagePath = sourceImageUri.getPath();

            bmpPic = BitmapFactory.decodeFile(sourceImagePath);

            if ((bmpPic.getWidth() > 640) || (bmpPic.getHeight() > 480)) {
                int newWidth = 640;
                // The width is fitted first; if the resulting height is still over 480, the height
                // is fitted instead.
                int newHeight = (bmpPic.getHeight() * 640) / bmpPic.getWidth();

                if (newHeight > 480) {
                    newHeight = 480;
                    newWidth = (bmpPic.getWidth() * 480) / bmpPic.getHeight();
                }

                bmpPic = Bitmap.createScaledBitmap(bmpPic, newWidth, newHeight, true);
            }

            // Starts at 104 so that the first pass, after subtracting 5, encodes at quality 99.
            compressQuality = 104;

            int streamLength = MAX_IMAGE_SIZE + 1;

            // Each pass encodes the same bitmap in memory only to measure its size.
            while (streamLength > MAX_IMAGE_SIZE) {
                ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();

                compressQuality -= 5;

                bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);

                byte[] bmpPicByteArray = bmpStream.toByteArray();

                streamLength = bmpPicByteArray.length;
            }

            try {
                FileOutputStream bmpFile = new FileOutputStream(destinationImageUri.getPath());

                // The final write uses the last measured quality, so the file has the size that
                // was measured.
                bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpFile);

                bmpFile.flush();
                bmpFile.close();
            } catch (Exception e) {
            }
        }

		return bmpPic;
	}

	/**
	 * Asks the media scanner to index the file so it appears in the gallery; a null URI or any
	 * failure is ignored.
	 */
	private void UpdateMediaLibrary(Uri file2BeScan) {
		try {
			if (file2BeScan != null){
				File f = new File(file2BeScan.getPath());
												
				MediaScannerConnection.scanFile(this, new String[] {f.getAbsolutePath()}, null, null);
			}
		}
		catch (Exception e) {} 
	}

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value, a missing tag or a
     * read error gives 0.
     */
    public int GetImageOrientation(Uri image) {
        int rotate = 0;

        try {
            File fileImage = new File(image.getPath());

            ExifInterface exif = new ExifInterface(fileImage.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            }else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            }
        }
        catch (Exception e) {
        }

        return rotate;
    }

    /**
     * Decodes the file, rotates it, overwrites the same file at JPEG quality 100, and returns the
     * rotated bitmap.
     */
    private Bitmap FixImageRotation(Uri bitmap2RotateUri, int imageRotation) {
        Bitmap bitmap2Rotate = BitmapFactory.decodeFile(bitmap2RotateUri.getPath());

        bitmap2Rotate = RotateBitmap(bitmap2Rotate, imageRotation);

        try {
            FileOutputStream bmpFile = new FileOutputStream(bitmap2RotateUri.getPath());

            bitmap2Rotate.compress(Bitmap.CompressFormat.JPEG, 100, bmpFile);

            bmpFile.flush();
            bmpFile.close();
        } catch (Exception e) {}

        return bitmap2Rotate;
    }

    /**
     * An angle of 0 returns the same bitmap instance; any other angle gives a filtered, rotated
     * copy.
     */
    private Bitmap RotateBitmap(Bitmap source, float angle)
    {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        return source;
    }
    /**
     * Creates Camera<imageCounter>.jpg when no destination is set. It reads the EXIF rotation from
     * the source before ReduceImageSize re-encodes it, because Bitmap.compress writes no EXIF.
     * After rotating, the file is shrunk again, since the quality-100 rewrite can exceed 100 KB.
     * For example, a 640x480 result rotated 90 becomes 480x640, the second pass scales the file to
     * 360x480, and the tile shows the 480x640 bitmap.
     */
    private void ReduceImageAndShow()
    {
        boolean error = false;

        if (resizedCroppedImageUri == null) {
            File fileInPrivateFolder = new File(this.getExternalFilesDir(null), "Camera" + imageCounter + ".jpg");
            resizedCroppedImageUri = Uri.fromFile(fileInPrivateFolder);

            try {
                fileInPrivateFolder.createNewFile();
            } catch (IOException e) {
                error = true;
            }
        }

        // A failed file creation, or a null source such as a gallery image with no path found,
        // shows an access error instead.
        if (!error && cameraImageUri != null) {
            int rotation = GetImageOrientation(cameraImageUri);
            ReduceImageSize(cameraImageUri,resizedCroppedImageUri);
            Bitmap rotatedImage = FixImageRotation(resizedCroppedImageUri,rotation);
            ReduceImageSize(resizedCroppedImageUri,resizedCroppedImageUri);

            ShowImage(rotatedImage);
        } else {
            ShowOK(mainActivity, "بروز اشکال در دسترسی به تصویر", false);
        }
    }
    /**
     * Builds the ad post from the form and the selected IDs and sends it with the persistent
     * cookie store. On success it clears the form and fetches user info to choose the confirmation
     * text. It runs at the end of PostData's chain, after the photo uploads.
     */
    void SendTextData() {
        String title = ((EditText) findViewById(R.id.txtTitle)).getText().toString().trim();
        String priceText = ((EditText) findViewById(R.id.txtPrice)).getText().toString().trim();
        boolean priceChecked = ((CheckBox) findViewById(R.id.chkPrice)).isChecked();
        String description = ((EditText) findViewById(R.id.txtDescription)).getText().toString().trim();
        String metaKeywords = ((EditText) findViewById(R.id.txtMetaKeywords)).getText().toString().trim();

        String name = ((EditText) findViewById(R.id.txtName)).getText().toString().trim();
        final String mobile = ((EditText) findViewById(R.id.txtMobile)).getText().toString().trim();
        String telephone = ((EditText) findViewById(R.id.txtTelephone)).getText().toString().trim();
        String address = ((EditText) findViewById(R.id.txtAddress)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.txtEmail)).getText().toString().trim();

        CheckBox requestSpecialByUser = (CheckBox) findViewById(R.id.chkRequestSpecialByUser);

        // -1 is sent when the agreed-price box is checked; otherwise IsValidPrice has already
        // required GetInteger to give a positive number.
        int price = -1;
        if (!priceChecked) {
            price = Tools.GetInteger(priceText);
        }

        // In edit mode the local Kala is updated as well, so the JSON handed back to the caller
        // includes the edit. PriceTitle gets a grouped US-format number; for example, 250000
        // becomes 250,000.
        if (kala != null) {
            kala.Title = title;
            kala.Category = selectedKalaCategoryID;

            if (priceChecked) {
                kala.Price = -1;
                kala.PriceTitle = "توافقی";
            } else {
                kala.Price = Tools.GetInteger(priceText);
                kala.PriceTitle = NumberFormat.getNumberInstance(Locale.US).format(kala.Price);
            }

            kala.Description = description;
            kala.MetaKeywords = metaKeywords;

            kala.RequestSpecialByUser = requestSpecialByUser.isChecked();
        }

        // Fills deviceID and appVersion for the post.
        GetDeviceInfo();

        // Construct the form data ++++++++++++++++++++++++++++++
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();

        params.put("txtTitle", title);
        params.put("txtKalaSubCategory", selectedKalaCategoryID);
        params.put("txtPrice", price);
        params.put("txtDescription", description);
        params.put("txtMetaKeywords", metaKeywords);
        params.put("txtName", name);
        params.put("txtMobile", mobile);
        params.put("txtTelephone", telephone);
        params.put("txtState", selectedIranStateID);
        params.put("txtCity", selectedCityID);
        params.put("txtMahdodeh", selectedMahdodehID);
        params.put("txtAddress", address);
        params.put("txtEmail", email);

        params.put("qsDeviceID", deviceID);
        params.put("qsAppVersion", appVersion);

        // The server receives "1" or "0" for the checkbox.
        params.put("chkRequestSpecialByUser",(requestSpecialByUser.isChecked() ? "1" : "0"));

        // Asks the server to reply with JSON.
        params.put("hdnReturnJSON",1);

        // A random 10-character device password is made once, stored, and reused from preferences
        // on every later post.
        String devicePassword = sharedPreferences.getString("DevicePassword", "");

        if (devicePassword.equals("")) {
            devicePassword = Tools.RandomString(10);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("DevicePassword", devicePassword);
            editor.apply();
        }

        params.put("qsDevicePassword", devicePassword);

        // Takes the name of the last account whose type matches the fixed string, or an empty
        // string when none matches.
        String candoEmail = "";
        AccountManager accountManager = AccountManager.get(this);
        Account[] accountList = accountManager.getAccounts();
        for(Account account: accountList)
        {
            if (account.type.equals("com.ada.account.authentication"))
            {
                candoEmail = account.name;
            }
        }

        params.put("txtCandoEmail", candoEmail);

        Tools.isAppInstalled(mainActivity, "");

        // qsKalaID is sent only in edit mode.
        if (kala != null) {
            params.put("qsKalaID", kala.ID);
        }

        String url = "http://www.classifieds.example/Mobile/AddEditKala.aspx";

        // Show the result ++++++++++++++++++++++++++++++
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                EnableSave();

                ShowOK(mainActivity, "به دلیل بروز اشکال در دسترسی به اینترنت، آگهی ثبت نشد. مجددا سعی نمایید.", false);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The reply is expected to be JSON with Status, ErrorResult and Kala; a
                // JSONException from a missing key or an unreadable body marks it as bad.
                boolean badResult;

                ProgressBar progressBarSaving = (ProgressBar) findViewById(R.id.progressBarSaving);
                progressBarSaving.setVisibility(View.GONE);

                String result = "";
                String status = "error";
                String errorResult = "";

                savedKala = null;

                if (response != null)
                    result = new String(response);

                badResult = false;

                try {
                    JSONObject jsonResult = new JSONObject(result);

                    status = jsonResult.getString("Status");
                    errorResult = jsonResult.getString("ErrorResult");

                    String kalaJSON = jsonResult.getString("Kala");

                    savedKala = new GsonBuilder().create().fromJson(kalaJSON, Kala.class);
                } catch(JSONException e) {
                    badResult = true;
                }

                // On success the form is hidden and the ad fields are cleared.
                if (!badResult && status.equals("OK")) {
                    LinearLayout dataEntryArea = (LinearLayout) findViewById(R.id.dataEntryArea);
                    dataEntryArea.setVisibility(View.GONE);

                    ClearKalaData();

                    // For a new ad, the now-empty fields are saved as the draft, which stores
                    // DraftThereIsData as false and so drops the old draft.
                    if (kala == null) {
                        SaveKalaInfoAsDraft();
                    }

                    AsyncHttpClient client = new AsyncHttpClient();
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
                    client.setCookieStore(myCookieStore);
                    RequestParams params = new RequestParams();

                    // This second request, by mobile number, only decides the wording of the
                    // confirmation; if it fails, a saved message is still shown.
                    String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=GetUserInfo&qsMobile=" + mobile;

                    client.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            ProgressBar progressBarSaving = (ProgressBar) findViewById(R.id.progressBarSaving);
                            progressBarSaving.setVisibility(View.GONE);

                            String message = "آگهی کالای شما ثبت شد. این آگهی به زودی، پس از تایید، در سایت قابل مشاهده خواهد بود.";

                            ShowKalaSavedMessage(mainActivity, message);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            boolean badResult;

                            ProgressBar progressBarSaving = (ProgressBar) findViewById(R.id.progressBarSaving);
                            progressBarSaving.setVisibility(View.GONE);

                            String jsonResult = new String(response);

                            User user = null;

                            badResult = false;

                            try {
                                user = new GsonBuilder().create().fromJson(jsonResult, User.class);
                            } catch (Exception e) {
                                badResult = true;
                            }

                            String message = "آگهی کالای شما ثبت شد و پس از تایید، در سایت نمایش داده می‌شود.";

                            // The sentence about account activation is added only for a new ad
                            // whose user was found with an email that is not validated.
                            if (!badResult && user.Found && user.HasEmail) {
                                if (!user.EmailValidated && kala == null) {
                                    String newLine = System.getProperty("line.separator");
                                    message += newLine + newLine + "برای فعالسازی حساب کاربری شما در سایت \"آگهی‌نمونه\" یک ایمیل حاوی لینک فعالسازی و کلمه عبور برایتان ارسال شد.";
                                }
                            }

                            ShowKalaSavedMessage(mainActivity, message);
                        }
                    });
                } else if (!badResult &&
                        ((errorResult.indexOf("BadKala") >= 0) ||
                         (errorResult.indexOf("BadDevice") >= 0) ||
                         (errorResult.indexOf("BadDevicePassword") >= 0) ||
                         (errorResult.indexOf("BadPassword") >= 0))) {

                    // Known ErrorResult codes get a message that points to support; any other
                    // outcome, including a bad reply, is reported as a connection problem.
                    EnableSave();

                    ShowOK(mainActivity, "به دلیل بروز اشکال، آگهی ثبت نشد. لطفا مجددا سعی نمایید و یا (در صورت عدم رفع مشکل) با بخش پشتیبانی تماس بگیرید.", false);
                } else {
                    EnableSave();

                    ShowOK(mainActivity, "به دلیل بروز اشکال در دسترسی به اینترنت، آگهی ثبت نشد. مجددا سعی نمایید.", false);
                }
            }
        });
    }
    /**
     * Starts the save chain: a ResetSessionID command, then for a new ad up to three uploads of
     * Camera<imageList[i]>.jpg as fuImage1 to fuImage3, and finally SendTextData. Each step starts
     * in the previous step's onSuccess, and any failure shows the buttons again without sending
     * the text.
     */
    void PostData() {
        String commandUrl = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=ResetSessionID";

        AsyncHttpClient client = new AsyncHttpClient();
        // Every request in the chain uses a PersistentCookieStore, so cookies from one reply go
        // out with the next request.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
        client.setCookieStore(myCookieStore);

        client.post(commandUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                EnableSave();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Edit mode, or a new ad with no photos, goes straight to SendTextData.
                if ((kala == null) && (imageCount > 0)) {
                    String filePath = getExternalFilesDir(null) + "/Camera" + imageList[0] + ".jpg";

                    AsyncHttpClient client = new AsyncHttpClient();

                    PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
                    client.setCookieStore(myCookieStore);

                    RequestParams params = new RequestParams();

                    File image1 = new File(filePath);
                    // If the file is missing, the parameter is left out and the upload still goes
                    // ahead.
                    try { params.put("fuImage1", image1); } catch(FileNotFoundException e) {}

                    client.post("http://www.classifieds.example/General/FileUpload.ashx", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            EnableSave();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // imageCount is read when each upload finishes, so the chain follows
                            // the count at that moment.
                            if (imageCount > 1) {
                                String filePath = getExternalFilesDir(null) + "/Camera" + imageList[1] + ".jpg";

                                AsyncHttpClient client = new AsyncHttpClient();

                                PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
                                client.setCookieStore(myCookieStore);

                                RequestParams params = new RequestParams();

                                File image1 = new File(filePath);
                                try { params.put("fuImage2", image1); } catch(FileNotFoundException e) {}

                                client.post("http://www.classifieds.example/General/FileUpload.ashx", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                        EnableSave();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        if (imageCount > 2) {
                                            String filePath = getExternalFilesDir(null) + "/Camera" + imageList[2] + ".jpg";

                                            AsyncHttpClient client = new AsyncHttpClient();

                                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
                                            client.setCookieStore(myCookieStore);

                                            RequestParams params = new RequestParams();

                                            File image1 = new File(filePath);
                                            try { params.put("fuImage3", image1); } catch(FileNotFoundException e) {}

                                            client.post("http://www.classifieds.example/General/FileUpload.ashx", params, new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                                    EnableSave();
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                    SendTextData();
                                                }
                                            });
                                        } else {
                                            SendTextData();
                                        }
                                    }
                                });
                            } else {
                                SendTextData();
                            }
                        }
                    });
                } else {
                    SendTextData();
                }
            }
        });
    }

    /**
     * Hides both buttons and shows the progress bar; EnableSave does the reverse.
     */
    void DisableSave()
    {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.GONE);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);

        ProgressBar progressBarSaving = (ProgressBar) findViewById(R.id.progressBarSaving);
        progressBarSaving.setVisibility(View.VISIBLE);
    }
    void EnableSave()
    {
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setVisibility(View.VISIBLE);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);

        ProgressBar progressBarSaving = (ProgressBar) findViewById(R.id.progressBarSaving);
        progressBarSaving.setVisibility(View.GONE);
    }
    /**
     * Shows a one-button message dialog and keeps it in alertDialog, replacing any earlier
     * reference; with closeWindow, the activity also finishes. Nothing happens for a null
     * activity.
     */
    public void ShowOK(final Activity activity, String message, final boolean closeWindow) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialog = activity.getLayoutInflater().inflate(R.layout.show_ok, null);

            TextView txtMessage = ((TextView)dialog.findViewById(R.id.message));
            txtMessage.setText(message);

            TextView title = (TextView) dialog.findViewById(R.id.title);
            Tools.SetFont(title);

            TextView txtMessagePopUp = (TextView) dialog.findViewById(R.id.message);
            txtMessagePopUp.setText(message);
            Tools.SetFont(txtMessagePopUp);

            dialog.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tools.hideSoftKeyboard(activity);
                    // Dismisses through the field, which refers to this dialog unless another
                    // dialog has replaced it in the meantime.
                    alertDialog.dismiss();
                    if (closeWindow) {
                        activity.finish();
                    }
                }
            });

            alertDialog = builder.setView(dialog).create();
            // A tap outside does not close it; only the arrow does.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

	/**
	 * Deletes Camera1 to Camera3.jpg left from an earlier session, because imageCounter restarts
	 * at 1 and these names get reused.
	 */
	void ClearOldFiles() {
        try {
            File fileCamera1 = new File(this.getExternalFilesDir(null), "Camera1.jpg");

            if (fileCamera1.exists()) {
                fileCamera1.delete();
            }
        } catch (Exception e) { }

        try {
            File fileCamera2 = new File(this.getExternalFilesDir(null), "Camera2.jpg");

            if (fileCamera2.exists()) {
                fileCamera2.delete();
            }
        } catch (Exception e) { }

        try {
            File fileCamera3 = new File(this.getExternalFilesDir(null), "Camera3.jpg");

            if (fileCamera3.exists()) {
                fileCamera3.delete();
            }
        } catch (Exception e) { }
	}

    /**
     * Stores the contact text and location IDs under Draft* keys; apply writes in the background.
     */
    void SaveUserInfo() {
        String name = ((EditText) findViewById(R.id.txtName)).getText().toString().trim();
        String mobile = ((EditText) findViewById(R.id.txtMobile)).getText().toString().trim();
        String telephone = ((EditText) findViewById(R.id.txtTelephone)).getText().toString().trim();
        String address = ((EditText) findViewById(R.id.txtAddress)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.txtEmail)).getText().toString().trim();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("DraftUserName", name);
        editor.putString("DraftUserMobile", mobile);
        editor.putString("DraftUserTelephone", telephone);
        editor.putString("DraftUserAddress", address);
        editor.putString("DraftUserEmail", email);
        editor.putInt("DraftUserIranStateID", selectedIranStateID);
        editor.putInt("DraftUserCityID", selectedCityID);
        editor.putInt("DraftUserMahdodehID", selectedMahdodehID);
        editor.apply();
    }
    /**
     * Restores the contact fields and location IDs. The name is set only when the stored value is
     * not empty; the other fields are set even when empty. Location titles appear only when the
     * stored province loads with an ID above 0, and the city and Mahdodeh controls only when the
     * city loads too.
     */
    void GetUserInfo() {
        String name = sharedPreferences.getString("DraftUserName", "");
        String mobile = sharedPreferences.getString("DraftUserMobile", "");
        String telephone = sharedPreferences.getString("DraftUserTelephone", "");
        String address = sharedPreferences.getString("DraftUserAddress", "");
        String email = sharedPreferences.getString("DraftUserEmail", "");

        if (!name.equals(""))
            ((EditText) findViewById(R.id.txtName)).setText(name);

        ((EditText) findViewById(R.id.txtMobile)).setText(mobile);
        ((EditText) findViewById(R.id.txtTelephone)).setText(telephone);
        ((EditText) findViewById(R.id.txtAddress)).setText(address);
        ((EditText) findViewById(R.id.txtEmail)).setText(email);

        TextView txtSelectedIranStateTitle = (TextView) findViewById(R.id.txtSelectedIranStateTitle);
        TextView txtSelectedCityTitle = (TextView) findViewById(R.id.txtSelectedCityTitle);
        TextView txtSelectedMahdodehTitle = (TextView) findViewById(R.id.txtSelectedMahdodehTitle);

        Button btnSelectCity = (Button) findViewById(R.id.btnSelectCity);
        Button btnSelectMahdodeh = (Button) findViewById(R.id.btnSelectMahdodeh);

        selectedIranStateID = sharedPreferences.getInt("DraftUserIranStateID", -1);
        selectedCityID = sharedPreferences.getInt("DraftUserCityID", -1);
        selectedMahdodehID = sharedPreferences.getInt("DraftUserMahdodehID", 1);

        if (selectedIranStateID > 0) {
            IranState iranState = IranState.Load(selectedIranStateID);

            if (iranState.ID > 0) {
                txtSelectedIranStateTitle.setText(iranState.Name);

                City city = City.Load(mainActivity, selectedCityID);

                if (city.ID > 0) {
                    txtSelectedCityTitle.setText(city.Name);
                    btnSelectCity.setVisibility(View.VISIBLE);
                    txtSelectedCityTitle.setVisibility(View.VISIBLE);

                    // As in the city popup, only tehranCityID shows the Mahdodeh controls.
                    if (city.ID == tehranCityID) {
                        btnSelectMahdodeh.setVisibility(View.VISIBLE);

                        Mahdodeh mahdodeh = Mahdodeh.Load(mainActivity, selectedMahdodehID);

                        txtSelectedMahdodehTitle.setText(mahdodeh.Address);

                        txtSelectedMahdodehTitle.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

	/**
	 * Sets mainActivity by attaching a listener to the photo area and clicking it: performClick
	 * runs the listener at once with the view's context. Later steps in onCreate use mainActivity,
	 * so this call must come before them.
	 */
	void GetActivity() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.imageSelectionArea);
		
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Get current activity
				mainActivity = (Activity) view.getContext();
			}
		});
		
		linearLayout.performClick();
	}

    /**
     * Only a new ad gets a draft. With saveDraft false, the ad fields are cleared before saving,
     * so the stored ad draft ends up empty; contact details are kept either way. The toast appears
     * only when saving and something was entered.
     */
    void SaveDraft(boolean saveDraft) {
        if (kala == null) {
            if (!saveDraft) {
                ClearKalaData();
            }

            boolean thereIsData = SaveKalaInfoAsDraft();

            SaveUserInfo();

            if (saveDraft && thereIsData) {
                String message = "اطلاعات آگهی شما به صورت پیش‌نویس ذخیره گردید.";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(this, message, duration);
                toast.show();
            }
        }
    }
	/**
	 * Writes the ad fields to preferences and returns whether any of them holds data. For example,
	 * all text blank, the box unchecked and category -1 gives false, while a checked price box
	 * alone gives true.
	 */
	boolean SaveKalaInfoAsDraft() {		
		String title = ((EditText) findViewById(R.id.txtTitle)).getText().toString().trim();
		String price = ((EditText) findViewById(R.id.txtPrice)).getText().toString().trim();
		boolean chkPrice = ((CheckBox) findViewById(R.id.chkPrice)).isChecked();
		String description = ((EditText) findViewById(R.id.txtDescription)).getText().toString().trim();
		String metaKeywords = ((EditText) findViewById(R.id.txtMetaKeywords)).getText().toString().trim();

		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString("DraftKalaTitle", title);

        editor.putInt("DraftKalaSelectedKalaCategoryID", selectedKalaCategoryID);

		editor.putString("DraftKalaPriceText", price);
		editor.putBoolean("DraftKalaPriceCheckBox", chkPrice);
		
		editor.putString("DraftKalaDescription", description);

		editor.putString("DraftKalaMetaKeywords", metaKeywords);
		
		boolean hasData = false;
		
		if ((title + price + description + metaKeywords).trim().equals("") &&
             !chkPrice && (selectedKalaCategoryID <= 0)) {
			hasData = false;
		} else {
			hasData = true;
		}

		editor.putBoolean("DraftThereIsData", hasData);
		editor.apply();
		
		return hasData;
	}
	
	/**
	 * Does nothing unless the last save found data. Title and price are set only when the stored
	 * value is not empty.
	 */
	void GetKalaInfoFromDraft() {
		boolean thereIsData = sharedPreferences.getBoolean("DraftThereIsData", false);

		if (thereIsData) {
			String title = sharedPreferences.getString("DraftKalaTitle", "");
			String price = sharedPreferences.getString("DraftKalaPriceText", "");
			String description = sharedPreferences.getString("DraftKalaDescription", "");
			String metaKeywords = sharedPreferences.getString("DraftKalaMetaKeywords", "");
			if (!title.equals("")) {
				((EditText) findViewById(R.id.txtTitle)).setText(title);
			}
			if (!price.equals("")) {
				((EditText) findViewById(R.id.txtPrice)).setText(price);
			}

			((EditText) findViewById(R.id.txtDescription)).setText(description);

			((EditText) findViewById(R.id.txtMetaKeywords)).setText(metaKeywords);

            TextView txtSelectedKalaCategoryTitle = (TextView) findViewById(R.id.txtSelectedKalaCategoryTitle);

            // The category title is rebuilt only for a child category whose parent also loads, as
            // in edit mode.
            selectedKalaCategoryID = sharedPreferences.getInt("DraftKalaSelectedKalaCategoryID", -1);

            if (selectedKalaCategoryID > 0) {
                KalaCategory kalaCategory = KalaCategory.Load(mainActivity, selectedKalaCategoryID);

                if (kalaCategory.ID > 0) {
                    if (kalaCategory.Parent > 0) {
                        KalaCategory kalaCategoryParent = KalaCategory.Load(mainActivity, kalaCategory.Parent);

                        if (kalaCategoryParent.ID > 0) {
                            txtSelectedKalaCategoryTitle.setText(kalaCategoryParent.Title + " / " + kalaCategory.Title);
                        }
                    }
                }
            }

			// performClick checks the box, which is still unchecked at this point, and runs its
			// listener, which clears and disables the price field.
			if (sharedPreferences.getBoolean("DraftKalaPriceCheckBox", false)) {
				((CheckBox) findViewById(R.id.chkPrice)).performClick();
			}

			String message = "اطلاعات پیش نویس بارگذاری شد";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(this, message, duration);
			toast.show();
		}
	}
	
	/**
	 * Resets only the ad fields and the category; contact details, location and photos stay as
	 * they are.
	 */
	void ClearKalaData() {
		((EditText) findViewById(R.id.txtTitle)).setText("");

        selectedKalaCategoryID = -1;

		((EditText) findViewById(R.id.txtPrice)).setText("");
		((CheckBox) findViewById(R.id.chkPrice)).setChecked(false);
		((EditText) findViewById(R.id.txtDescription)).setText("");
        ((EditText) findViewById(R.id.txtMetaKeywords)).setText("");
	}

    /**
     * Confirmation dialog after a save. Closing it with the arrow returns the edited Kala as JSON
     * in editedKalaJson and finishes; any other dismissal also finishes the activity, through the
     * listener set after show.
     */
    void ShowKalaSavedMessage(final Activity activity, String message) {
        if (activity != null) {
            View dialog = activity.getLayoutInflater().inflate(R.layout.add_edit_kala_saved_message, null);

            FontChangeCrawler fontChanger = new FontChangeCrawler(mainActivity.getAssets(), "byekan.ttf");
            fontChanger.replaceFonts((ViewGroup) dialog);

            TextView messageTextView = (TextView) dialog.findViewById(R.id.message);

            messageTextView.setText(message);

            View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tools.hideSoftKeyboard(activity);

                    alertDialog.dismiss();

                    String kalaJson = "";

                    // Only an edited ad with a positive ID is returned; a new ad returns an empty
                    // string.
                    if (kala != null && kala.ID > 0) {
                        Gson gson = new Gson();

                        kalaJson = gson.toJson(kala);
                    }

                    Intent output = new Intent();

                    output.putExtra("editedKalaJson", kalaJson);

                    setResult(RESULT_OK, output);

                    finish();
                }
            };

            dialog.findViewById(R.id.btnRightArrow).setOnClickListener(closeOnClickListener);

            View btnHow2EditKalaHelp = dialog.findViewById(R.id.btnHow2EditKalaHelp);

            btnHow2EditKalaHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowHow2EitKala(activity);
                }
            });

            final Button btnBuyFromBazaar = (Button) dialog.findViewById(R.id.btnBuyFromBazaar);

            btnBuyFromBazaar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Buys for savedKala, the Kala parsed from the save reply, not for the kala
                    // field.
                    BuyFromBazaar(savedKala);
                }
            });

            // The buy button shows for an edited ad that requested Special and is not Special yet,
            // or for a new ad whose saved copy requested it; for a new ad with a null savedKala,
            // it also stays visible.
            if (kala != null) {
                if ((kala.Special) || (!kala.RequestSpecialByUser)) {
                    btnBuyFromBazaar.setVisibility(View.GONE);
                }
            } else {
                if (savedKala != null) {
                    if (!savedKala.RequestSpecialByUser) {
                        btnBuyFromBazaar.setVisibility(View.GONE);
                    }
                }
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            alertDialog = builder.setView(dialog).create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

            // Set after show, so every later dismissal, including a tap outside, finishes the
            // activity.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Tools.hideSoftKeyboard(activity);

                    alertDialog.dismiss();

                    activity.finish();

                }
            });
        }
    }

    /**
     * Shows a help page from assets; its arrow returns the same result as the saved dialog and
     * finishes. It replaces the alertDialog reference, so later dismiss calls act on this dialog.
     */
    void ShowHow2EitKala(final Activity activity) {
        View dialog = activity.getLayoutInflater().inflate(R.layout.add_edit_kala_how2_edit_kala_help, null);

        FontChangeCrawler fontChanger = new FontChangeCrawler(mainActivity.getAssets(), "byekan.ttf");
        fontChanger.replaceFonts((ViewGroup) dialog);

        WebView webView = (WebView) dialog.findViewById(R.id.webview);

        AssetManager assets = activity.getAssets();
        InputStream input;
        try {
            input = assets.open("How2EditKalaHelp.htm");

            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();

            webView.loadDataWithBaseURL("file:///android_asset/", new String(buffer), "text/html", "UTF-8", null);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Tools.hideSoftKeyboard(activity);

                    alertDialog.dismiss();

                    String kalaJson = "";

                    if (kala != null && kala.ID > 0) {
                        Gson gson = new Gson();

                        kalaJson = gson.toJson(kala);
                    }

                    Intent output = new Intent();

                    output.putExtra("editedKalaJson", kalaJson);

                    setResult(RESULT_OK, output);

                    activity.finish();
            }
        };

        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(closeOnClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        alertDialog = builder.setView(dialog).create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Reads the telephony device ID and the package versionCode into the fields that SendTextData
     * posts.
     */
    void GetDeviceInfo() {
        final TelephonyManager tManager = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

        deviceID = tManager.getDeviceId();

        PackageInfo pInfo = null;

        try {
            pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVersion = pInfo.versionCode;
    }

    /**
     * Builds the billing public key from parts held in other classes plus a literal, passes the
     * result through Tools.XOR, and starts IabHelper setup. The setup result arrives
     * asynchronously and sets bazaarIsOK; on success, the inventory is queried.
     */
    void SetupBazaar(Activity activity) {
        String base64EncodedPublicKey = MainActivity.partA + SplashFragment.partB + Tools.partC + "4e7g4{st1BZvgSpOD[EqIRaLovQHr@0FU6JBaaJp0uqE3HY;0kj;SZNBEMhp`@BtFBBR>>";

        base64EncodedPublicKey = Tools.XOR(base64EncodedPublicKey,"YOUR_XOR_KEY");

        try {
            mHelper = new IabHelper(activity, base64EncodedPublicKey);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        bazaarIsOK = true;

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } else {
                        bazaarIsOK = false;
                    }
                }
            });
        } catch (Exception e) {
            bazaarIsOK = false;

            // An exception from the constructor or setup shows a warning toast and leaves
            // bazaarIsOK false.
            Tools.ShowCustomToastWarn(activity, "بروز اشکال در ارتباط با کافه بازار");
        }
    }

    /**
     * Only a failed inventory query is acted on, by logging it.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                // Oh noes, there was a problem.
                Log.e("AppLog","Failed to query inventory: " + result);
                return;
            }
        }
    };

    /**
     * Starts the purchase of SKU Special01 with the ad ID as developer payload; the result comes
     * back through onActivityResult under REQUEST_CODE_BUY_FROM_BAZAAR. A failure shows a warning
     * unless its message contains "User canceled", and a successful Special01 purchase is
     * consumed.
     */
    void BuyFromBazaar(Kala kala) {
        if (!bazaarIsOK) {
            ShowOK(mainActivity,"به دلیل بروز اشکال در دسترسی به اپ کافه‌بازار، خرید انجام نشد. از نصب اپ کافه‌بازار بر روی دستگاه خود مطمئن شده و برنامه فروشگاه نمونه را بسته و مجددا اجرا نمایید.", false);
        } else {
            // kala here is the parameter, not the field.
            if (kala.ID >= 0) {
                mHelper.launchPurchaseFlow(mainActivity,
                        "Special01", REQUEST_CODE_BUY_FROM_BAZAAR,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                if (result.isFailure()) {
                                    String errorMessage = result.getMessage();

                                    if (errorMessage.indexOf("User canceled") < 0) {
                                        Tools.ShowCustomToastWarn(mainActivity, "در ارتباط با اپ کافه‌بازار مشکلی بروز نموده." + newLine + errorMessage);
                                    }
                                } else if (purchase.getSku().equals("Special01")) {
                                    ConsumPurchaseItem(purchase);
                                }
                            }
                        }, ""+kala.ID);
            }
        }
    }

    /**
     * Consumes the purchase through IabHelper and reports it to the server only after the consume
     * succeeds.
     */
    void ConsumPurchaseItem(Purchase purchase) {
        mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    FinishBazaarTransaction(purchase);
                } else {
                    Tools.ShowCustomToastWarn(mainActivity, "فرآیند خرید به درستی تکمیل نشد. لطفا اپ فروشگاه نمونه را بسته و مجددا اجرا نمایید.");
                }
            }
        });
    }

    /**
     * Posts the purchase's signature, order ID, SKU, token, payload and original JSON to the
     * server's FinishBazaarTransaction command. A non-cancelable progress dialog shows from
     * onStart until a reply or failure arrives.
     */
    public void FinishBazaarTransaction(Purchase purchase){
        final ProgressDialog finishBazaarDialog = new ProgressDialog(mainActivity);

        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mainActivity);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();

        params.put("hdnSignature",purchase.getSignature());
        params.put("hdnOrderID",purchase.getOrderId());
        params.put("hdnSKU",purchase.getSku());
        params.put("hdnToken",purchase.getToken());
        params.put("hdnDeveloperPayload",purchase.getDeveloperPayload());
        params.put("hdnOriginalJSON",purchase.getOriginalJson());
        params.put("hdnPurchase",purchase);

        String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=FinishBazaarTransaction";

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                finishBazaarDialog.setMessage("تکمیل فرآیند خرید ...");
                finishBazaarDialog.setCancelable(false);
                finishBazaarDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (finishBazaarDialog != null && finishBazaarDialog.isShowing()) {
                    finishBazaarDialog.dismiss();
                }

                Toast.makeText(mainActivity, "به دلیل بروز اشکال در ارتباط با اینترنت، فرآیند خرید تکمیل نشد.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (finishBazaarDialog != null && finishBazaarDialog.isShowing()) {
                    finishBazaarDialog.dismiss();
                }

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                // The default message stays when the reply is not JSON or lacks Status or Message.
                String result = "";
                String message = "به دلیل بروز اشکال در ارتباط با اینترنت، فرآیند خرید تکمیل نشد.";

                if (response != null)
                    result = new String(response);

                try {
                    JSONObject jsonResult = new JSONObject(result);

                    String status = jsonResult.getString("Status");

                    message = jsonResult.getString("Message");

                    // On OK, an edited ad is marked Special locally, so the JSON returned to the
                    // caller includes it.
                    if (kala != null && kala.ID > 0) {
                        if (status.equals("OK")) {
                            kala.Special = true;
                        }
                    }
                } catch(JSONException e) {}

                // Closing the message returns editedKalaJson, as the saved dialog does, and
                // finishes.
                Tools.ShowOK(mainActivity, message, false, new Tools.ShowOKCallbackInterface() {
                    @Override
                    public void onExitClicked() {

                        Tools.hideSoftKeyboard(mainActivity);

                        alertDialog.dismiss();

                        String kalaJson = "";

                        if (kala != null && kala.ID > 0) {
                            Gson gson = new Gson();

                            kalaJson = gson.toJson(kala);
                        }

                        Intent output = new Intent();

                        output.putExtra("editedKalaJson", kalaJson);

                        setResult(RESULT_OK, output);

                        finish();

                    }
                });
            }
        });
    }

    /**
     * Returns sharedPreferences, loading the Preferences file only while the field is null and a
     * non-null activity is passed.
     */
    SharedPreferences GetMySharedPreferences(Activity activity) {
        if (sharedPreferences == null) {
            if (activity != null) {
                sharedPreferences = mainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            } else if (activity != null) {
                sharedPreferences = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            }
        }

        return sharedPreferences;
    }
}
