/*
 * Pager adapter that builds a fresh ImageView for each ad page, loads the image through the shared
 * ImageLoader and opens the ad's action with an ACTION_VIEW intent when tapped. The view itself
 * serves as the page key: destroyItem removes it and isViewFromObject compares it by identity.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatezo.android.models.pojos.Ad;

import java.util.List;

/**
 * One banner image per ad. The image comes from the ad's url; a tap opens its action link.
 */
public class AdsAdapter extends PagerAdapter {
    private final Context context;
    private final List<Ad> ads;

    public AdsAdapter(Context context, List<Ad> ads) {
        this.context = context;
        this.ads = ads;
    }

    @Override
    public int getCount() {
        return ads.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Ad ad = ads.get(position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(ad.url, imageView);
        // The lambda captures this page's ad, so each page opens its own link.
        imageView.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.action))));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the very view it adds to the
        // container.
        return view == object;
    }
}
