/*
 * Handles the response for one page of the main Kala grid. It parses a JSON array of Kala into the
 * shared MainActivity list. On the first page it creates the adapter and the grid listeners. A
 * pull at the top replaces the list when the newest item differs, and later pages are appended.
 * Unless favourites or the user's own items are shown, special Kala from
 * MainActivity.GetSpecialKala are mixed in, counted by the shared specialKalaConter. On a bad
 * body, an empty page or a failure, it rolls back MainActivity.pageNo and shows a retry bar or a
 * toast. Success always clears MainActivity's loading and scrollTop flags.
 */
package com.sydalia.www;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalia.www.Classes.Kala;
import com.sydalia.www.Classes.KalaAdapter;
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
import java.util.List;

import org.apache.http.Header;

class KalaListHandler extends AsyncHttpResponseHandler {
    private final boolean showBigLoading;
    private final ProgressDialog loadKalaDialog;
    private final int specialKalaInsertInterval;
    private final Activity activity;
    
    KalaListHandler(boolean showBigLoading, ProgressDialog loadKalaDialog, int specialKalaInsertInterval, Activity activity)
    {
        this.showBigLoading = showBigLoading;
        this.loadKalaDialog = loadKalaDialog;
        this.specialKalaInsertInterval = specialKalaInsertInterval;
        this.activity = activity;
    }

    /**
     * The blocking dialog appears only when showBigLoading is set; onSuccess and onFailure each
     * dismiss it if it is still showing.
     */
    @Override
    public void onStart() {
        // Initiated the request
    	if(showBigLoading)
    	{
		    this.loadKalaDialog.setMessage("در حال بارگذاری اطلاعات ...");
	        this.loadKalaDialog.setCancelable(false);
	        this.loadKalaDialog.show();
    	}
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        if (this.loadKalaDialog != null && this.loadKalaDialog.isShowing()) {
            this.loadKalaDialog.dismiss();
        }
        String jsonResult = new String(response);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context)
                    throws JsonParseException {
                // Works on the raw JSON text of the value, quotes included. For example,
                // "\"/Date(1400000000000)/\"" is stripped to 1400000000000 milliseconds. Any other
                // shape makes parseLong throw, which the probe below turns into badResult.
                String dateJSON = json.toString().replace("\"/Date(", "").replace(")/\"", "");
                return new Date(Long.parseLong(dateJSON));
            }
        });
        Gson gson = builder.create();
        boolean badResult = false;
        // This first parse serves only as a probe; any exception from Gson or the date adapter
        // marks the body bad, and the array is parsed again below.
        try
        {
            Kala[] kalaList = gson.fromJson(jsonResult, Kala[].class);
        }
        catch (Exception e)
        {
            badResult = true;
        }
        // The retry bar appears on the side the request came from. pageNo is stepped back one, or
        // restored to its value before the top pull, so a retry asks for the same page.
        if (badResult) {
            if (MainActivity.scrollTop)
                ((RelativeLayout) MainActivity.rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.VISIBLE);
            else
                ((RelativeLayout) MainActivity.rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.VISIBLE);
            MainActivity.loading = false;
            MainActivity.pageNo--;
            if (MainActivity.scrollTop)
                MainActivity.pageNo = MainActivity.pageNoBeforeScrollTop;
        }
        else
        {
            Kala[] kalaList = gson.fromJson(jsonResult, Kala[].class);
            if (kalaList.length > 0) {
                List<Kala> kalaListMore = new ArrayList<Kala>(Arrays.asList(kalaList));
                // firsRun keeps the first-page batch from being appended a second time by the
                // later branch.
                boolean firsRun = false;
                // The grid has no adapter before the first successful page, so this branch builds
                // the list and wires the adapter and listeners exactly once.
                if (MainActivity.gridView.getAdapter() == null) {
                    firsRun = true;
                    MainActivity.kalaList = new ArrayList<Kala>(Arrays.asList(kalaList));
                    
                    // On the first page, specials are inserted in place while the loop walks the
                    // list. A special inserted at index i is skipped over with the counter at 0.
                    // For example, with interval 4 and 10 items: specials land at indexes 4 and 9,
                    // and the loop ends with the counter at 2 and 12 entries.
                    if (!MainActivity.myFavorites && !MainActivity.myKalas && MainActivity.keyword.equals("") && specialKalaInsertInterval > 1) {
                        for (int i = 0; i < MainActivity.kalaList.size(); i++) {
                            MainActivity.specialKalaConter++;
                            // The threshold is interval + 1 because the item pushed to i + 1 by
                            // the insert is counted on the next pass, which gives runs of interval
                            // regular items between specials.
                            if (MainActivity.specialKalaConter >= (specialKalaInsertInterval + 1)) {
                                MainActivity.specialKalaConter = 0;
                                Kala specialKala = MainActivity.GetSpecialKala();
                                if (specialKala != null)
                                    MainActivity.kalaList.add(i, specialKala);
                            }
                        }
                        if (MainActivity.specialKalaConter == specialKalaInsertInterval)
                        {
                            //it means a special kala has been added at the end of the list
                            MainActivity.specialKalaConter = 0;
                        }
                        // A partial last run gets one more special at the end. For example, 9
                        // items with interval 4 grow to 11 with in-place inserts, and 11 % 4 = 3
                        // adds a twelfth.
                        if (MainActivity.kalaList.size() % specialKalaInsertInterval > 0) {
                            
                        	Kala specialKala = MainActivity.GetSpecialKala();
                            if (specialKala != null)
                                MainActivity.kalaList.add(specialKala);
                        }
                    }
                    
                    MainActivity.kalaAdapter = new KalaAdapter(MainActivity.kalaList, activity, MainActivity.selectedIranStateID);
                    MainActivity.gridView.setAdapter(MainActivity.kalaAdapter);
                    MainActivity.gridView.setOnItemClickListener(new KalaItemClickListener(this, activity));
                    MainActivity.gridView.setOnScrollTopListener(new ScrollTopListener(this, activity));
                    MainActivity.gridView.setOnScrollBottomListener(new ScrollBottomListener(this, activity));
                }

                // A top pull fetches the newest page; only its first item is compared with the
                // list's current head to decide whether anything is new.
                if (MainActivity.scrollTop) // new kala to be added
                {
                    // When the head differs, the whole list is replaced by this page rather than
                    // merged. noMoreData is cleared so bottom paging can start again, and specials
                    // follow after every interval items.
                    if (kalaListMore.get(0).ID != MainActivity.kalaList.get(0).ID) {
                        MainActivity.kalaList.clear();
                        MainActivity.noMoreData = false;
                        for (Kala kala : kalaListMore) {
                            MainActivity.kalaList.add(kala);
                            if (!MainActivity.myFavorites && !MainActivity.myKalas && specialKalaInsertInterval > 1) {
                                MainActivity.specialKalaConter++;
                                if (MainActivity.specialKalaConter >= specialKalaInsertInterval) {
                                    MainActivity.specialKalaConter = 0;
                                    Kala specialKala = MainActivity.GetSpecialKala();
                                    if (specialKala != null)
                                        MainActivity.kalaList.add(specialKala);
                                }
                            }
                        }
                        MainActivity.kalaAdapter.notifyDataSetChanged();
                    } else {
                        // pageNo goes back to where bottom paging had reached, and the top-gravity
                        // toast reports that nothing newer was found.
                        MainActivity.pageNo = MainActivity.pageNoBeforeScrollTop; // the list stays as it was
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custom_toast,
                                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

                        TextView text = (TextView) layout.findViewById(R.id.text);
                        text.setText("آگهی جدیدتری یافت نشد");

                        Toast toast = new Toast(activity.getApplicationContext());
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }
                } else if (!firsRun) {
                    // Later pages are appended, and a special goes after each interval-th regular
                    // item counted. The counter carries over from previous pages, so runs continue
                    // across page boundaries.
                    for (Kala kala : kalaListMore) {
                        MainActivity.kalaList.add(kala);
                        if (!MainActivity.myFavorites && !MainActivity.myKalas && specialKalaInsertInterval > 1) {
                            MainActivity.specialKalaConter++;
                            if (MainActivity.specialKalaConter >= specialKalaInsertInterval) {
                                MainActivity.specialKalaConter = 0;
                                Kala specialKala = MainActivity.GetSpecialKala();
                                if (specialKala != null)
                                    MainActivity.kalaList.add(specialKala);
                            }
                        }
                    }
                    
                    MainActivity.kalaAdapter.notifyDataSetChanged();
                }
            }
            else {
                // An empty page stops further bottom loads. For a top pull pageNo drops to 1;
                // otherwise it is stepped back one so the same page number is asked for next time.
                MainActivity.noMoreData = true;
                if (MainActivity.scrollTop)
                    MainActivity.pageNo = 1;
                else
                    MainActivity.pageNo--;

                LayoutInflater inflater = activity.getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_toast,
                        (ViewGroup) activity.findViewById(R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText("آگهی بیشتری یافت نشد");

                Toast toast = new Toast(activity.getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
        }
        // Runs for every successful response, whether parsed or not. It ends the load, hides both
        // edge spinners and resets scrollTop so the next request counts as a bottom load.
        MainActivity.loading = false;
        ((RelativeLayout) MainActivity.rootView.findViewById(R.id.kala_list_header)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) MainActivity.rootView.findViewById(R.id.kala_list_footer)).setVisibility(View.INVISIBLE);
        MainActivity.scrollTop = false;
    }

    @Override
    public void onRetry(int retryNo) {
        // Request was retried
    }

    /**
     * Rolls back paging the same way as an unparseable body, after hiding both spinners and the
     * dialog.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    	((RelativeLayout) MainActivity.rootView.findViewById(R.id.kala_list_header)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) MainActivity.rootView.findViewById(R.id.kala_list_footer)).setVisibility(View.INVISIBLE);
        if (this.loadKalaDialog != null && this.loadKalaDialog.isShowing()) {
            this.loadKalaDialog.dismiss();
        }
        if (MainActivity.scrollTop)
            ((RelativeLayout) MainActivity.rootView.findViewById(R.id.topRetryNavgation)).setVisibility(View.VISIBLE);
        else
            ((RelativeLayout) MainActivity.rootView.findViewById(R.id.bottomRetryNavgation)).setVisibility(View.VISIBLE);
        MainActivity.loading = false;
        MainActivity.pageNo--;
        if (MainActivity.scrollTop)
            MainActivity.pageNo = MainActivity.pageNoBeforeScrollTop;
    }
}
