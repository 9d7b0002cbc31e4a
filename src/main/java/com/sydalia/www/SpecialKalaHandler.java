/*
 * Fills the special-Kala area of a Kala's detail view. It parses the server's JSON array with a
 * .NET-style date adapter and passes up to two items, other than the Kala being viewed, to
 * MainActivity.Add2KalaList inside R.id.specialKalaWrapper. The area, its title and the how-to
 * button are then shown. When nothing was added, an invitation text is shown as well. A request
 * failure instead hands layout to MainActivity.HideOtherKalaArea.
 */
package com.sydalia.www;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

class SpecialKalaHandler extends AsyncHttpResponseHandler {
    private final View layout;
    private final Kala kala;
    
    SpecialKalaHandler(View layout, Kala kala)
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
        ((ProgressBar) this.layout.findViewById(R.id.loadingSpecial)).setVisibility(View.GONE);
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
        // Counts only the items actually added, and it stays 0 for an unparseable body, so such a
        // body ends up showing the invitation text.
        int addCount = 0;
        if (!badResult)
        {
            Kala[] kalaList = gson.fromJson(jsonResult, Kala[].class);
            {
                // Items matching kala.ID are skipped and do not count toward the cap of two. For
                // example, [A, current, B, C] adds A and B, then stops.
                for (int i = 0; i < kalaList.length; i++) {
                    if (this.kala.ID != kalaList[i].ID) {
                        MainActivity.Add2KalaList(kalaList[i], this.layout, R.id.specialKalaWrapper);
                        addCount++;
                        if(addCount >= 2)
                        	break;
                    }
                }
            }
        }
        LinearLayout specialKalaArea = ((LinearLayout) this.layout.findViewById(R.id.specialKalaArea));
        
        TextView specialKalaAreaTitle = (TextView) this.layout.findViewById(R.id.specialKalaAreaTitle);
        // Both branches make the area and title visible. Zero additionally reveals the invitation
        // text, since addCount cannot go below 0.
        if(addCount > 0)
        {
        	specialKalaArea.setVisibility(View.VISIBLE);
        	specialKalaAreaTitle.setVisibility(View.VISIBLE);
        }
        else if(addCount == 0)
        {
        	specialKalaArea.setVisibility(View.VISIBLE);
        	specialKalaAreaTitle.setVisibility(View.VISIBLE);
        	((TextView) this.layout.findViewById(R.id.inviteUser2OrderSpecial)).setVisibility(View.VISIBLE);
        }
        
        ((Button) this.layout.findViewById(R.id.btnHow2Special)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRetry(int retryNo) {
        // Request was retried
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        // Unlike onSuccess, which always shows the area, a failed request hides it.
        MainActivity.HideOtherKalaArea(this.layout);
    }
}
