/*
 * Hosts a classified-ad browser. A navigation drawer picks a section, a fragment loads a paged
 * grid of kalas from the server, and tapping a kala opens a full-screen detail popup with contact,
 * share, favorite and owner-edit actions. Almost all state lives in static fields shared by the
 * activity, the nested fragment and the static helpers, so filters, paging counters and the open
 * popup survive fragment replacements and rotations. Drawer and action-bar buttons call filter
 * setters such as SelectState or ShowMyFavorite, and these end in LoadKala, which builds the
 * request, refreshes the action-bar title and hands the response to a handler class. The helpers
 * dereference mainActivity, rootView, gridView, deviceID and currentPackageInfo, which are set in
 * onCreate and in the fragment's onCreateView, so those must run first.
 */
package com.sydalia.www;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalia.www.Classes.City;
import com.sydalia.www.Classes.FontChangeCrawler;
import com.sydalia.www.Classes.Info4App;
import com.sydalia.www.Classes.IranState;
import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.KalaAdapter;
import com.sydalia.www.Classes.KalaCategory;
import com.sydalia.www.Classes.LazyGridView;
import com.sydalia.www.Classes.Mahdodeh;
import com.sydalia.www.Classes.OnSelectorItemSelectListener;
import com.sydalia.www.Classes.Selector;
import com.sydalia.www.Classes.SelectorAdapter;
import com.sydalia.www.Classes.TabPagerAdapter;
import com.sydalia.www.Classes.Tools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Implements the drawer callback, so drawer taps arrive in onNavigationDrawerItemSelected. The
 * drawer fragment is kept in a static field so listeners can call selectItem and get the same path
 * as a real drawer tap.
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Title key set by LoadKala and ClearVariables. restoreActionBar compares it with a fixed set
     * of title strings to decide what the two action-bar lines show.
     */
    static CharSequence mTitle;
    /**
     * The detail window that is currently open, or null. ShowPopup dismisses it before creating a
     * new one, and its dismiss listener removes the dimming from the list.
     */
    static PopupWindow popup = null;
    /**
     * The kala whose detail was last shown. onConfigurationChanged redraws the popup from it after
     * a rotation.
     */
    static Kala kala2Show = null;
    /**
     * Re-entry guard for LoadKala: while it is true, further LoadKala calls return without doing
     * anything. LoadKala sets it and ClearVariables resets it.
     */
    static boolean loading = false;
    /**
     * Reset to false when a fragment view is created and by ClearVariables.
     */
    static boolean noMoreData = false;
    static boolean noNewData = false;
    /**
     * Set from getActivity() in the fragment's onCreateView. Most static helpers use it for views,
     * inflaters, preferences and intents, so they need a fragment view to exist first.
     */
    static Activity mainActivity = null;
    /**
     * Backing list of the grid. LoadKala clears it and notifies the adapter whenever fresh data is
     * requested.
     */
    static List<Kala> kalaList = new ArrayList<Kala>(); // an empty list
    /**
     * Null until a list response creates the adapter. ClearVariables nulls it and detaches it from
     * gridView, and LoadKala checks for null before passing it the state filter.
     */
    static KalaAdapter kalaAdapter = null;
    /**
     * Inflated list layout of the current fragment. LoadKala and the retry buttons look up the
     * header, footer and retry bars inside it.
     */
    static View rootView = null;
    static List<IranState> iranStateList = new ArrayList<IranState>(); // an empty list
    /**
     * State filter. Values above 0 add the state to the request. -1, and the 0 that the 'all'
     * selector item yields, mean no state filter.
     */
    static int selectedIranStateID = -1;
    static String selectedIranStateTitle = "";
    static boolean scrollTop = false;
    /**
     * Page number of the last request. LoadKala sets it to 0 for fresh data and then increments it
     * before building the URL, so a fresh load asks for page 1 and each later bottom load asks for
     * the next page.
     */
    static int pageNo = 1;
    static int pageNoBeforeScrollTop = 1; // the pages loaded when a pull at the top asks for page 1 again
    /**
     * Category filter. LoadKala sends only values from 0 to 9999, so drawer section codes such as
     * 10004 stored here add no category to the request.
     */
    static int selectedKalaCategoryID = -1;
    /**
     * Grid of the current fragment view. ShowMyFavorite, ShowMyKalas and ClearVariables detach its
     * adapter before reloading.
     */
    static LazyGridView gridView = null;
    /**
     * Drawer position or section code of the current section. The fragment's onCreateView and the
     * top retry button dispatch on it. The default 10004 is the all-kalas section.
     */
    static int selectetPosition = 10004;
    static String selectedCategoryName = "";
    static String selectedSubCategoryName = "";
    /**
     * Drawer name of the last chosen section. It is kept apart from selectedCategoryName, which
     * restoreActionBar actually shows.
     */
    static String selectedCategoryNameTemp = "";
    /**
     * True while a detail popup is on screen. Together with rotating, it lets a rotation redraw
     * the popup instead of losing it.
     */
    static boolean displayingKaladetail = false;
    /**
     * Set during a configuration change so that the old popup's dismiss listener leaves
     * displayingKaladetail true. ShowPopup sets it back to false once it has redrawn.
     */
    static boolean rotating = false;
    static List<KalaCategory> kalaCategorySelectList = new ArrayList<KalaCategory>(); // an empty list
    /**
     * Set by the yes button of the exit dialog. onResume clears it and clicks the home button, so
     * the app returns to the unfiltered list.
     */
    static boolean exitClicked = false;
    /**
     * Search term, sent URL-encoded when it is not empty. ClearVariables does not touch it, so
     * callers set or clear it themselves around a reset.
     */
    static String keyword = "";
    /**
     * Favorites view flag, kept exclusive with myKalas by the Show* helpers. While either flag is
     * set, LoadKala always loads fresh data and drops the state filter and the keyword.
     */
    static boolean myFavorites = false;
    /**
     * Telephony device ID from GetDeviceInfo. It is sent with my-kalas and visit requests.
     */
    static String deviceID = "";
    /**
     * Package info whose versionCode is sent with my-kalas and visit requests. It is null if the
     * package lookup fails.
     */
    static PackageInfo currentPackageInfo = null;
    /**
     * Every special kala as last received. CopySpecial filters it into specialKalaList for the
     * current state and category.
     */
    static List<Kala> specialKalaListTotal = null;
    /**
     * Null until the specials have been loaded and copied. The fragment and the retry buttons
     * treat null as "load the specials first".
     */
    static List<Kala> specialKalaList = null;
    /**
     * How many specials GetSpecialKala has handed out in the current cycle; the next one is at
     * this index. LoadKala resets it for fresh data.
     */
    static int specialKalaListIndex = 0;
    static int specialKalaConter = 0;
    /**
     * App settings. They start as defaults and onCreate replaces them with the JSON stored in
     * preferences. LoadKala reads SpecialKalaInsertInterval from them.
     */
    static Info4App info4App = new Info4App();
    static boolean myKalas = false;
    /**
     * Private "Preferences" store opened in onCreate. It holds Info4App, MyFavorites,
     * AddKalaAgreement and DevicePassword.
     */
    static SharedPreferences sharedPreferences = null;
    /**
     * Request code that links AddKala's startActivityForResult calls to the branch in
     * onActivityResult.
     */
    static int REQUEST_CODE_ADD_EDIT_KALA = 1;
    static int activity_result = 0;
    /**
     * Adapter position of the last opened grid item, or -1. onActivityResult replaces the item at
     * this position after an edit.
     */
    static int gridViewClickedPosition = -1;
    public static String partA = "NJKMNB3D@PrDPJa0GRFABRVBB7D4BG@AwtHAqt@r(rNDzp{V0G7M2@rI0kvSoz2VRSYHD,";

    /**
     * Image pagers of the current detail popup and their adapters, one pair for the portrait
     * layout and one for the landscape layout. ShowPopup recreates all of them each time it runs.
     */
    static ViewPager viewPager = null;
    static ViewPager viewPagerLandscape = null;
    static TabPagerAdapter tabPagerAdapter = null;
    static TabPagerAdapter tabPagerAdapterLandscape = null;
    private final Handler handler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handles the result of the add/edit screen. A non-empty editedKalaJson is the edited kala: it
     * is shown again in the detail popup and written into the grid at the clicked position. An
     * empty string means the kala was removed, and in the my-kalas view the list is then reloaded
     * from scratch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ADD_EDIT_KALA && resultCode == RESULT_OK) {
            if (data != null) {
                String editedKalaJson = data.getStringExtra("editedKalaJson");
                if (!editedKalaJson.equals("")) { // update myKala list
                    Kala kala = null;
                    boolean badResult = false;
                    // A parse failure sets badResult, which skips every display update, so a
                    // malformed payload leaves the screen unchanged.
                    try {
                        Gson gson = new GsonBuilder().create();
                        kala = gson.fromJson(editedKalaJson, Kala.class);
                    } catch (Exception ex) {
                        badResult = true;
                    }
                    if (!badResult) {
                        // display kala edit detail
                        kala2Show = kala;
                        if (popup != null) {
                            popup.dismiss();
                        }
                        MainActivity.ShowPopup(MainActivity.mainActivity, kala);
                        // refresh Item at list
                        if (gridViewClickedPosition >= 0) {
                            int firstVisiblePosition = gridView.getFirstVisiblePosition();
                            kalaAdapter.setItem(gridViewClickedPosition, kala);
                            kalaAdapter.notifyDataSetChanged();
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                            // requestFocusFromTouch and then setSelection restore the captured
                            // first visible row, so the user stays at the edited item instead of
                            // jumping.
                            gridView.requestFocusFromTouch();
                            gridView.setSelection(firstVisiblePosition);
                        }
                    }
                } else { // remove item from myKalas
                    // A removal matters only in the my-kalas view. The filters go back to their
                    // defaults and the grid is detached before a fresh load, as in ShowMyKalas,
                    // and myKalas itself stays true.
                    if (myKalas) {
                        MainActivity.myFavorites = false;
                        MainActivity.selectedIranStateID = -1;
                        MainActivity.selectedIranStateTitle = "";
                        selectedCategoryName = "";
                        selectedSubCategoryName = "";
                        selectedCategoryNameTemp = "";
                        selectedKalaCategoryID = -1;
                        gridView.setAdapter(null);
                        HideSearch();
                        MainActivity.LoadKala(MainActivity.mainActivity, true, true);
                    }
                }
            }
        }
    }

    /**
     * Wires the action-bar and search-box buttons each time the activity starts. Setting a
     * listener replaces the previous one, so repeated onStart calls do not stack handlers. Most
     * actions end in ClearVariables followed by LoadKala with fresh data and the big loading
     * dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        ImageView btnAll = (ImageView) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(new View.OnClickListener() { // home
                    public void onClick(View viewSelector) {
                        if (mainActivity != null) {
                            // ClearVariables leaves keyword alone, so keyword is emptied here,
                            // after the reset and before the load, to make home an unfiltered
                            // listing.
                            ClearVariables();
                            keyword = "";
                            LoadKala(mainActivity, true, true);
                        }
                    }
                });
        ImageView btnAll4Search = (ImageView) findViewById(R.id.btnAll4Search);
        btnAll4Search.setOnClickListener(new View.OnClickListener() { // home
                    public void onClick(View view) {
                        Tools.hideSoftKeyboard(mainActivity);
                        HideSearch();
                        // GoHome clicks btnAll, which reuses the reset-and-reload listener set
                        // just above.
                        GoHome();
                    }
                });
        ImageView addKala = (ImageView) findViewById(R.id.addKala); // add kala
        addKala.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                // Null means a new kala. For an edit, AddKala receives an existing kala and passes
                // it on as JSON.
                AddKala(null);
            }
        });

        ImageView btnShowSearch = (ImageView) findViewById(R.id.btnShowSearch); // search
        btnShowSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                DisplaySearch();
            }
        });

        ImageView btnMyFavorite =
                (ImageView) findViewById(R.id.myFavorite); // my favorite
        btnMyFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                // Goes through the drawer so that the selection, the fragment replacement and the
                // callback run as they would for a real drawer tap. 10002 and 10003 are the
                // section codes that onNavigationDrawerItemSelected handles.
                mNavigationDrawerFragment.selectItem(10002);
            }
        });
        ImageView btnMyKalas = (ImageView) findViewById(R.id.myKalas); // My kalas
        btnMyKalas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                mNavigationDrawerFragment.selectItem(10003);
            }
        });

        ImageView btnStates = (ImageView) findViewById(R.id.states); // iran states
        btnStates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                SelectState();
            }
        });

        // The search box is part of the activity layout, so it is looked up through mainActivity
        // and captured as final for the listeners below.
        final LinearLayout searchBox =
                (LinearLayout) mainActivity.findViewById(R.id.searchBox);
        ImageView btnDoSearch =
                (ImageView) searchBox.findViewById(R.id.btnDoSearch); // do search

        btnDoSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                EditText txtSearch = (EditText) searchBox.findViewById(R.id.txtSearch);
                // The term is trimmed. A blank entry only hides the keyboard and leaves the
                // current listing as it is.
                keyword = txtSearch.getText().toString().trim();

                if (!keyword.equals("")) {
                    InputMethodManager imm =
                            (InputMethodManager) mainActivity.getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mainActivity.getCurrentFocus().getWindowToken(), 0);
                    HideSearch();
                    if (mainActivity != null) {
                        // keyword survives ClearVariables, so the reload sends it as the search
                        // filter and LoadKala gives the bar the search title.
                        ClearVariables();
                        LoadKala(mainActivity, true, true);
                    }
                } else {
                    InputMethodManager imm =
                            (InputMethodManager) mainActivity.getSystemService(
                                    Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mainActivity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        ImageView btnRightArrow =
                (ImageView) getActionBar().getCustomView().findViewById(R.id.btnRightArrow); // close search
        btnRightArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                HideSearch();
            }
        });
        ImageView btnBackspace = (ImageView) searchBox.findViewById(R.id.btnBackspace);
        btnBackspace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText txtSearch = (EditText) searchBox.findViewById(R.id.txtSearch);
                txtSearch.setText("");
            }
        });

        final EditText txtSearch = (EditText) searchBox.findViewById(R.id.txtSearch);
        // The keyboard's search action repeats the btnDoSearch steps, but runs the reload even for
        // an empty term, which then loads the unfiltered list. Returning true consumes only the
        // search action; any other action returns false and keeps the default handling.
        txtSearch.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InputMethodManager imm =
                                    (InputMethodManager) mainActivity.getSystemService(
                                            Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    mainActivity.getCurrentFocus().getWindowToken(), 0);
                            keyword = txtSearch.getText().toString().trim();
                            HideSearch();
                            if (mainActivity != null) {
                                ClearVariables();
                                LoadKala(mainActivity, true, true);
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * While the search box is open, back only closes it, and the event is passed to super as
     * KEYCODE_SPACE so the default back handling does not run. Otherwise an exit confirmation is
     * shown and the real key code still goes to super at the end.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            LinearLayout searchBox =
                    (LinearLayout) mainActivity.findViewById(R.id.searchBox);
            if (searchBox.getVisibility() == View.VISIBLE) {
                MainActivity.HideSearch();
                return super.onKeyDown(KeyEvent.KEYCODE_SPACE, event);
            } else { // exit
                // The dialog is built from the activity's inflater with a custom layout. The
                // title, message and buttons get the app font one by one.
                final View dialog = mainActivity.getLayoutInflater().inflate(R.layout.exit_dialog, null);
                final TextView title = (TextView) dialog
                        .findViewById(R.id.title);
                title.setText("\u062e\u0631\u0648\u062c");
                Tools.SetFont(title);
                final TextView message = (TextView) dialog
                        .findViewById(R.id.message);
                Tools.SetFont(message);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        mainActivity);
                final AlertDialog exitDialog = builder.setView(dialog).create();
                exitDialog.setCanceledOnTouchOutside(true);
                exitDialog.show();
                final Button btnYes = (Button) dialog
                        .findViewById(R.id.btnYes);
                Tools.SetFont(btnYes);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes opens the home screen instead of finishing, so the activity stays
                        // alive. exitClicked makes the next onResume reset the list to home.
                        MainActivity.exitClicked = true;
                        exitDialog.dismiss();
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    }
                });
                final Button btnNo = (Button) dialog
                        .findViewById(R.id.btnNo);
                Tools.SetFont(btnNo);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialog.dismiss();
                    }
                });
                final View btnRightArrow = dialog
                        .findViewById(R.id.btnRightArrow);
                btnRightArrow
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitDialog.dismiss();
                            }
                        });

            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters here. setContentView must come before the drawer fragment lookup, and the
     * preferences must be open before any helper reads favorites, the agreement flag or the
     * password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // init sharedPreferences
        sharedPreferences =
                getApplicationContext()
                        .getSharedPreferences("Preferences", MODE_PRIVATE);
        // load the stored info4App, if any
        String info4AppJSON = sharedPreferences.getString("Info4App", "[]");
        // Both the empty string and the "[]" default mean nothing is stored, and the default
        // Info4App is then kept.
        if(!info4AppJSON.equals("") && !info4AppJSON.equals("[]")) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            info4App = gson.fromJson(info4AppJSON, Info4App.class);
        }
        // initialization
        kalaList = new ArrayList<Kala>(); // an empty list
        kalaAdapter = null;
        Tools.SetActionBar(getActionBar(), R.layout.action_bar);
        mNavigationDrawerFragment =
                (NavigationDrawerFragment) getFragmentManager().findFragmentById(
                        R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The exit dialog put the app behind the home screen. On return, clicking btnAll reuses
        // the home listener to clear every filter and reload.
        if (exitClicked) {
            exitClicked = false;
            ImageView btnAll = (ImageView) findViewById(R.id.btnAll);
            btnAll.performClick();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    /**
     * Every drawer tap replaces the container with a new PlaceholderFragment. Its onCreateView
     * dispatches on the static selectetPosition set here, so that field must be assigned before
     * commit. The branches differ only in which filters they touch before committing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String selectedCategoryName) {
        keyword = "";
        selectetPosition = position;
        // The drawer's name is stored only in selectedCategoryNameTemp. restoreActionBar shows
        // selectedCategoryName and selectedSubCategoryName, and this method leaves both unchanged.
        selectedCategoryNameTemp = selectedCategoryName;
        // Retry bars from the previous section are hidden so they don't flash over the new
        // fragment. rootView is null before the first fragment view exists.
        if(rootView != null) {
            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getFragmentManager();
        Fragment newFragment = PlaceholderFragment.newInstance(selectetPosition);

        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.container,newFragment);
        if (selectetPosition == 10001) { // iran state
            transaction.commit();
        } else if (selectetPosition == 10002) { // my favorites
            transaction.commit();
        } else if (selectetPosition == 10003) { // my kalas
            transaction.commit();
        } else if (selectetPosition == 10004) { // all kalas
            // All kalas clears both view flags. The category ID becomes 10004, which LoadKala
            // ignores as a filter because it is 10000 or above.
            MainActivity.myFavorites = false;
            MainActivity.myKalas = false;
            selectedKalaCategoryID = selectetPosition;
            transaction.commit();
        } else if (selectetPosition == 20001) { // help
            transaction.commit();
        } else if (selectetPosition == 20002) { // how to edit kala
            transaction.commit();
        } else if (selectetPosition == 20003) { // agreements
            transaction.commit();
        } else if (selectetPosition == 20004) { // contact us
            transaction.commit();
        } else {
            // Any other position is a category ID. It is stored now so that CopySpecial and
            // LoadKala filter by it once a subcategory or the 'all' item is picked.
            selectedKalaCategoryID = selectetPosition;
            transaction.commit();
        }
    }

    /**
     * Fills the custom action bar's two lines: line1 is normally the state title and line2 the
     * subcategory name. The favorites, my-kalas and search titles that LoadKala stores in mTitle
     * show a fixed label as line2 with an empty line1. The default title is used only when both
     * lines would be empty. For example, with no state and category A with subcategory B, line1 is
     * A and line2 is B; if A equals B, line1 is dropped.
     */
    public static void restoreActionBar(ActionBar actionBar) {
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        String line1 = selectedIranStateTitle;
        String line2 = selectedSubCategoryName;
        // line1 / line2
        if (mTitle.equals("\u0644\u06cc\u0633\u062a \u0645\u0646 (\u0646\u0634\u0627\u0646 \u0634\u062f\u0647\u200c\u0647\u0627)")) {
            line1 = "";
            line2 = "\u0644\u06cc\u0633\u062a \u0645\u0646 (\u0646\u0634\u0627\u0646 \u0634\u062f\u0647\u200c\u0647\u0627)";
        } else if (mTitle.equals("\u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc \u0645\u0646")) {
            line1 = "";
            line2 = "\u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc \u0645\u0646";
        } else if (mTitle.equals("\u062c\u0633\u062a\u062c\u0648")) {
            line1 = "";
            line2 = "\u0646\u062a\u06cc\u062c\u0647 \u062c\u0633\u062a\u062c\u0648";
        } else if (mTitle.equals("\u0686\u06cc \u0644\u0627\u0632\u0645 \u062f\u0627\u0631\u06cc\u061f") && line1.equals("") && line2.equals("")) {
            line1 = "";
            line2 = "\u0686\u06cc \u0644\u0627\u0632\u0645 \u062f\u0627\u0631\u06cc\u061f";
        }
        // With no state chosen and a subcategory set, the lines become category over subcategory,
        // which overrides the fixed labels above. A repeated name collapses to one line.
        if (selectedIranStateTitle.equals("") && !selectedSubCategoryName.equals("")) {
            line1 = selectedCategoryName;
            line2 = selectedSubCategoryName;
            if (line1.equals(line2)) {
                line1 = "";
            }
        }
        // iranStateTile
        TextView iranStateTile =
                (TextView) actionBar.getCustomView().findViewById(R.id.iranStateTile);
        iranStateTile.setText(line1);
        // line2
        TextView title =
                (TextView) actionBar.getCustomView().findViewById(R.id.title);
        title.setText(line2);
        // Two lines stack: line1 sits at the top and line2 is 19 scaled units lower, which is 38
        // px at scaledDensity 2.0. A single line gets a top margin of 3 units on both views, which
        // is 6 px at the same density.
        if (!line1.equals("") && !line2.equals("")) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) iranStateTile.getLayoutParams();
            marginParams.topMargin = 0;
            iranStateTile.setLayoutParams(marginParams);
            ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            marginParams2.topMargin = (int) (19 * dm.scaledDensity);
            title.setLayoutParams(marginParams2);
        } else {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            marginParams.topMargin = (int) (3 * dm.scaledDensity);
            title.setLayoutParams(marginParams);
            ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) iranStateTile.getLayoutParams();
            marginParams2.topMargin = (int) (3 * dm.scaledDensity);
            iranStateTile.setLayoutParams(marginParams2);
        }
        // Empty lines are set to GONE so that RefreshActioBarItemsWidth below resizes only the
        // visible ones.
        if (line1.equals("")) {
            iranStateTile.setVisibility(View.GONE);
        } else {
            iranStateTile.setVisibility(View.VISIBLE);
        }
        if (line2.equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

        // visualize items
        ImageView btnDrawer =
                (ImageView) actionBar.getCustomView().findViewById(R.id.btnDrawer);
        // The drawer icon is reset on each refresh, since DisplaySearch and HideSearch toggle the
        // button's visibility.
        Drawable drawable =
                mainActivity.getResources().getDrawable(R.drawable.ic_drawer_1);
        btnDrawer.setImageDrawable(drawable);
        // resize items and set fonts
        RefreshActioBarItemsWidth(actionBar);
    }

    /**
     * No menu items are inflated. When the drawer is closed this hook only refreshes the custom
     * action bar and returns true so the menu counts as shown; when it is open, super decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean onCreateOptionsMenu = false;
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar(getActionBar());
            onCreateOptionsMenu = true;
        } else {
            onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
        }
        return onCreateOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Key under which newInstance stores the section. onCreateView dispatches on the static
         * selectetPosition instead.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Creates the fragment with the section number in its arguments. Fragments need a public
         * no-argument constructor, so the data cannot go through a constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);

            fragment.setArguments(args);

            return fragment;
        }

        public PlaceholderFragment() {
        }

        public interface OnScrollBottomListener {
            public void onScrollBottom();
        }

        public void onStart() {
            super.onStart();
        }

        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        public void onStop() {
            super.onStop();
        }

        public void onPause() {
            super.onPause();
        }

        /**
         * Each new fragment view resets paging, copies the activity into the shared statics, reads
         * the device and package info used in requests, and then loads or shows what the selected
         * section needs. The section is picked by the static selectetPosition, not by the fragment
         * argument.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // pageNo starts at 1 here, but LoadKala with fresh data sets it to 0 and increments
            // it, so fresh loads still ask for page 1.
            pageNo = 1;
            noMoreData = false;
            scrollTop = false;
            mainActivity = getActivity();
            Tools.activity = mainActivity;
            // deviceID and currentPackageInfo must be set before any LoadKala or ShowPopup call,
            // because both put them into request URLs.
            GetDeviceInfo(mainActivity);
            // get package info
            currentPackageInfo = GetCurrentPackageInfo(mainActivity);
            rootView = inflater.inflate(R.layout.kala_list, container, false);
            gridView = (LazyGridView) rootView.findViewById(R.id.gv_kala_list);
            final PlaceholderSwipeListener swipeListener = new PlaceholderSwipeListener(this);
            gridView.setOnTouchListener
                    (
                            new View.OnTouchListener()
                            {
                                public boolean onTouch(View view, MotionEvent event)
                                {
                                    // On each move, the top retry bar is shown while the grid can
                                    // still scroll up and hidden once it is at the top; the bottom
                                    // bar is always hidden. The event is then passed to the swipe
                                    // listener, whose result decides whether the touch is
                                    // consumed.
                                    int action = event.getAction();
                                    if (action == MotionEvent.ACTION_MOVE)
                                    {
                                        if (view.canScrollVertically(-1))
                                        {
                                            // Display retry
                                            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.VISIBLE);
                                            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
                                        }
                                        else
                                        {
                                            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.GONE);
                                            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
                                        }
                                    }
                                    return swipeListener.onTouch(view, event);
                                }
                            }
                    );
            // on gridview top
            Button btnTopRetry = (Button)rootView.findViewById(R.id.btnTopRetry);
            btnTopRetry.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View viewSelector) {

                            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.GONE);
                            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
                            // Retry repeats the same action that the section used for its first
                            // load below, so a failed request can be sent again without reopening
                            // the drawer.
                            if(selectetPosition == 10001) {
                                SelectState();
                            }
                            else if(selectetPosition == 10002) {
                                ShowMyFavorite();
                            }
                            else if(selectetPosition == 10003) {
                                ShowMyKalas();
                            }
                            else if(selectetPosition == 10004) {
                                // The specials are loaded first if they are missing. LoadAllKala
                                // is used once they exist, since LoadKala reads
                                // specialKalaList.size().
                                if(specialKalaList == null)
                                    LoadSpecialKalaList(getActivity());
                                else
                                    LoadAllKala(getActivity());
                            }
                            else {
                                ShowSelectKalaCategoryPopup(getActivity(), selectetPosition, true, new SubCategorySelectListener(PlaceholderFragment.this));
                            }

                        }
                    });

            // on gridview bottom
            Button btnBottomRetry = (Button)rootView.findViewById(R.id.btnBottomRetry);
            btnBottomRetry.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View viewSelector) {

                            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.GONE);
                            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
                            // The bottom retry always reloads the all-kalas listing, loading the
                            // specials first if needed, whatever the current section is.
                            if(specialKalaList == null)
                                LoadSpecialKalaList(getActivity());
                            else
                                LoadAllKala(getActivity());
                        }
                    });

            if (selectetPosition == 10001) {// iran state
                SelectState();
            } else if (selectetPosition == 10002) { // my favorites
                ShowMyFavorite();
            } else if (selectetPosition == 10003) { // my kalas
                ShowMyKalas();
            } else if (selectetPosition == 10004) { // all kalas
                // specialKalaList is null until the specials have arrived, so the first visit to
                // all kalas starts with LoadSpecialKalaList. Later visits reset every filter here
                // and load directly.
                if (specialKalaList == null) {
                    LoadSpecialKalaList(getActivity());
                } else {
                    MainActivity.myFavorites = false;
                    MainActivity.myKalas = false;
                    selectedIranStateID = -1;
                    selectedIranStateTitle = "";
                    selectedCategoryName = "";
                    selectedSubCategoryName = "";
                    selectedCategoryNameTemp = "";
                    selectedKalaCategoryID = -1;
                    HideSearch();
                    LoadKala(getActivity(), true, true);
                }
            } else if (selectetPosition == 20001) { // help
                // version info
                String infoHeader = " - " + "\u0646\u0633\u062e\u0647: ";
                String appVersion = "";
                PackageManager manager = getActivity().getPackageManager();
                try {
                    PackageInfo info =
                            manager.getPackageInfo(getActivity().getPackageName(), 0);
                    appVersion = info.versionName;
                    appVersion = infoHeader + appVersion;
                } catch (PackageManager.NameNotFoundException e) {
                    appVersion = "";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater dialogInflater =
                        getActivity()
                                .getLayoutInflater();
                View dialog =
                        dialogInflater.inflate(R.layout.help, null);
                final TextView title = (TextView) dialog
                        .findViewById(R.id.title);
                title.setText("\u0631\u0627\u0647\u0646\u0645\u0627" + appVersion);
                Tools.SetFont(title);
                // fonts
                FontChangeCrawler fontChanger =
                        new FontChangeCrawler(
                                MainActivity.mainActivity
                                        .getAssets(),
                                "byekan.ttf");
                fontChanger.replaceFonts((ViewGroup) dialog);
                // show dialog
                final AlertDialog helpAlertDialog = builder
                        .setView(dialog).create();
                helpAlertDialog.setCanceledOnTouchOutside(true);
                helpAlertDialog.show();
                // RightArrow
                final View btnRightArrow =
                        dialog.findViewById(R.id.btnRightArrow);
                btnRightArrow
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                helpAlertDialog.dismiss();
                            }
                        });
            } else if (selectetPosition == 20002) { // how to edit kala
                // Shows the bundled HTML help page in a dialog. No list load happens for this
                // section.
                ShowHow2EitKala(mainActivity);
            } else if (selectetPosition == 20003) { // agreements
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater dialogInflater =
                        getActivity()
                                .getLayoutInflater();
                View dialog =
                        dialogInflater.inflate(
                                R.layout.agreement, null);
                final TextView title = (TextView) dialog
                        .findViewById(R.id.title);
                title.setText("\u0642\u0648\u0627\u0646\u06cc\u0646 \u0648 \u0645\u0642\u0631\u0631\u0627\u062a");
                // fonts
                FontChangeCrawler fontChanger =
                        new FontChangeCrawler(
                                MainActivity.mainActivity
                                        .getAssets(),
                                "byekan.ttf");
                fontChanger.replaceFonts((ViewGroup) dialog);
                // show dialog
                final AlertDialog agreementDialog = builder
                        .setView(dialog).create();
                agreementDialog.setCanceledOnTouchOutside(true);
                agreementDialog.show();
                // RightArrow
                final View btnRightArrow =
                        dialog.findViewById(R.id.btnRightArrow);
                btnRightArrow
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                agreementDialog.dismiss();
                            }
                        });
            } else if (selectetPosition == 20004) { // contact us
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater dialogInflater =
                        getActivity()
                                .getLayoutInflater();
                View dialog =
                        dialogInflater.inflate(
                                R.layout.contact_us, null);
                final TextView title = (TextView) dialog
                        .findViewById(R.id.title);
                title.setText("\u062a\u0645\u0627\u0633 \u0628\u0627 \u0645\u0627");
                // fonts
                FontChangeCrawler fontChanger =
                        new FontChangeCrawler(
                                MainActivity.mainActivity
                                        .getAssets(),
                                "byekan.ttf");
                fontChanger.replaceFonts((ViewGroup) dialog);
                // show dialog
                final AlertDialog contactUsDialog = builder
                        .setView(dialog).create();
                contactUsDialog.setCanceledOnTouchOutside(true);
                contactUsDialog.show();
                // RightArrow
                final View btnRightArrow =
                        dialog.findViewById(R.id.btnRightArrow);
                btnRightArrow
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                contactUsDialog.dismiss();
                            }
                        });
            } else {
                // A category position opens the subcategory chooser with its 'all' item. No list
                // loads until a choice reaches SubCategorySelectListener.
                ShowSelectKalaCategoryPopup(
                        getActivity(),
                        selectetPosition,
                        true,
                        new SubCategorySelectListener(this)
                );
            }

            // The custom font is applied to the whole inflated list layout before it is returned,
            // which covers the header, footer and retry bars.
            FontChangeCrawler fontChanger =
                    new FontChangeCrawler(
                            MainActivity.mainActivity
                                    .getAssets(),
                            "byekan.ttf");
            fontChanger.replaceFonts((ViewGroup) rootView);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        // Handle screen rotation
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            rotating = true; // prevent close detail
            // re-draw detail in new rotation state
            if (kala2Show != null && displayingKaladetail) {
                ShowPopup(getActivity(), kala2Show);
            }
            // refresh actionbar items width/font
            RefreshActioBarItemsWidth(mainActivity.getActionBar());
        }
    }

    /**
     * Builds a selector list and shows it as a grid in a dialog: first an optional highlighted
     * 'all' item with ItemID 0, then one gray item per state from IranState.Load4Menu. A tap reads
     * the Selector stored in the tapped view's tag, hands it to the listener and then closes the
     * dialog.
     */
    static void ShowSelectStatePopup(Activity activity, boolean showAll, final OnSelectorItemSelectListener onSelectorItemSelect) {
        List<Selector> selectorList = new ArrayList<Selector>(); // an empty
        Selector selector = new Selector();
        if (showAll) {
            selector.ItemID = 0;
            selector.Title = "\u0647\u0645\u0647 \u0627\u0633\u062a\u0627\u0646\u200c\u0647\u0627";
            selector.TextColor = "#FFFFFF";
            selector.BackGroundColor = "#149FC6";
            selectorList.add(selector);
        }
        // This local list shadows the static iranStateList, which stays untouched.
        List<IranState> iranStateList = IranState.Load4Menu();
        for (IranState iranState : iranStateList) {
            selector = new Selector();
            selector.BackGroundColor = "#D0D0D0";
            selector.TextColor = "#000000";
            selector.ItemID = iranState.ID;
            selector.Title = iranState.Name;
            selectorList.add(selector);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View selectIranStateView =
                activity.getLayoutInflater().inflate(R.layout.selector_list, null);
        final TextView title = (TextView) selectIranStateView.findViewById(R.id.title);
        title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u0633\u062a\u0627\u0646");
        Tools.SetFont(title);
        final AlertDialog iranStateAlertDialog = builder.setView(selectIranStateView).create();
        iranStateAlertDialog.setCanceledOnTouchOutside(true);
        iranStateAlertDialog.show();
        selectIranStateView.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iranStateAlertDialog.dismiss();
            }
        });

        GridView gvSelectorList = (GridView) selectIranStateView.findViewById(R.id.gv_selector_list);

        // The listener reads the Selector from the view tag, so SelectorAdapter must tag each item
        // view with its Selector.
        View.OnClickListener btnSelectorOnClickListener = new View.OnClickListener() {

            public void onClick(View viewSelector) {
                Selector selector = (Selector) viewSelector.getTag();
                onSelectorItemSelect.select(selector);
                iranStateAlertDialog.dismiss();
            }
        };

        final SelectorAdapter selectorAdapter = new SelectorAdapter(selectorList, activity, btnSelectorOnClickListener);
        gvSelectorList.setAdapter(selectorAdapter);
    }

    /**
     * Same pattern as the state popup, listing the cities of iranStateID. The 'all' item has
     * ItemID 0, and the title here does not get the app font.
     */
    static void ShowSelectCityPopup(Activity activity, boolean showAll, int iranStateID, final OnSelectorItemSelectListener onSelectorItemSelect) {
        List<Selector> selectorList = new ArrayList<Selector>(); // an empty
        Selector selector = new Selector();
        if (showAll) {
            selector.ItemID = 0;
            selector.Title = "\u0647\u0645\u0647 \u0634\u0647\u0631\u0647\u0627";
            selector.TextColor = "#FFFFFF";
            selector.BackGroundColor = "#149FC6";
            selectorList.add(selector);
        }
        List<City> cityList = City.LoadCities4IranState(activity, iranStateID);
        for (City city : cityList) {
            selector = new Selector();
            selector.BackGroundColor = "#D0D0D0";
            selector.TextColor = "#000000";
            selector.ItemID = city.ID;
            selector.Title = city.Name;
            selectorList.add(selector);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialog =
                activity.getLayoutInflater().inflate(R.layout.selector_list, null);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0647\u0631");
        final AlertDialog selectCityDialog = builder.setView(dialog).create();
        selectCityDialog.setCanceledOnTouchOutside(true);
        selectCityDialog.show();
        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCityDialog.dismiss();
            }
        });

        GridView gvSelectorList = (GridView) dialog.findViewById(R.id.gv_selector_list);

        View.OnClickListener btnSelectorOnClickListener = new View.OnClickListener() {

            public void onClick(View viewSelector) {
                Selector selector = (Selector) viewSelector.getTag();
                onSelectorItemSelect.select(selector);
                selectCityDialog.dismiss();
            }
        };

        final SelectorAdapter selectorAdapter = new SelectorAdapter(selectorList, activity, btnSelectorOnClickListener);
        gvSelectorList.setAdapter(selectorAdapter);
    }

    /**
     * Same pattern again for Mahdodeh entries. Each item is titled with its Address and the 'all'
     * item uses ItemID 0.
     */
    static void ShowSelectMahdodehPopup(Activity activity, boolean showAll, final OnSelectorItemSelectListener onSelectorItemSelect) {
        List<Selector> selectorList = new ArrayList<Selector>(); // an empty
        Selector selector = new Selector();
        if (showAll) {
            selector.ItemID = 0;
            selector.Title = "\u0647\u0645\u0647 \u0645\u062d\u062f\u0648\u062f\u0647\u200c\u0647\u0627";
            selector.TextColor = "#FFFFFF";
            selector.BackGroundColor = "#149FC6";
            selectorList.add(selector);
        }
        List<Mahdodeh> mahdodehList = Mahdodeh.Load(activity);
        for (Mahdodeh mahdodeh : mahdodehList) {
            selector = new Selector();
            selector.BackGroundColor = "#D0D0D0";
            selector.TextColor = "#000000";
            selector.ItemID = mahdodeh.ID;
            selector.Title = mahdodeh.Address;
            selectorList.add(selector);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialog =
                activity.getLayoutInflater().inflate(R.layout.selector_list, null);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u062d\u062f\u0648\u062f\u0647");
        final AlertDialog selectMahdodehDialog = builder.setView(dialog).create();
        selectMahdodehDialog.setCanceledOnTouchOutside(true);
        selectMahdodehDialog.show();
        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMahdodehDialog.dismiss();
            }
        });
        GridView gvSelectorList = (GridView) dialog.findViewById(R.id.gv_selector_list);

        View.OnClickListener btnSelectorOnClickListener = new View.OnClickListener() {

            public void onClick(View viewSelector) {
                Selector selector = (Selector) viewSelector.getTag();
                onSelectorItemSelect.select(selector);
                selectMahdodehDialog.dismiss();
            }
        };

        final SelectorAdapter selectorAdapter = new SelectorAdapter(selectorList, activity, btnSelectorOnClickListener);
        gvSelectorList.setAdapter(selectorAdapter);
    }

    /**
     * Lists the subcategories of the category given by selectetPosition. The 'all' item carries
     * the category's own ID rather than 0, so picking it selects the whole category. Unlike the
     * other selector popups, this one dismisses the dialog before calling the listener.
     */
    static public void ShowSelectKalaCategoryPopup(final Activity activity, int selectetPosition, boolean showAll, final OnSelectorItemSelectListener onSelectorItemSelect) {
        // kalaCategory.Title is read only when showAll is true, for the 'all' label.
        KalaCategory kalaCategory = KalaCategory.Load(activity, selectetPosition);
        List<Selector> selectorList = new ArrayList<Selector>(); // an empty
        Selector selector = new Selector();
        if (showAll) {
            selector.ItemID = selectetPosition;
            selector.Title = "\u0647\u0645\u0647 \u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc " + kalaCategory.Title;
            selector.TextColor = "#FFFFFF";
            selector.BackGroundColor = "#149FC6";
            selectorList.add(selector);
        }
        List<KalaCategory> kalaCategoryList = KalaCategory.LoadSubCategory(activity, selectetPosition);
        for (KalaCategory subKalaCategory : kalaCategoryList) {
            selector = new Selector();
            selector.BackGroundColor = "#D0D0D0";
            selector.TextColor = "#000000";
            selector.ItemID = subKalaCategory.ID;
            selector.Title = subKalaCategory.Title;
            selectorList.add(selector);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialog = activity.getLayoutInflater().inflate(R.layout.selector_list, null);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0648\u0636\u0648\u0639 \u0622\u06af\u0647\u06cc");
        Tools.SetFont(title);
        final AlertDialog selectKalaCategoryDialog = builder.setView(dialog).create();
        selectKalaCategoryDialog.setCanceledOnTouchOutside(true);
        selectKalaCategoryDialog.show();
        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKalaCategoryDialog.dismiss();
            }
        });

        GridView gvKalaCategoryList = (GridView) dialog.findViewById(R.id.gv_selector_list);

        View.OnClickListener btnSelectorOnClickListener = new View.OnClickListener() {

            public void onClick(View viewSelector) {
                if (selectKalaCategoryDialog != null && selectKalaCategoryDialog.isShowing()) {
                    selectKalaCategoryDialog.dismiss();
                }
                Selector selector = (Selector) viewSelector.getTag();
                onSelectorItemSelect.select(selector);
            }
        };
        final SelectorAdapter selectorAdapter = new SelectorAdapter(selectorList, activity, btnSelectorOnClickListener);
        gvKalaCategoryList.setAdapter(selectorAdapter);
    }

    /**
     * Changes only the category and the view flags. The state filter and keyword stay, so the new
     * category combines with them, and the load uses fresh data and the big loading dialog.
     */
    public static void SelectKalaCategory(Activity activity, int kalaCategoryID) {
        selectedKalaCategoryID = kalaCategoryID;
        myFavorites = false;
        myKalas = false;
        LoadKala(activity, true, true);
    }

    /**
     * ACTION_CALL places the call directly and needs the CALL_PHONE permission. The detail popup's
     * call button uses ACTION_DIAL instead.
     */
    static void DisplayCall(final Activity mainActivity, final Kala kala) {
        final View dialog =
                mainActivity.getLayoutInflater().inflate(R.layout.call_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        final AlertDialog displayCallDialog = builder.setView(dialog).create();
        displayCallDialog.setCanceledOnTouchOutside(true);
        displayCallDialog.show();
        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + kala.Mobile));
                mainActivity.startActivity(intent);
                displayCallDialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCallDialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCallDialog.dismiss();
            }
        });
    }

    /**
     * Swaps the action bar into search mode: it hides the add, home, title and drawer controls and
     * shows the search home button, the close arrow and the search box, with focus in the text
     * field.
     */
    static void DisplaySearch() {
        // hide addKala / btnAll / title / btnDrawer
        ((ImageView) mainActivity.findViewById(R.id.addKala)).setVisibility(
                View.GONE);
        ((ImageView) mainActivity.findViewById(R.id.btnAll)).setVisibility(
                View.GONE);
        ((TextView) mainActivity.getActionBar().getCustomView().findViewById(R.id.title)).setVisibility(
                View.GONE);
        ((ImageView) mainActivity.findViewById(R.id.btnDrawer))
                .setVisibility(View.GONE);
        // display btnAll4Search
        ((ImageView) mainActivity.findViewById(R.id.btnAll4Search))
                .setVisibility(View.VISIBLE);
        // display btnRightArrow
        ((ImageView) mainActivity.findViewById(R.id.btnRightArrow))
                .setVisibility(View.VISIBLE);
        // display searchBox
        LinearLayout searchBox =
                (LinearLayout) mainActivity.findViewById(R.id.searchBox);
        searchBox.setVisibility(View.VISIBLE);
        // Clicks on the box itself do nothing; only its child buttons and the text field react.
        searchBox.setOnClickListener(null);
        // focus
        EditText txtSearch = (EditText) searchBox
                .findViewById(R.id.txtSearch);
        txtSearch.requestFocus();
        // Refresh ActioBar
        RefreshActioBarItemsWidth(null);
    }

    /**
     * Reverses DisplaySearch and also clears the text, so reopening starts empty. The state line
     * is made visible even when it is empty; restoreActionBar sets it to GONE again on its next
     * run.
     */
    static void HideSearch() {
        // display addKala / btnAll / title
        ((ImageView) mainActivity.findViewById(R.id.addKala)).setVisibility(
                View.VISIBLE);
        ((ImageView) mainActivity.findViewById(R.id.btnAll)).setVisibility(
                View.VISIBLE);
        ((TextView) mainActivity.getActionBar().getCustomView().findViewById(R.id.title))
                .setVisibility(View.VISIBLE);
        ((TextView) mainActivity.getActionBar().getCustomView().findViewById(R.id.title))
                .setVisibility(View.VISIBLE);
        ((TextView) mainActivity.findViewById(R.id.iranStateTile))
                .setVisibility(View.VISIBLE);
        ((ImageView) mainActivity.findViewById(R.id.btnDrawer))
                .setVisibility(View.VISIBLE);
        ((ImageView) mainActivity.findViewById(R.id.btnAll4Search))
                .setVisibility(View.GONE);
        // hide btnRightArrow
        ((ImageView) mainActivity.findViewById(R.id.btnRightArrow))
                .setVisibility(View.GONE);
        LinearLayout searchBox =
                (LinearLayout) mainActivity.findViewById(R.id.searchBox);
        searchBox.setVisibility(View.GONE);
        EditText txtSearch =
                (EditText) searchBox.findViewById(R.id.txtSearch);
        txtSearch.setText("");
        // Refresh ActioBar
        RefreshActioBarItemsWidth(null);
    }

    /**
     * Simulates a tap on btnAll so that all home resets go through one listener.
     */
    public static void GoHome() {
        ImageView btnAll = (ImageView) mainActivity.findViewById(R.id.btnAll);
        btnAll.performClick();
    }

    /**
     * Builds and shows the full-screen detail window for a kala. It wires the contact, share,
     * favorite and owner buttons, fills the text fields, sets up the image pagers, starts the
     * seller-list, specials and visit requests, and splits the layout by orientation. It returns
     * the inflated view, or null for a null kala after clearing rotating.
     */
    public static View ShowPopup(Activity context, final Kala kala) {
        LayoutInflater layoutInflater = null;
        View popupView = null;
        if (kala != null) {
            // Set before any other step so a rotation during setup still redraws this kala.
            displayingKaladetail = true;
            LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.kalaDetail);
            layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            popupView = layoutInflater.inflate(R.layout.kala_detail, viewGroup);
            final View layout = popupView;
            // ---------------------- RightArrow
            popupView.findViewById(R.id.btnRightArrow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayingKaladetail = false;
                    popup.dismiss();
                }
            });
            // ---------------------- complain
            final ImageView btnComplain = (ImageView)popupView.findViewById(R.id.btnComplain);
            btnComplain.setOnClickListener(new ComplainClickListener(kala));
            // ________________________ btnShare
            popupView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newLine = System.getProperty("line.separator");
                    String title = kala.Title;
                    String price = kala.PriceTitle;
                    // A price of -1 means there is no numeric price, so the currency label is
                    // added only to real prices.
                    if(kala.Price != -1) {
                        price += " \u062a\u0648\u0645\u0627\u0646";
                    }
                    // replace characters unsuitable for a subject with "-"
                    String goodTitle = "";
                    // Each title character found in this set becomes '-', so "Car, new!" becomes
                    // "Car--new-". The loop bound uses kala.Title, which is the same string as
                    // title.
                    String bacdCharList = " `~!@#$%^&*()_=+|\\/?<>,.";
                    String checkChar;
                    for(int index = 0; index < kala.Title.length(); index++) {
                        checkChar = title.substring(index, index + 1);
                        if(bacdCharList.indexOf(checkChar) >= 0) {
                            goodTitle += "-";
                        }
                        else
                            goodTitle += checkChar;
                    }
                    final String subject = goodTitle + newLine;
                    String textBody = "";
                    textBody += "\u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u062f\u0631 \u0633\u0627\u06cc\u062a '\u0686\u06cc\u200c\u0644\u0627\u0632\u0645\u200c\u062f\u0627\u0631\u06cc' \u0628\u0647 \u0646\u0638\u0631\u0645 \u062c\u0627\u0644\u0628 \u0627\u0633\u062a:"; textBody += newLine;
                    textBody += title; textBody += newLine;
                    textBody += "\u0642\u06cc\u0645\u062a: " + price; textBody += newLine;
                    // The body holds a fixed intro line, the title, the price and a link built
                    // from the kala ID and category. The chooser lets the user pick any app that
                    // accepts plain text.
                    textBody += "http://mobile.classifieds.example/Kala/0/" + kala.ID + "/" + kala.Category + "/\u06a9\u0627\u0644\u0627\u06cc-\u062f\u0633\u062a-\u062f\u0648\u0645"; textBody += newLine;
                    textBody += newLine;
                    textBody += "http://www.classifieds.example";
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, textBody);
                    sendIntent.setType("text/plain");
                    mainActivity.startActivity(Intent.createChooser(sendIntent, "\u0628\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0628\u06af\u0630\u0627\u0631\u06cc\u062f"));
                }
            });
            // ________________________ btnCall
            ImageView btnCall = (ImageView)popupView.findViewById(R.id.btnCall);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL fills in the dialer without placing the call, so no call
                    // permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    String strMobile = "tel:" + kala.Mobile;
                    intent.setData(Uri.parse(strMobile));
                    mainActivity.startActivity(intent);
                }
            });
            // ___________________________ btnSMS
            ImageView btnSMS = (ImageView)popupView.findViewById(R.id.btnSMS);
            btnSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // smsto: opens a messaging app addressed to the seller's mobile number with a
                    // prefilled body.
                    Uri smsUri = Uri.parse("smsto:" + kala.Mobile);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", "www.classifieds.example");
                    mainActivity.startActivity(intent);
                }
            });
            // ___________________________ btnEmail
            ImageView btnEmail = (ImageView)popupView.findViewById(R.id.btnEmail);
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The message/rfc822 type steers the chooser toward email apps. The body is
                    // HTML converted into a styled link.
                    ShareCompat.IntentBuilder
                            .from(mainActivity)
                            .setType("message/rfc822")
                            .addEmailTo(kala.Email)
                            .setSubject("\u0628\u0647 \u0622\u06af\u0647\u06cc \u0634\u0645\u0627 \u062f\u0631 \u0633\u0627\u06cc\u062a \u0686\u06cc\u200c\u0644\u0627\u0632\u0645\u200c\u062f\u0627\u0631\u06cc \u0639\u0644\u0627\u0642\u0647\u200c\u0645\u0646\u062f\u0645")
                            .setText(Html.fromHtml("<a href='http://www.classifieds.example'>\u0633\u0627\u06cc\u062a \u0686\u06cc\u200c\u0644\u0627\u0632\u0645\u200c\u062f\u0627\u0631\u06cc\u061f" + "<br />" + "http://www.classifieds.example" + "</a>"))
                            .setChooserTitle("\u0627\u0631\u0633\u0627\u0644 \u0627\u06cc\u0645\u06cc\u0644")
                            .startChooser();
                }
            });
            // ___________________________ btnOpenContactList
            final ImageView btnOpenContactList = (ImageView)popupView.findViewById(R.id.btnOpenContactList);
            btnOpenContactList.setOnClickListener(new OpenContactListClickListener(layout));
            // ___________________________ btnCancel
            ImageView btnCancel = (ImageView)popupView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new CloseContactListClickListener(layout));
            // --------------------------------- btnNotFavorite
            final ImageView btnNotFavorite = (ImageView)popupView.findViewById(R.id.btnNotFavorite);
            // The two favorite buttons mirror each other: each updates the stored ID list, swaps
            // which button is visible and confirms with a short toast.
            btnNotFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // add to favorite list
                    AddRemoveFavorits(kala, true);
                    // toggle button
                    layout.findViewById(R.id.btnNotFavorite).setVisibility(View.GONE);
                    layout.findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
                    // success toast
                    String message = "\u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u0628\u0647 \u0644\u06cc\u0633\u062a \u0639\u0644\u0627\u0642\u0647\u200c\u0645\u0646\u062f\u06cc\u200c\u0647\u0627\u06cc \u0634\u0645\u0627 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f";
                    final Toast toast = Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // --------------------------------- btnFavorite
            final ImageView btnFavorite = (ImageView)popupView.findViewById(R.id.btnFavorite);
            btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove from favorite list
                    AddRemoveFavorits(kala, false);
                    // toggle button
                    layout.findViewById(R.id.btnFavorite).setVisibility(View.GONE);
                    layout.findViewById(R.id.btnNotFavorite).setVisibility(View.VISIBLE);
                    // success toast
                    String message = "\u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u0627\u0632 \u0644\u06cc\u0633\u062a \u0639\u0644\u0627\u0642\u0647\u200c\u0645\u0646\u062f\u06cc\u200c\u0647\u0627\u06cc \u0634\u0645\u0627 \u062d\u0630\u0641 \u0634\u062f";
                    final Toast toast = Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // --------------------------------- btnHow2Special
            Button btnHow2Special = (Button)popupView.findViewById(R.id.btnHow2Special);
            btnHow2Special.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent how2SpecialHelp = new Intent(mainActivity, How2SpecialHelp.class);
                    mainActivity.startActivity(how2SpecialHelp);
                }
            });
            // anti click through
            FrameLayout kalaList_layout = (FrameLayout) context.findViewById(R.id.kalaListFrame);
            Drawable semiTransparent =
                    context.getResources().getDrawable(R.drawable.semi_transparent);
            kalaList_layout.setForeground(semiTransparent);
            // close last one
            if (popup != null) {
                popup.dismiss();
            }
            // creating the popup window
            popup = new PopupWindow(context);
            popup.setContentView(popupView);
            popup.setOutsideTouchable(false);
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    FrameLayout kalaList_layout = (FrameLayout) context.findViewById(R.id.kalaListFrame);
                    kalaList_layout.setForeground(null);
                    // During a rotation ShowPopup itself dismisses the old window, so the flag has
                    // to stay true for the redraw.
                    if (!rotating) {
                        displayingKaladetail = false;
                    }
                }
            });
            // calculate padding
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The window is one dp unit narrower than the screen and three units shorter, and is
            // offset by half a unit horizontally and three units vertically. For example, at
            // 1080x1920 with scaledDensity 3: dp is 30, the size is 1050x1830 and the offset is
            // (15, 90).
            int dp = (int) (10 * dm.scaledDensity);
            int dpHalf = (int) (dp * .5);
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            popup.setAnimationStyle(R.style.PopupWindowAnimation);
            popup.setWidth(width - dp);
            popup.setHeight(height - dp * 3);
            popup.showAtLocation(popupView, Gravity.NO_GRAVITY, dpHalf, dpHalf * 6);
            // kalaTitle
            TextView textView = (TextView) popupView.findViewById(R.id.kalaTitle);
            textView.setText(kala.Title);
            // kalaPrice
            String price;
            // A price of -1 shows a fixed label in place of a price. Any other price shows its
            // title with the currency label.
            if (kala.Price == -1) {
                price = "\u062a\u0648\u0627\u0641\u0642\u06cc";
            } else {
                price = kala.PriceTitle + " \u062a\u0648\u0645\u0627\u0646";
            }
            textView = (TextView) popupView.findViewById(R.id.kalaPrice);
            textView.setText(price);
            // kalaDescription
            if(!kala.Description.trim().equals("")) {
                textView = (TextView) popupView.findViewById(R.id.kalaDescription);
                textView.setText(kala.Description);
            }
            else {
                textView = (TextView) popupView.findViewById(R.id.kalaDescription);
                textView.setVisibility(View.GONE);
            }
            // UpdateDateTime
            textView = (TextView) popupView.findViewById(R.id.kalaUpdateDateTime);
            textView.setText(kala.UpdateDateTime);
            // InsertDateTime
            textView = (TextView) popupView.findViewById(R.id.KalaInsertDateTime);
            textView.setText("\u062b\u0628\u062a: " + kala.FarsiInsertDateTime);
            // kalaName
            textView = (TextView) popupView.findViewById(R.id.kalaName);
            textView.setText(kala.Name);
            // kalaAddress
            textView = (TextView) popupView.findViewById(R.id.kalaAddress);
            textView.setText(kala.Address);
            // kalaTelephone
            textView = (TextView) popupView.findViewById(R.id.kalaTelephone);
            textView.setText(kala.Telephone);
            // mobile
            textView = (TextView) popupView.findViewById(R.id.mobile);
            textView.setText(kala.Mobile);
            // stateCityMahdodeh
            String kalaStateCityMahdodeh = kala.StateTitle + "/" + kala.CityTitle;
            kalaStateCityMahdodeh = kalaStateCityMahdodeh.replace("\u062a\u0647\u0631\u0627\u0646/\u062a\u0647\u0631\u0627\u0646", "\u062a\u0647\u0631\u0627\u0646");
            kalaStateCityMahdodeh += "/" + kala.MahdodehTitle;
            kalaStateCityMahdodeh = kalaStateCityMahdodeh.replace("//", "/");
            kalaStateCityMahdodeh = kalaStateCityMahdodeh.replace("/\u0633\u0627\u06cc\u0631", "");
            if (kalaStateCityMahdodeh.charAt(kalaStateCityMahdodeh.length() - 1) == '/') {
                kalaStateCityMahdodeh = kalaStateCityMahdodeh.substring(0, kalaStateCityMahdodeh.length() - 1);
            }
            textView = (TextView) popupView.findViewById(R.id.stateCityMahdodeh);
            textView.setText(kalaStateCityMahdodeh);

            final ImageView smallCircle00 = (ImageView)popupView.findViewById(R.id.smallCircle00);
            final ImageView smallCircle01 = (ImageView)popupView.findViewById(R.id.smallCircle01);
            final ImageView smallCircle02 = (ImageView)popupView.findViewById(R.id.smallCircle02);

            final ImageView smallCircle10 = (ImageView)popupView.findViewById(R.id.smallCircle10);
            final ImageView smallCircle11 = (ImageView)popupView.findViewById(R.id.smallCircle11);
            final ImageView smallCircle12 = (ImageView)popupView.findViewById(R.id.smallCircle12);

            // portrait / landscape image pagers
            if(!"".equals(kala.ImageList[0])) {
                tabPagerAdapter = new TabPagerAdapter(context, kala.ImageList, false);
                viewPager = (ViewPager) popupView.findViewById(R.id.viewPager);
                viewPager.setOffscreenPageLimit(0);
                viewPager.setAdapter(tabPagerAdapter);
                viewPager.setCurrentItem(0);
                viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        smallCircle00.setBackgroundResource(R.layout.oval_gray1);
                        smallCircle01.setBackgroundResource(R.layout.oval_gray1);
                        smallCircle02.setBackgroundResource(R.layout.oval_gray1);
                        if(position == 0) {
                            smallCircle00.setBackgroundResource(R.layout.oval_cyan1);
                        }
                        else if(position == 1) {
                            smallCircle01.setBackgroundResource(R.layout.oval_cyan1);
                        }
                        else if(position == 2) {
                            smallCircle02.setBackgroundResource(R.layout.oval_cyan1);
                        }
                    }
                });
                float sD = dm.scaledDensity;
                viewPager.setClipToPadding(false);
                viewPager.setPageMargin((int) (5 * sD));
                viewPager.setHorizontalFadingEdgeEnabled(true);
                viewPager.setFadingEdgeLength((int) (15 * sD));


                tabPagerAdapterLandscape = new TabPagerAdapter(context, kala.ImageList, true);
                viewPagerLandscape = (ViewPager) popupView.findViewById(R.id.viewPagerLandscape);
                viewPagerLandscape.setOffscreenPageLimit(0);
                viewPagerLandscape.setAdapter(tabPagerAdapterLandscape);
                viewPagerLandscape.setCurrentItem(0);
                viewPagerLandscape.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        smallCircle10.setBackgroundResource(R.layout.oval_gray1);
                        smallCircle11.setBackgroundResource(R.layout.oval_gray1);
                        smallCircle12.setBackgroundResource(R.layout.oval_gray1);
                        if(position == 0) {
                            smallCircle10.setBackgroundResource(R.layout.oval_cyan1);
                        }
                        else if(position == 1) {
                            smallCircle11.setBackgroundResource(R.layout.oval_cyan1);
                        }
                        else if(position == 2) {
                            smallCircle12.setBackgroundResource(R.layout.oval_cyan1);
                        }
                    }
                });
                viewPagerLandscape.setClipToPadding(false);
                viewPagerLandscape.setPageMargin((int) (5 * sD));
                viewPagerLandscape.setHorizontalFadingEdgeEnabled(true);
                viewPagerLandscape.setFadingEdgeLength((int) (15 * sD));
                // Both wrappers are square and 10 px narrower than the popup; a 1050 px popup
                // gives 1040x1040.
                int popupWidth = popup.getWidth() - 10;
                int popupHeight = popupWidth;
                LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(popupWidth, popupHeight);
                LinearLayout viewPagerWrapper = (LinearLayout) popupView.findViewById(R.id.viewPagerWrapper);
                viewPagerWrapper.setLayoutParams(linearLayoutLayoutParams);
                // landscape
                RelativeLayout.LayoutParams linearLayoutLayoutParamsLandscape = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
                LinearLayout viewPagerWrapperLandscape = (LinearLayout) popupView.findViewById(R.id.viewPagerWrapperLandscape);
                viewPagerWrapperLandscape.setLayoutParams(linearLayoutLayoutParamsLandscape);

                // The dots appear only when there is a second image, and the third dot only when
                // there is a third.
                if(!"".equals(kala.ImageList[1])) {
                    ((LinearLayout) popupView.findViewById(R.id.smallCircleWrapper)).setVisibility(View.VISIBLE);
                    ((LinearLayout) popupView.findViewById(R.id.smallCircleWrapperLandscape)).setVisibility(View.VISIBLE);
                    if(!"".equals(kala.ImageList[2])) {
                        smallCircle02.setVisibility(View.VISIBLE);
                        smallCircle12.setVisibility(View.VISIBLE);
                    }
                }
            }
            // favorite
            if(IsInFavorite(kala)) {
                popupView.findViewById(R.id.btnFavorite).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.btnNotFavorite).setVisibility(View.GONE);
            }
            else {
                popupView.findViewById(R.id.btnFavorite).setVisibility(View.GONE);
                popupView.findViewById(R.id.btnNotFavorite).setVisibility(View.VISIBLE);
            }
            // Edit My Kala
            if (myKalas) {
                final String devicePassword =
                        sharedPreferences.getString("DevicePassword", "");
                btnComplain.setVisibility(View.GONE);
                btnNotFavorite.setVisibility(View.GONE);
                btnFavorite.setVisibility(View.GONE);
                btnHow2Special.setVisibility(View.GONE);
                HideOtherKalaArea(popupView);
                HideSpecialKalaArea(popupView);
                ((LinearLayout)popupView.findViewById(R.id.horizontalLine1)).setVisibility(View.GONE);
                btnOpenContactList.setVisibility(View.GONE);
                // The owner buttons appear only once a DevicePassword is stored. The password goes
                // along with each status command.
                if (!devicePassword.equals("")) {
                    final Button btnSold =
                            (Button) popupView.findViewById(R.id.btnSold);
                    final Button btnReActivate =
                            (Button) popupView.findViewById(R.id.btnReActivate);
                    final Button btnCanceled =
                            (Button) popupView.findViewById(R.id.btnCanceled);
                    final Button btnEdit =
                            (Button) popupView.findViewById(R.id.btnEdit);
                    final Button btnMyKalaExit =
                            (Button) popupView.findViewById(R.id.btnMyKalaExit);
                    final LinearLayout editButtonArea =
                            (LinearLayout) popupView
                                    .findViewById(R.id.editButtonArea);
                    editButtonArea.setVisibility(View.VISIBLE);
                    // Shows the current status and sets which of Sold, Canceled and ReActivate
                    // apply before any of them is clicked.
                    UpdateKalaStatusDisplay(kala, popupView);
                    btnSold.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each status button calls SendKalaCommand with its command name,
                            // confirmation message and target status. SendKalaCommand asks for
                            // confirmation before anything is sent.
                            SendKalaCommand(
                                            layout,
                                            kala,
                                            devicePassword, "Sold",
                                            "\u0627\u0639\u0644\u0627\u0645 \u0641\u0631\u0648\u0634 \u06a9\u0627\u0644\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f",
                                            Kala.KalaStatusList.Sold
                                    );
                            }
                    });
                    btnCanceled.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SendKalaCommand(
                                    layout,
                                            kala,
                                            devicePassword, "UserCanceled",
                                            "\u0627\u0646\u0635\u0631\u0627\u0641 \u0634\u0645\u0627 \u0627\u0632 \u0646\u0645\u0627\u06cc\u0634 \u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u062b\u0628\u062a \u0634\u062f",
                                            Kala.KalaStatusList.UserCanceled
                                    );
                            }
                    });
                    btnReActivate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SendKalaCommand(
                                    layout,
                                            kala,
                                            devicePassword, "ReActivate",
                                            "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0646\u0645\u0627\u06cc\u0634 \u0648 \u0641\u0639\u0627\u0644 \u0634\u062f\u0646 \u0627\u06cc\u0646 \u0622\u06af\u0647\u06cc \u062b\u0628\u062a \u0634\u062f",
                                            Kala.KalaStatusList.Progress
                                    );
                            }
                    });
                    btnEdit.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Edit reopens the add/edit screen with this kala. Its result
                                    // comes back through onActivityResult, which redraws this
                                    // popup.
                                    AddKala(kala);
                                }
                            });
                    btnMyKalaExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayingKaladetail = false;
                            popup.dismiss();
                        }
                    });
                }
            } else {
                // Other viewers get the seller's other ads and related specials. Each request
                // fills its part of this popup view asynchronously.
                LoadUserKala(mainActivity, kala, popupView);
                LoadSpecial(mainActivity, kala, popupView);
            }
            // --------------------- visit
            AsyncHttpClient client = new AsyncHttpClient();
            String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=KalaVisit&qsDeviceID=" + deviceID + "&qsAppVersion=" + currentPackageInfo.versionCode + "&qsKalaID=" + kala.ID;
            client.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        }
                    });
            // --------------------- arrange image pagers for the current orientation
            rotating = false;
            if(!"".equals(kala.ImageList[0])) {
                int popupWidth = popup.getWidth(); int popupHeight = popup.getHeight();
                LinearLayout viewPagerWrapper = (LinearLayout) popupView.findViewById(R.id.viewPagerWrapper);
                LinearLayout viewPagerWrapperLandscape = (LinearLayout) popupView.findViewById(R.id.viewPagerWrapperLandscape);
                viewPagerWrapperLandscape.setVisibility(View.VISIBLE);
                // A window wider than it is tall switches to the side-by-side layout: pictures
                // take 2/5 of the width and details 3/5. An 1800 px window gives 720 px and 1080
                // px, and the portrait pager and its dots are hidden.
                if(popupWidth > popupHeight) {
                    viewPagerWrapperLandscape.getLayoutParams().width = popupWidth * 2 / 5;
                    viewPagerWrapperLandscape.requestLayout();
                    viewPagerWrapperLandscape.setVisibility(View.VISIBLE);

                    viewPagerWrapper.setVisibility(View.GONE);

                    ScrollView scrollView = (ScrollView) popupView.findViewById(R.id.kalaDetail);
                    scrollView.getLayoutParams().width = popupWidth * 3 / 5;
                    scrollView.requestLayout();

                    ((LinearLayout) popupView.findViewById(R.id.smallCircleWrapper)).setVisibility(View.GONE);
                }
                else {
                    viewPagerWrapperLandscape.setVisibility(View.GONE);
                    viewPagerWrapper.setVisibility(View.VISIBLE);
                    if(!"".equals(kala.ImageList[1])) {
                        ((LinearLayout) popupView.findViewById(R.id.smallCircleWrapper)).setVisibility(View.VISIBLE);
                    }
                }
            }
            FontChangeCrawler fontChanger = new FontChangeCrawler(mainActivity.getAssets(), "byekan.ttf");
            fontChanger.replaceFonts((ViewGroup) popupView);
        } else {
            // A null kala shows nothing; rotating is cleared so a later dismiss is not mistaken
            // for a rotation.
            rotating = false;
            popupView = null;
        }
        return popupView;
    }

    /**
     * Starts a list request unless one is already running. newData restarts from page 1 with an
     * empty grid; otherwise the next page is appended, or page 1 is fetched again when scrollTop
     * is set. showBigLoading chooses between a progress dialog and the header or footer spinner.
     * The URL, the action-bar title and mTitle are built from the current filters, and
     * KalaListHandler receives the response.
     */
    public static void LoadKala(Activity activity, boolean newData, boolean showBigLoading) {
        int specialKalaInsertInterval = info4App.SpecialKalaInsertInterval;
        if (!loading) {
            loading = true;
            // For fresh data the specials are refiltered for the current state and category before
            // anything is inserted into the list.
            if (newData) {
                CopySpecial(mainActivity);
            }
            // The special rotation starts over only for fresh, non-personal listings, so an
            // appended page continues where the previous one stopped. specialKalaList must already
            // be set, either by CopySpecial above or by an earlier load.
            if (!myKalas && !myFavorites && specialKalaList.size() > 0) {
                if (newData) {
                    specialKalaListIndex = 0;
                    specialKalaConter = 0;
                }
            }
            // hide header, footer and retry navigation
            ((RelativeLayout) rootView.findViewById(R.id.kala_list_header))
                    .setVisibility(View.INVISIBLE);
            ((RelativeLayout) rootView.findViewById(R.id.kala_list_footer))
                    .setVisibility(View.INVISIBLE);
            ((RelativeLayout)rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.INVISIBLE);
            ((RelativeLayout)rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.GONE);
            // Favorites and my kalas are always one fresh unfiltered page, so scrolling, the state
            // filter and the keyword are switched off for them.
            if (myFavorites || myKalas) {
                newData = true;
                scrollTop = false;
                selectedIranStateID = -1;
                keyword = "";
            }
            // Clearing and notifying the adapter empties the grid at once. The adapter exists
            // whenever the list has items, because the list is filled through it.
            if (newData) {
                pageNo = 0;
                if (kalaList != null
                        && kalaList.size() > 0) {
                    kalaList.clear();
                    kalaAdapter.notifyDataSetChanged();
                }
            }
            // A pull at the top asks for page 1 again and remembers how far paging had gone. For
            // example, with pages 1 to 3 loaded, pageNoBeforeScrollTop becomes 3 and pageNo
            // becomes 1.
            if (scrollTop) {
                pageNoBeforeScrollTop = pageNo;
                pageNo = 1;
            } else {
                pageNo++;
            }
            // Without the big dialog, the spinner shows at the edge being loaded: the header for a
            // top pull, the footer otherwise.
            if (!showBigLoading) {
                if (scrollTop) { // header
                    ((RelativeLayout) rootView.findViewById(R.id.kala_list_header))
                            .setVisibility(View.VISIBLE);
                } else { // footer
                    ((RelativeLayout) rootView.findViewById(R.id.kala_list_footer))
                            .setVisibility(View.VISIBLE);
                }
            }
            // make url
            String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=GetKalaList&qsPageNo=" + pageNo;
            String actinBarTitle = "";
            // Only positive IDs filter. Finding a state here also refreshes its title for
            // restoreActionBar.
            if (selectedIranStateID > 0) {
                url = url + "&qsStateID=" + selectedIranStateID;
                IranState iranState = IranState.Load(selectedIranStateID);
                selectedIranStateTitle = iranState.Name;
            }
            if (kalaAdapter != null) {
                kalaAdapter.SetIranState(selectedIranStateID);
            }
            // IDs of 10000 and above are drawer section codes, not categories, so they add no
            // filter. The title part "category/subcategory/" ends with a separator that is dropped
            // below.
            if (selectedKalaCategoryID >= 0
                    && selectedKalaCategoryID < 10000) {
                url = url + "&qsKalaCategoryID=" + selectedKalaCategoryID;
                actinBarTitle += selectedCategoryName
                        + "/"
                        + selectedSubCategoryName + "/";
            }
            // The stored favorites JSON is sent as-is. The title assigned here replaces any
            // category title.
            if (myFavorites) {
                url += "&qsGetMyFavorites=1&qsKalaIDList=" + GetFavoriteList();
                actinBarTitle = "\u0644\u06cc\u0633\u062a \u0645\u0646 (\u0646\u0634\u0627\u0646 \u0634\u062f\u0647\u200c\u0647\u0627) ";
            }
            if (myKalas) {
                url += "&qsGetMyKalas=1&qsDeviceID=" + deviceID + "&qsAppVersion=" + currentPackageInfo.versionCode;
                actinBarTitle = "\u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc \u0645\u0646 ";
            }
            // A search takes priority over the category and personal titles because it is assigned
            // last. If encoding fails, the raw keyword is sent.
            if (!keyword.equals("")) {
                try {
                    url = url
                            + "&qsKeyword="
                            + URLEncoder.encode(keyword, "utf-8");
                } catch (Exception ex) {
                    url = url + "&qsKeyword=" + keyword;
                }
                actinBarTitle = "\u062c\u0633\u062a\u062c\u0648 ";
            }
            // drop the trailing separator
            if (actinBarTitle != "") {
                actinBarTitle = actinBarTitle.substring(0,
                        actinBarTitle.length() - 1);
            } else {
                actinBarTitle = "\u0686\u06cc \u0644\u0627\u0632\u0645 \u062f\u0627\u0631\u06cc\u061f";
            }
            // set action bar title
            mTitle = actinBarTitle;
            restoreActionBar(activity.getActionBar());
            // Loading kalas
            final ProgressDialog loadKalaDialog = new ProgressDialog(activity);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new KalaListHandler(showBigLoading, loadKalaDialog, specialKalaInsertInterval, activity));
        }
    }

    /**
     * Requests the other ads of the same seller. OtherKalaHandler fills them into the popup layout
     * and has the current kala for reference.
     */
    public static void LoadUserKala(final Activity activity, final Kala kala, final View layout) {
        String url =
                "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=GetUserKalaList&qsKalaID=" + kala.ID;
        final AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new OtherKalaHandler(layout, kala));
    }

    /**
     * Used in owner mode, where the seller's other ads are not loaded.
     */
    static void HideOtherKalaArea(View layout) {
        LinearLayout otherKalaArea =
                (LinearLayout) layout.findViewById(R.id.otherKalaArea);
        otherKalaArea.setVisibility(View.GONE);
    }

    /**
     * Asks for up to 3 specials in the kala's category. SpecialKalaHandler fills them into the
     * popup layout.
     */
    public static void LoadSpecial(final Activity activity, final Kala kala, final View layout) {
        String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=GetSpecial&qsKalaCategoryID=" + kala.Category + "&qsReturnCount=3";
        final AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new SpecialKalaHandler(layout, kala));
    }

    private static void HideSpecialKalaArea(View layout) {
        LinearLayout specialKalaArea =  (LinearLayout) layout.findViewById(R.id.specialKalaArea);
        specialKalaArea.setVisibility(View.GONE);
    }

    /**
     * Opens the add/edit screen, passing the kala as JSON under "kalaJson" when editing. The first
     * use shows the terms; agreeing stores AddKalaAgreement in preferences and then opens the
     * screen, and later calls skip the terms. The result returns through onActivityResult under
     * REQUEST_CODE_ADD_EDIT_KALA.
     */
    private static void AddKala(Kala kala) {
        if (mainActivity != null) {
            boolean addKalaAgreement =
                    sharedPreferences.getBoolean("AddKalaAgreement", false);
            if (addKalaAgreement) {
                Intent addEditKalaIntent =
                        new Intent(mainActivity, AddEditKala.class);
                // pass the kala to edit
                if (kala != null) {
                    Gson gson = new Gson();
                    String kalaJson = gson.toJson(kala);
                    addEditKalaIntent.putExtra("kalaJson", kalaJson);
                }
                mainActivity.startActivityForResult(addEditKalaIntent,
                        REQUEST_CODE_ADD_EDIT_KALA);
            } else { // show agreement

                final View dialog =
                        mainActivity.getLayoutInflater().inflate(
                                R.layout.add_kala_agreement_dialog, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        mainActivity);
                final AlertDialog addKalaAgreementDialog = builder
                        .setView(dialog).create();
                addKalaAgreementDialog.setCanceledOnTouchOutside(true);
                addKalaAgreementDialog.show();
                // ------------------------------ btnAgree
                dialog.findViewById(R.id.btnAgree).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // apply() saves asynchronously, and the flag is written before the
                                // screen opens so a quick return does not show the terms again.
                                sharedPreferences.edit()
                                        .putBoolean("AddKalaAgreement", true)
                                        .apply();
                                addKalaAgreementDialog.dismiss();
                                Intent addEditKalaIntent =
                                        new Intent(
                                                mainActivity, AddEditKala.class
                                        );
                                if (kala != null) { // pass the kala to edit
                                    addEditKalaIntent.putExtra("kalaJson", new Gson().toJson(kala));
                                }
                                mainActivity.startActivityForResult(
                                        addEditKalaIntent,
                                        REQUEST_CODE_ADD_EDIT_KALA);
                            }
                        });
                // ------------------------------ btnCancel
                dialog.findViewById(R.id.btnCancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addKalaAgreementDialog.dismiss();
                            }
                        });
                // --------------------------------- RightArrow
                dialog.findViewById(R.id.btnRightArrow)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addKalaAgreementDialog.dismiss();
                            }
                        });
                Tools.SetFont((TextView) dialog.findViewById(R.id.title)); // title
                Tools.SetFont((TextView) dialog.findViewById(R.id.btnAgree)); // btnAgreement
                Tools.SetFont((Button) dialog.findViewById(R.id.btnCancel)); // btnCancel
                // Only the included agreement text goes through the font crawler; the title and
                // buttons above get the font one by one.
                LinearLayout agreement_inc = (LinearLayout) dialog
                        .findViewById(R.id.agreement_inc);
                FontChangeCrawler fontChanger = new FontChangeCrawler(
                        mainActivity.getAssets(), "byekan.ttf");
                fontChanger.replaceFonts((ViewGroup) agreement_inc);
            }
        }
    }

    /**
     * Favorites are a JSON array of kala IDs under "MyFavorites". An ID is first removed if
     * present and appended again when add is true, so the array never holds duplicates. For
     * example, [3,7] with add 3 gives [7,3], and removing 7 gives [3].
     */
    static void AddRemoveFavorits(Kala kala, boolean add) {
        // get current kala ID list
        String jsonMyFavorites =
                sharedPreferences.getString("MyFavorites", "[]"); // init

        Gson gson = new Gson();
        ArrayList<Integer> kalaIDList = new ArrayList<Integer>();
        if (!jsonMyFavorites.equals("[]")) {
            Type type = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            kalaIDList = gson.fromJson(jsonMyFavorites,
                    type);
        }
        if (kalaIDList.contains(kala.ID)) {
            // Wrapping the ID as an Integer selects remove(Object), so the value is removed;
            // remove(int) would remove by index.
            kalaIDList.remove(new Integer(kala.ID));
        }
        if (add) {
            kalaIDList.add(kala.ID);
        }
        String jsonkalaIDList = gson.toJson(kalaIDList);
        sharedPreferences.edit().putString("MyFavorites", jsonkalaIDList)
                .apply();
    }

    /**
     * Parses the same "MyFavorites" array and reports whether the kala ID is in it. The "[]"
     * default skips parsing and yields false.
     */
    static boolean IsInFavorite(Kala kala) {
        // get current kala ID list
        String jsonMyFavorites =
                sharedPreferences.getString("MyFavorites", "[]"); // init

        Gson gson = new Gson();
        ArrayList<Integer> kalaIDList = new ArrayList<Integer>();
        if (!jsonMyFavorites.equals("[]")) {
            Type type = new TypeToken<ArrayList<Integer>>() {
            }.getType();
            kalaIDList = gson.fromJson(jsonMyFavorites,
                    type);
        }
        boolean isInFavoraite = kalaIDList.contains(kala.ID);
        return isInFavoraite;
    }

    /**
     * Returns the raw stored JSON, such as "[3,7]". LoadKala sends it as the ID list of a
     * favorites request.
     */
    static String GetFavoriteList() {
        String jsonMyFavorites =
                sharedPreferences.getString("MyFavorites", "[]"); // init
        return jsonMyFavorites;
    }

    /**
     * Sets both action-bar lines to the width left over by the visible buttons, or to 120 px when
     * nothing is left, and reapplies the app font. The width is always computed, but with a null
     * action bar nothing is resized or restyled.
     */
    static void RefreshActioBarItemsWidth(ActionBar actionBar) {
        int availableWidth = GetActionBarAvailableWidth();
        availableWidth = (availableWidth > 0) ? availableWidth : 120;

        // ---------------------------------------------------------- line2
        if (actionBar != null) {
            TextView title =
                    (TextView) actionBar.getCustomView().findViewById(R.id.title);
            if (title.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams params = title.getLayoutParams();
                params.width = availableWidth;
            }
            // ----------------------------------------- iranStateTile
            TextView iranStateTile =
                    (TextView) actionBar.getCustomView().findViewById(
                            R.id.iranStateTile);
            if (iranStateTile.getVisibility() == View.VISIBLE) {
                ViewGroup.LayoutParams params = iranStateTile.getLayoutParams();
                params.width = availableWidth;
            }
            // ------------------------------- fonts
            Tools.SetFont(title);
            Tools.SetFont(iranStateTile);
        }
    }

    /**
     * Subtracts 32 dip for each visible action-bar button from the screen width and converts back
     * to pixels. For example, a 720 px screen at density 2 with the drawer and home buttons
     * visible gives 2 * (360 - 64) = 592 px.
     */
    static int GetActionBarAvailableWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int otherButtonWidthAndPadding = 0; // 32 dips per visible button
        if (((ImageView) mainActivity.findViewById(R.id.btnDrawer))
                .getVisibility() == View.VISIBLE) {
            otherButtonWidthAndPadding = otherButtonWidthAndPadding + 32;
        }
        if (((ImageView) mainActivity.findViewById(R.id.btnRightArrow))
                .getVisibility() == View.VISIBLE) {
            otherButtonWidthAndPadding = otherButtonWidthAndPadding + 32;
        }
        if (((ImageView) mainActivity.findViewById(R.id.btnAll))
                .getVisibility() == View.VISIBLE) {
            otherButtonWidthAndPadding = otherButtonWidthAndPadding + 32;
        }
        if (((ImageView) mainActivity.findViewById(R.id.btnAll4Search))
                .getVisibility() == View.VISIBLE) {
            otherButtonWidthAndPadding = otherButtonWidthAndPadding + 32;
        }
        int availableWidth = (int) (dm.density
                * (dm.widthPixels / dm.density - otherButtonWidthAndPadding));
        return availableWidth;
    }

    /**
     * Reads the telephony device ID, which needs the phone-state permission, and stores it in
     * deviceID for request URLs.
     */
    static void GetDeviceInfo(Activity activity) {
        TelephonyManager tManager =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        MainActivity.deviceID = tManager.getDeviceId();
    }

    /**
     * Returns null when the package lookup fails. Callers that read versionCode depend on it being
     * non-null.
     */
    static PackageInfo GetCurrentPackageInfo(Activity activity) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity
                    .getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Shows a dialog whose WebView renders How2EditKalaHelp.htm from assets. The asset base URL
     * lets the page's relative links and images resolve inside assets.
     */
    static void ShowHow2EitKala(Activity activity) {
        LayoutInflater inflater =
                activity.getLayoutInflater();
        View dialog =
                inflater.inflate(R.layout.add_edit_kala_how2_edit_kala_help, null);
        // ---------------------------------- set title
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u06cc\u0627 \u062d\u0630\u0641 \u0622\u06af\u0647\u06cc");
        Tools.SetFont(title);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog showHow2EitKalaDialog =
                builder.setView(dialog).create();
        showHow2EitKalaDialog.setCanceledOnTouchOutside(true);
        showHow2EitKalaDialog.show();
        WebView webView = (WebView) dialog.findViewById(R.id.webview);
        // load the help page from assets
        AssetManager am = activity.getAssets();
        InputStream is;
        try {
            is = am.open("How2EditKalaHelp.htm");
            // The asset is read in a single read sized by available() and decoded with the
            // platform default charset. On an IOException the dialog stays open with an empty
            // page.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            webView.loadDataWithBaseURL("file:///android_asset/", text,
                    "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ----------------------------- close
        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHow2EitKalaDialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btnRightArrow).setOnClickListener(
                closeOnClickListener);
    }

    /**
     * Requests the full list of specials with a high return count and a fixed category argument.
     * SpecialKalaListHandler takes the response, and the progress dialog is passed to it unshown.
     */
    static void LoadSpecialKalaList(final Activity activity) {
        // Loading special kalas
        final AlertDialog loadSpecialKalaListDialog =
                new ProgressDialog(activity);
        String url = "http://www.classifieds.example/Mobile/Command.aspx?qsCommand=GetSpecial&qsReturnCount=10000&qsKalaCategoryID=-2";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new SpecialKalaListHandler(loadSpecialKalaListDialog, activity));
    }

    /**
     * Resets every filter and view flag and then loads the first page of the unfiltered list with
     * the big dialog.
     */
    static void LoadAllKala(Activity activity) {
        myFavorites = false;
        myKalas = false;
        selectedIranStateID = -1;
        selectedIranStateTitle = "";
        selectedCategoryName = "";
        selectedSubCategoryName = "";
        selectedCategoryNameTemp = "";
        selectedKalaCategoryID = -1;
        HideSearch();
        LoadKala(activity, true, true);
    }

    /**
     * Hands out the next special for insertion into the list, or null. The index is raised first
     * and counts items already given; past the end, the list wraps to its first item only when
     * neither a state nor a category filter is set. For example, with 2 items and no filters,
     * calls give items 0, 1, 0, 1; with a filter they give 0, 1, null, null and so on. An empty
     * list yields null.
     */
    static Kala GetSpecialKala() {
        Kala kala = null;
        if (specialKalaList.size() > 0)
        {
            specialKalaListIndex ++;
            if(specialKalaListIndex > specialKalaList.size())
            {
                // start over only when no state or category filter is active
                if (selectedIranStateID < 1 && selectedKalaCategoryID < 1)
                {
                    specialKalaListIndex = 0;
                    kala = specialKalaList.get(specialKalaListIndex++);
                }
            }
            else
            {
                kala = specialKalaList.get(specialKalaListIndex - 1);
            }
        }
        return kala;
    }

    /**
     * Rebuilds specialKalaList from specialKalaListTotal. It keeps kalas in the selected category
     * or one of its subcategories, or all kalas when the category is below 1, and then keeps only
     * those in the selected state, or all states when the state is below 1. For example, category
     * 5 with subcategories 51 and 52 and no state keeps specials in 5, 51 or 52 from any state. If
     * the total list is null, the result is empty but not null.
     */
    static void CopySpecial(Activity activity) {
        List<KalaCategory> kalaCategoryList = KalaCategory.LoadSubCategory(activity, selectedKalaCategoryID);
        List<Integer> kalaCategoryListIDList = new ArrayList<Integer>();
        for (KalaCategory kalaCategory : kalaCategoryList) {
            kalaCategoryListIDList.add(kalaCategory.ID);
        }
        specialKalaList = new ArrayList<Kala>();
        if (specialKalaListTotal != null) {
            for(Kala kala : specialKalaListTotal) {
                if ((kala.Category == selectedKalaCategoryID || !(selectedKalaCategoryID >= 1) || kalaCategoryListIDList.contains(kala.Category)) // special category
                    &&
                    ((kala.State == selectedIranStateID || !(selectedIranStateID >= 1)))) { // special province
                    specialKalaList.add(kala);
                }
            }
        }
    }

    /**
     * Inflates one compact kala row and appends it, followed by a spacer, to the LinearLayout
     * listResource inside layout. Tapping the row closes the current detail and opens the tapped
     * kala in its place.
     */
    static void Add2KalaList(final Kala kala, final View layout, int listResource) {
        Resources resources = mainActivity.getResources();
        LayoutInflater inflater =  mainActivity.getLayoutInflater();
        final View otherKalaRelativeLayout = inflater.inflate(R.layout.user_other_kala, null);
        otherKalaRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewSelector) {
                displayingKaladetail = false;
                popup.dismiss();
                MainActivity.ShowPopup(mainActivity, kala);
            }
        });
        TextView kalaTitle = (TextView) otherKalaRelativeLayout.findViewById(R.id.kalaTitle);
        kalaTitle.setText(kala.Title);
        TextView kalaPrice = (TextView) otherKalaRelativeLayout.findViewById(R.id.kalaPrice);
        if(kala.Price == -1) {
            kalaPrice.setText("\u0642\u06cc\u0645\u062a \u062a\u0648\u0627\u0641\u0642\u06cc");
        }
        else {
            kalaPrice.setText(kala.PriceTitle + " \u062a\u0648\u0645\u0627\u0646");
        }
        IranState iranState = IranState.Load(kala.State);
        String stateCity = " - " + iranState.Name;
        // Without a state filter, the row shows the state name. With one, it shows the Mahdodeh
        // address when City is 91, the city name when it differs from the state name, and nothing
        // otherwise.
        if (selectedIranStateID > 0) {
            stateCity = "";
            // __________________________________________________ display Mahdodeh
            if(kala.City == 91) { // mahdodeh
                Mahdodeh mahdodeh = Mahdodeh.Load(mainActivity, kala.Mahdodeh);
                stateCity = " - " + mahdodeh.Address;
            }
            else {
                if(kala.City > 0) {
                    City city = City.Load(mainActivity, kala.City);
                    if(!iranState.Name.equals(city.Name))
                        stateCity = " - " + city.Name;
                    else
                        stateCity = "";
                }
                else { // state
                    stateCity = "";
                }
            }
        }
        // ---------------------------------------------------- updateDateTime
        ImageView specialKalaBadge = (ImageView)otherKalaRelativeLayout.findViewById(R.id.specialKalaBadge);
        TextView updateDateTime = (TextView) otherKalaRelativeLayout.findViewById(R.id.updateDateTime);
        // Special kalas get their own title and price colors, a badge and a fixed label with the
        // location; ordinary ones show their update time.
        if (kala.Special == true) { // special kala
            kalaTitle.setTextColor(resources.getColor(R.color.kala_list_special_title_color));
            kalaPrice.setBackgroundColor(resources.getColor(R.color.kala_list_special_price_bg));
            updateDateTime.setText("\u0622\u06af\u0647\u06cc \u0648\u06cc\u0698\u0647" + stateCity);
            specialKalaBadge.setVisibility(View.VISIBLE);
        } else { // ordinary kala
            kalaTitle.setTextColor(resources.getColor(R.color.kala_list_title_color));
            kalaPrice.setBackgroundColor(resources.getColor(R.color.kala_list_price_bg));
            updateDateTime.setText(kala.UpdateDateTime.toString() + stateCity);
            specialKalaBadge.setVisibility(View.GONE);
        }
        // ----------------------------------- image
        RelativeLayout imageWrapper = (RelativeLayout) otherKalaRelativeLayout.findViewById(R.id.imageWrapper);
        ImageView image = (ImageView) imageWrapper.findViewById(R.id.kalaImage);
        // Picasso fetches a thumbnail of the first image, scaled to fit, and falls back to the
        // logo on error. With no image the logo is shown directly.
        if(!"".equals(kala.ImageList[0])) {
            String strImageURL = "http://mobile.classifieds.example/General/ReadAttachment.aspx?qsMaxWidth=200&qsMaxHeight=200&qsUniqueString=" + kala.ImageList[0];
            Picasso
                    .with(mainActivity.getApplicationContext())
                    .load(strImageURL)
                    .fit()
                    .centerInside()
                    .error(R.drawable.logo)
                    .into(image);
        }
        else {
            image.setImageResource(R.drawable.logo);
        }
        LinearLayout kalaList = (LinearLayout) layout.findViewById(listResource);
        FontChangeCrawler fontChanger =
                new FontChangeCrawler(
                        mainActivity.getAssets(),
                        "byekan.ttf");
        fontChanger.replaceFonts((ViewGroup)otherKalaRelativeLayout);
        kalaList.addView(otherKalaRelativeLayout);
        // spacer between items
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ImageView divider = new ImageView(mainActivity);
        // A square spacer 5 scaled units wide and high separates the rows: 15 px at scaledDensity
        // 3.
        LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams((int)(5 * displayMetrics.scaledDensity), (int)(5 * displayMetrics.scaledDensity));
        divider.setLayoutParams(lp);
        kalaList.addView(divider);
    }

    /**
     * Shows the owner's status line and buttons. The default hides ReActivate and shows Sold and
     * Canceled. Sold hides Sold and UserCanceled hides Canceled, and both show ReActivate. The
     * status is compared with enum ordinals, so the server values must follow the enum order, and
     * an unmatched status hides the whole status line.
     */
    static void UpdateKalaStatusDisplay(Kala kala, View layout) {
        final Button btnSold =
                (Button) layout.findViewById(R.id.btnSold);
        final Button btnReActivate =
                (Button) layout.findViewById(R.id.btnReActivate);
        final Button btnCanceled =
                (Button) layout.findViewById(R.id.btnCanceled);
        final Button btnMyKalaExit =
                (Button) layout.findViewById(R.id.btnMyKalaExit);
        LinearLayout kalaStatusTileWrapper =
                (LinearLayout) layout.findViewById(R.id.kalaStatusTileWrapper);
        kalaStatusTileWrapper.setVisibility(View.VISIBLE);
        TextView kalaStatusTile =
                (TextView) layout.findViewById(R.id.kalaStatusTile);
        btnReActivate.setVisibility(View.GONE); // ReActivate
        btnSold.setVisibility(View.VISIBLE); // Sold
        btnCanceled.setVisibility(View.VISIBLE); // Canceled
        if (kala.Status == Kala.KalaStatusList.Progress.ordinal() || kala.Status == Kala.KalaStatusList.Editted.ordinal()) {
            kalaStatusTile.setText("\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc: \u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc");
        } else if (kala.Status == Kala.KalaStatusList.Sold.ordinal()) {
            btnSold.setVisibility(View.GONE);
            btnReActivate.setVisibility(View.VISIBLE);
            kalaStatusTile.setText("\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc: \u0641\u0631\u0648\u062e\u062a\u0647\u200c\u0627\u06cc\u062f");
        } else if (kala.Status == Kala.KalaStatusList.UserCanceled.ordinal()) {
            btnCanceled.setVisibility(View.GONE);
            btnReActivate.setVisibility(View.VISIBLE);
            kalaStatusTile.setText("\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc: \u0645\u0646\u0635\u0631\u0641 \u0634\u062f\u0647\u200c\u0627\u06cc\u062f");
        } else if (kala.Status == Kala.KalaStatusList.Confirmed.ordinal()) {
            kalaStatusTile.setText("\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc: \u062a\u0627\u06cc\u06cc\u062f \u0634\u062f\u0647");
        } else if (kala.Status == Kala.KalaStatusList.NotConfirmed.ordinal()) {
            kalaStatusTile.setText("\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc: \u062a\u0627\u06cc\u06cc\u062f \u0646\u0634\u062f\u0647");
        } else {
            kalaStatusTileWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for yes/no confirmation with a fixed question. KalaCommandCallback receives the command
     * name, kala, password, success message, target status and popup layout.
     */
    static void SendKalaCommand(final View layout, final Kala kala, final String devicePassword, final String command,
                                final String successMessage, final Kala.KalaStatusList successStatus) {
        String message = "\u0622\u06cc\u0627 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f";
        Tools.ShowYesNo(MainActivity.mainActivity, message, true, new KalaCommandCallback(command, kala, devicePassword, successMessage, successStatus, layout));
    }

    /**
     * Switches to the favorites view, resetting the other filters and detaching the grid adapter
     * so the old rows disappear before the fresh load.
     */
    static void ShowMyFavorite() {
        myFavorites = true;
        myKalas = false;
        selectedIranStateID = -1;
        selectedIranStateTitle = "";
        selectedCategoryName = "";
        selectedSubCategoryName = "";
        selectedCategoryNameTemp = "";
        selectedKalaCategoryID = -1;
        gridView.setAdapter(null);
        HideSearch();
        LoadKala(mainActivity, true, true);
    }

    /**
     * Same as ShowMyFavorite but for the user's own kalas. LoadKala then adds the device ID and
     * the app version to the request.
     */
    static void ShowMyKalas() {
        myKalas = true;
        myFavorites = false;
        selectedIranStateID = -1;
        selectedIranStateTitle = "";
        selectedCategoryName = "";
        selectedSubCategoryName = "";
        selectedCategoryNameTemp = "";
        selectedKalaCategoryID = -1;
        gridView.setAdapter(null);
        HideSearch();
        LoadKala(mainActivity, true, true);
    }

    /**
     * Opens the state chooser with its 'all' item. A pick closes the search, sets the state filter
     * and title, leaves the personal views and reloads. The 'all' item's ID of 0 is below
     * LoadKala's threshold of 1, so it loads without a state filter.
     */
    static void SelectState() {
        ShowSelectStatePopup(mainActivity, true,
                new OnSelectorItemSelectListener() {

                    @Override
                    public void select(Selector selector) {
                        HideSearch();
                        selectedIranStateID = selector.ItemID;
                        IranState iranState = IranState
                                .Load(selectedIranStateID);
                        selectedIranStateTitle = iranState.Name;
                        myFavorites = false;
                        myKalas = false;
                        LoadKala(mainActivity, true, true);
                    }
                });
    }

    /**
     * Animates the view to the screen centre. statusBarOffset is the screen height minus the
     * root's measured height. For example, on a 720x1280 screen with a root 1230 px tall and a
     * 100x100 view at (0,0), the view moves by (310, 540). fillAfter keeps it there after the
     * 1-second animation.
     */
    private static void moveViewToScreenCenter(Activity activity, View view, RelativeLayout root) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int statusBarOffset = dm.heightPixels - root.getMeasuredHeight();

        int originalPos[] = new int[2];
        view.getLocationOnScreen(originalPos);

        int xDest = dm.widthPixels/2;
        xDest -= (view.getMeasuredWidth()/2);
        int yDest = dm.heightPixels/2 - statusBarOffset - (view.getMeasuredHeight()/2);

        TranslateAnimation anim = new TranslateAnimation(0, xDest - originalPos[0] , 0, yDest - originalPos[1]);
        anim.setDuration(1000);
        anim.setFillAfter( true );
        view.startAnimation(anim);
    }

    /**
     * Returns the shared state to the home defaults. keyword, the special lists,
     * pageNoBeforeScrollTop and the device and package info are left as they are. popup is nulled
     * without being dismissed, and clearing loading lets the next LoadKala run even while an
     * earlier request is still pending.
     */
    static void ClearVariables() {
        mTitle = "\u0686\u06cc \u0644\u0627\u0632\u0645 \u062f\u0627\u0631\u06cc\u061f";
        popup = null;
        kala2Show = null;
        loading = false;
        noMoreData = false;
        kalaList = new ArrayList<Kala>(); // an empty list
        kalaAdapter = null;
        iranStateList = new ArrayList<IranState>(); // an empty list
        selectedIranStateID = -1;
        selectedIranStateTitle = "";
        scrollTop = false;
        pageNo = 1;
        selectedKalaCategoryID = -1;
        // kalaAdapter was just nulled, so this detaches the grid's adapter and the old rows
        // disappear before the reload.
        gridView.setAdapter(kalaAdapter);
        selectetPosition = 10004;
        selectedCategoryName = "";
        selectedSubCategoryName = "";
        selectedCategoryNameTemp = "";
        displayingKaladetail = false;
        rotating = false;
        kalaCategorySelectList = new ArrayList<KalaCategory>(); // an empty list
        exitClicked = false;
        myFavorites = false;
        myKalas = false;
    }

}
