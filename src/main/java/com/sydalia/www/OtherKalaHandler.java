/*
 * Fills the other-Kala area of a Kala's detail view with the items the server returns, leaving out
 * the Kala being viewed. The body is parsed with the same .NET-style date adapter used by the list
 * handlers. Each item whose ID differs from kala is passed to MainActivity.Add2KalaList, targeting
 * R.id.otherKalaList inside layout. A bad body, a result of fewer than two items or a request
 * failure hands layout to MainActivity.HideOtherKalaArea instead.
 */
package com.sydalia.www;

import android.view.View;
import android.widget.ProgressBar;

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

import org.apache.http.Header;

class OtherKalaHandler extends AsyncHttpResponseHandler {
    private final View layout;
    private final Kala kala;
    
    OtherKalaHandler(View layout, Kala kala)
    {
        this.layout = layout;
        this.kala = kala;
    }

    @Override
    public void onStart() {
        // Initiated the request
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        ((ProgressBar) this.layout.findViewById(R.id.loading)).setVisibility(View.GONE);
        String jsonResult = new String(response);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context)
                    throws JsonParseException {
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
            // Fewer than two items hides the area, even when a single returned item differs from
            // kala. For example, [current, A, B] adds A and B.
            if (kalaList.length > 1) {
                for (int i = 0; i < kalaList.length; i++) {
                    if (this.kala.ID != kalaList[i].ID) {
                        MainActivity.Add2KalaList(kalaList[i], this.layout, R.id.otherKalaList);
                    }
                }
            }
            else
                MainActivity.HideOtherKalaArea(this.layout);
        }
        else
            MainActivity.HideOtherKalaArea(this.layout);
    }

    @Override
    public void onRetry(int retryNo) {
        // Request was retried
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        MainActivity.HideOtherKalaArea(this.layout);
    }
}
