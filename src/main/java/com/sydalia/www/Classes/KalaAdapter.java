/*
 * Binds a list of Kala listings to list-view rows, reusing recycled row views. Each row shows the
 * title, the price text, either a special label or the update date, a location suffix and a
 * Picasso thumbnail. The location suffix comes from IranState, City and Mahdodeh lookups and
 * depends on selectedIranStateID, which SetIranState can change. The list is kept by reference, so
 * setItem writes into the caller's list.
 */
package com.sydalia.www.Classes;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydalia.www.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class KalaAdapter extends BaseAdapter {
    Activity activity;

    /**
     * -1 means no state is selected. Any value above 0 makes rows show city or Mahdodeh names
     * instead of the state name.
     */
    int selectedIranStateID = -1;
    List<Kala> kalaList;

    /**
     * Leaves kalaList and activity null, so getCount and getView need the other constructor.
     */
    public KalaAdapter() {
    }

    public KalaAdapter(List<Kala> kalaList, Activity activity, int selectedIranStateID) {
        this.kalaList = kalaList;
        this.activity = activity;
        this.selectedIranStateID = selectedIranStateID;
    }

    public void setItem(int position, Kala kala) {
        kalaList.set(position, kala);
    }

    @Override
    public int getCount() {
        return this.kalaList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.kalaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item ID, so IDs change if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int index, View row, ViewGroup parent) {
        final Resources res = activity.getResources();

        // A recycled row is reused when one is passed in, so every later step resets each view it
        // touches.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.kala_list_item, parent, false);
        }

        Kala kala = (Kala) getItem(index);

        TextView txtView = (TextView) row.findViewById(R.id.kalaTitle);
        txtView.setText(kala.Title);

        txtView = (TextView) row.findViewById(R.id.kalaPrice);
        // -1 shows the negotiable-price label. Any other value shows PriceTitle followed by the
        // toman unit.
        if (kala.Price == -1){
            txtView.setText("قیمت توافقی");
        } else {
            txtView.setText(kala.PriceTitle + " تومان");
        }

        IranState iranState = IranState.Load(kala.State);

        String stateCityTitle = " - " + iranState.Name;

        // With a state selected, the state name is dropped. City 91 shows the Mahdodeh address,
        // and any other positive City shows the city name unless it equals the state name. City 0
        // leaves the suffix empty.
        if (selectedIranStateID > 0){
            stateCityTitle = "";
            if (kala.City == 91){
                Mahdodeh mahdodeh = Mahdodeh.Load(activity, kala.Mahdodeh);
                stateCityTitle = " - " + mahdodeh.Address;
            } else {
                if (kala.City > 0){
                    City city = City.Load(activity, kala.City);
                    if (!iranState.Name.equals(city.Name)) {
                        stateCityTitle = " - " + city.Name;
                    }
                }
            }
        }

        ImageView vi;
        vi = (ImageView) row.findViewById(R.id.specialKalaBadge);
        txtView = (TextView) row.findViewById(R.id.updateDateTime);
        // Both branches set the title color, the price background and the badge visibility, so a
        // recycled row never keeps a special listing's styling.
        if (kala.Special) {
            txtView.setText("آگهی ویژه" + stateCityTitle);

            txtView = (TextView) row.findViewById(R.id.kalaTitle);
            txtView.setTextColor(res.getColor(R.color.kala_list_special_title_color));

            txtView = (TextView) row.findViewById(R.id.kalaPrice);
            txtView.setBackgroundColor(res.getColor(R.color.kala_list_special_price_bg));

            vi.setVisibility(View.VISIBLE);
        } else {
            txtView.setText(kala.UpdateDateTime.toString() + stateCityTitle);

            txtView = (TextView) row.findViewById(R.id.kalaTitle);
            txtView.setTextColor(res.getColor(R.color.kala_list_title_color));

            txtView = (TextView) row.findViewById(R.id.kalaPrice);
            txtView.setBackgroundColor(res.getColor(R.color.kala_list_price_bg));

            vi.setVisibility(View.GONE);
        }

        RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.imageWrapper);
        vi = (ImageView) relativeLayout.findViewById(R.id.kalaImage);
        String strImageURL;
        // Only the first image key is used. A 200 by 200 thumbnail is requested, and a failed load
        // shows the logo.
        if (!"".equals(kala.ImageList[0])) {
            strImageURL = "http://mobile.shop.example/General/ReadAttachment.aspx?qsMaxWidth=200&qsMaxHeight=200&qsUniqueString=" + kala.ImageList[0];

            ProgressBar progBar = (ProgressBar) relativeLayout.findViewById(R.id.progressBar);
            if (index > 0){ // no progress bar on the first item
                progBar.setVisibility(View.VISIBLE);
            }
            // Anonymous subclass of ImageLoadedCallback, whose fields give the callbacks this
            // row's image and progress bar.
            Picasso.with(parent.getContext()).load(strImageURL).fit().centerInside().error(R.drawable.logo).into(vi, new ImageLoadedCallback(vi, progBar) {
                @Override
                public void onSuccess() {
                    if ( this.progressBar != null ) {
                        this.progressBar.setVisibility(View.GONE);
                    }
                    if ( this.image != null ) {
                        this.image.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError() {
                    this.progressBar.setVisibility(View.GONE);
                }

            });
        } else {
            Picasso.with(parent.getContext()).cancelRequest(vi); // a recycled row's pending load
            relativeLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Without an image, the logo replaces whatever the recycled row showed before.
            vi.setImageResource(R.drawable.logo);
        }

        // Fonts are replaced on every bind, including for recycled rows.
        FontChangeCrawler fontChanger = new FontChangeCrawler(activity.getAssets(), "byekan.ttf");
        fontChanger.replaceFonts((ViewGroup)row);

        return row;
    }

    public void SetIranState(int iranStateID){
        selectedIranStateID = iranStateID;
    }

    /**
     * Base callback that only carries the two views. The working callbacks are the anonymous
     * override in getView.
     */
    private class ImageLoadedCallback implements Callback {
        ProgressBar progressBar;
        ImageView image;

        public ImageLoadedCallback(ImageView img, ProgressBar progBar) {
            progressBar = progBar;
            image = img;
        }

        @Override
        public void onSuccess() {}

        @Override
        public void onError() {}
    }
}
