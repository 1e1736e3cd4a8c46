/*
 * Shows one or more products as swipeable pages and lets the user share the current one. It is
 * started in one of two ways. With a numeric product id, the product is fetched in the background
 * each time the activity resumes, and the result arrives through EventBus in onEventMainThread.
 * Otherwise it receives a ready list of parcelable products plus a start index. Both paths fill
 * the shared products list before attaching ProductPagesAdapter. Sharing reads the page the pager
 * currently shows, which is why getCurrentProduct checks that both products and pager exist.
 */
package com.quatezo.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.fragments.ProductFragment;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.tasks.GetProductByCrc;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

public class ProductActivity extends ELeclercActivity {
    public static final String EXTRA_PRODUCT_ID = "product_id";

    private String productId;
    private ViewPager pager;
    private List<Product> products;
    /**
     * Passed to every ProductFragment; it is only read from the intent in list mode and is reset
     * to false when a product is loaded by id.
     */
    private boolean fromShopping;

    /**
     * Keeps the title in step with the page, e.g. moving to index 2 of 5 products formats the
     * string with 3 and 5.
     */
    private ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setTitle(getString(R.string.product_productpage, position + 1, products.size()));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // Needed so the Product parcelables in the extras can be unmarshalled with the app's class
        // loader.
        getIntent().setExtrasClassLoader(Product.class.getClassLoader());
        if (getIntent().hasExtra(EXTRA_PRODUCT_ID)) {
            productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        } else {
            products = getIntent().getParcelableArrayListExtra("products");
            fromShopping = getIntent().getBooleanExtra("from_shopping", false);
            final int initPosition = getIntent().getIntExtra("product_highlight", 0);
            // When no list was passed, the single "product" extra is wrapped; it may itself be
            // null, which the next check catches.
            if (products == null) {
                products = new ArrayList<>();
                products.add((Product) getIntent().getParcelableExtra("product"));
            }

            // Leaves at once rather than building a pager over no product.
            if (products.isEmpty() || products.get(0) == null) {
                finish();
                return;
            }

            // Set explicitly because selecting the start page below need not report a page change.
            setTitle(getString(R.string.product_productpage, initPosition + 1, products.size()));

            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(new ProductPagesAdapter(getSupportFragmentManager()));
            pager.addOnPageChangeListener(onPageChanged);
            // Called after the adapter is set, otherwise the pager has no pages to move to.
            pager.setCurrentItem(initPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register EventBus listener
        EventBus.getDefault().register(this);

        // productId is set only in id mode; list mode skips loading.
        if (productId != null && !productId.isEmpty()) {
            Integer crc;
            try {
                // A non-numeric id such as "abc" cannot be looked up, so the activity closes.
                crc = Integer.parseInt(productId);
            } catch (NumberFormatException e) {
                finish();
                return;
            }

            AsyncExecutor.create().execute(
                    new GetProductByCrc(this, crc));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister EventBus listener
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                shareProduct();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the product has been loaded.
     * Called on Main Thread
     *
     * @param event the loaded product event
     */
    public void onEventMainThread(GetProductByCrc.ProductLoaded event) {
        // Set Title
        setTitle(event.getProduct().label);
        // Products loaded by id are never shown in shopping mode.
        fromShopping = false;

        // Setup Viewpager
        products = new ArrayList<>();
        // Replaces any earlier list with this one product and rebuilds the adapter, so the pager
        // shows a single page.
        products.add(event.getProduct());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ProductPagesAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(onPageChanged);
    }

    private void shareProduct() {
        // Null until a product is loaded in id mode, so sharing then does nothing.
        final Product product = getCurrentProduct();

        if (product == null) {
            Log.d("ProductActivity", "Current product is null");
            return;
        }

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*"); // The type of what we are sending

        String message = getString(R.string.share_header) + "\n\n"
                + getString(R.string.share_explanation) + "\n\n"
                + (product.label != null ? product.label : "") + "\n\n"
                + (product.description != null ? product.description : "") + "\n\n"
                + (product.mention != null ? product.mention : "") + "\n\n"
                + "\n\n" + getString(R.string.share_footer);

        // Setup text in intent extra
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + "\n\n");
        // SMS apps read "sms_body" instead of EXTRA_TEXT; the EXTRA_TEXT copy gets two extra
        // trailing newlines.
        sendIntent.putExtra("sms_body", message);

        // --- FORMAT IMAGE URL
        final DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));

        Catalog catalog = null;

        // Scans every stored catalog and keeps the first whose code equals the product's
        // catalogCode; catalog stays null when none matches.
        if (product != null && product.catalogCode != null) {
            QueryResultIterable<Catalog> catalogs = dbc.query(Catalog.class).query();
            for (Catalog c : catalogs) {
                if (c.code.equals(product.catalogCode)) { // Take the catalog matching the product
                    catalog = c; break;
                }
            }
            // Closes the query cursor once the match is found or the rows run out.
            catalogs.close();
        }

        String[] imageUrls = product.getUrlImages(catalog);
        // Only the first image is attached; without any URL the chooser opens with text only.
        if(imageUrls.length>0) {
            ImageLoader.getInstance().loadImage(imageUrls[0], new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUrl, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUrl, View view, FailReason failReason) {
                    // Failure, cancellation and success all end in startShare, so the chooser
                    // always opens and only the attachment varies.
                    startShare();
                }

                @Override
                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                    Uri bmpUri = null;
                    try {
                        // The timestamp gives each share its own file in the public Downloads
                        // folder.
                        File file = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), "share_image_" + System.currentTimeMillis() + ".png");
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 90 has no effect.
                        loadedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                        bmpUri = Uri.fromFile(file);
                    } catch (IOException e) {
                        // On a write error bmpUri stays null and the intent goes out with a null
                        // stream.
                        e.printStackTrace();
                    }

                    // Put image in intent
                    sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

                    startShare();
                }

                @Override
                public void onLoadingCancelled(String imageUrl, View view) {
                    startShare();
                }

                private void startShare() {
                    // Start activity share
                    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_product_to)));
                }
            });
        }else{
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_product_to)));
        }
    }

    private Product getCurrentProduct() {
        // Nothing to share until the product has been loaded
        if (products == null || pager == null) {
            return null;
        }
        // The pager index points into products because the adapter's count is products.size().
        return products.get(pager.getCurrentItem());
    }

    private class ProductPagesAdapter extends FragmentStatePagerAdapter {
        public ProductPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Product product = products.get(position);
            // Builds a fresh fragment for each requested position; the state adapter may drop and
            // rebuild off-screen pages.
            return ProductFragment.build(product, fromShopping);
        }

        @Override
        public int getCount() {
            return products.size();
        }
    }
}
