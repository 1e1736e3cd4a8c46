package com.quatezo.android;

import android.app.Application;

import com.localytics.android.Localytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.db.CupboardDBHelper;

public class QuatezoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Opening the database first registers the entities on the annotation-aware Cupboard that
        // every CupboardFactory.cupboard() call then uses.
        CupboardDBHelper.getConnection(this);

        // Keeps the default unlimited disk cache: CatalogPageAdapter relies on getDiskCache().get(url) never being null.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);

        EulerianApi.getInstance().init(this);
        Localytics.integrate(this);
    }
}
