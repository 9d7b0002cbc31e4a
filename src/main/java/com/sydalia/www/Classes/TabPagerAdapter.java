/*
 * Pages a list of remote images for a ViewPager, one inflated image layout per page. The
 * constructor drops empty names, so the page count and positions refer only to the remaining
 * entries. Each page's image is fetched by Picasso from a URL built from its name.
 */
package com.sydalia.www.Classes;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydalia.www.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends PagerAdapter {
    Context context;
    List<String> imageList = new ArrayList<String>();

    public TabPagerAdapter(Context context, String[] imageList, boolean landscape) {
        this.context = context;
        for (String image : imageList) {
            if (!"".equals(image)) {
                this.imageList.add(image);
            }
        }
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough to match
        // them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.tabbed_image, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.imageInTab);
        String imageURL = "http://mobile.classifieds.example/General/ReadAttachment.aspx?qsUniqueString=" + imageList.get(position);
        // The image is scaled to fit inside the view without cropping. The logo drawable is shown
        // if the download fails.
        Picasso.with(context).load(imageURL).fit().centerInside().error(R.drawable.logo).into(imageView);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
