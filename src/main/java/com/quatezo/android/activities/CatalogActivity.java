/*
 * Opens one catalog found in the local Cupboard database by label or by id from the intent, and
 * finishes when the intent, the catalog or its pages are missing. When sync is incomplete it
 * starts a background task for that catalog id, then reads the stored pages. It marks the catalog
 * read, recounts unread catalogs and posts the count on the event bus for the drawer entry. The
 * title shows the validity date range, and the content is either a web view on the catalog link or
 * a pager over its pages whose adapter also listens to page changes.
 */
package com.quatezo.android.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.adapters.CatalogPageAdapter;
import com.quatezo.android.adapters.NavigationDrawerAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.tasks.GetCatalogTask;
import com.quatezo.android.views.ViewPagerFixed;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

/**
 * Suppressed because JavaScript is enabled on the web view below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CatalogActivity extends ELeclercActivity {
    /**
     * Checked before the id extra, so when both are present the label wins.
     */
    public static final String EXTRA_CATALOG_LABEL = "catalog_label";
    public static final String EXTRA_CATALOG_ID    = "catalog_id";

    private ViewPagerFixed pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
        } else {
            setContentView(R.layout.activity_catalog);

            Catalog catalog = null;

            if (getIntent().hasExtra(EXTRA_CATALOG_LABEL)) {
                catalog = loadCatalog(getIntent().getStringExtra(EXTRA_CATALOG_LABEL));
            } else if (getIntent().hasExtra(EXTRA_CATALOG_ID)) {
                // The -1 default is only used if the extra exists but is not a long.
                catalog = loadCatalog(getIntent().getLongExtra(EXTRA_CATALOG_ID, -1));
            }

            if (catalog == null) {
                if (getIntent().hasExtra(EXTRA_CATALOG_LABEL))
                    Log.e("", "Could not find catalog with label :" + getIntent().getStringExtra(EXTRA_CATALOG_LABEL));
                else if (getIntent().hasExtra(EXTRA_CATALOG_ID))
                    Log.e("", "Could not find catalog with id :" + getIntent().getLongExtra(EXTRA_CATALOG_ID, -1));
                finish();
            } else {
                // syncProgress is boxed: null or any value other than 100 starts the task, while
                // the pages already stored are still shown below.
                if (catalog.syncProgress == null || catalog.syncProgress != 100) {
                    AsyncExecutor.create().execute(new GetCatalogTask(this, catalog._id));
                }



                DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));
                QueryResultIterable<Page> pages = dbc.query(Page.class).withSelection("catalogId = ?", Long.toString(catalog._id)).query();

                // get(false) reads the first row without closing the cursor; with no rows the
                // cursor is closed and the activity finishes.
                if (pages == null || pages.get(false) == null) {
                    if (pages != null) pages.close();
                    finish();
                    return;
                }

                List<Page> pagesList = new ArrayList<>();

                // Copies all rows into a list so the cursor can be closed before the adapter uses
                // them.
                for (Page page : pages)
                    pagesList.add(page);
                pages.close();

                // removes the "new" from this catalog
                catalog.isUnread = false;
                // Saving before the count below means this catalog is no longer counted as unread.
                dbc.put(catalog);

                int newCount = 0;
                QueryResultIterable<Catalog> catalogs = dbc.query(Catalog.class).query();
                for (Catalog c : catalogs)
                    if (c.isUnread)
                        ++newCount;
                catalogs.close();

                EventBus.getDefault().post(new MainActivity.Events.ContentCountChanged(NavigationDrawerAdapter.ITEM_PROSPECTUS, newCount));

                SimpleDateFormat veryshortFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
                // Dates are stored in seconds and multiplied by 1000 for milliseconds; e.g. 86400
                // formats as "02/01" in UTC, with the device time zone applied.
                setTitle(getString(R.string.prospectus_validity, veryshortFormat.format(new Date(catalog.startDate * 1000L)), veryshortFormat.format(new Date(catalog.endDate * 1000L))));

                pager = (ViewPagerFixed) findViewById(R.id.pager);

                if (!TextUtils.isEmpty(catalog.link)) {
                    final WebView webView = (WebView)findViewById(R.id.webview);
                    webView.getSettings().setJavaScriptEnabled(true);

                    // Returning true cancels every link navigation, so the view stays on the
                    // catalog link.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return true;
                        }
                    });

                    webView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                        // When there is no web history the listener returns false
                                        // and the activity handles back as usual.
                                        if (webView.canGoBack()) {
                                            webView.goBack();
                                            return true;
                                        }
                                        break;
                                }
                            }
                            return false;
                        }
                    });

                    webView.loadUrl(catalog.link);
                    webView.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.GONE);
                } else {
                    CatalogPageAdapter catalogPageAdapter = new CatalogPageAdapter(this, catalog._id, catalog.path, pagesList, pager);

                    pager.setAdapter(catalogPageAdapter);
                    pager.addOnPageChangeListener(catalogPageAdapter);
                    // The pager does not report its initial page to listeners, so page 0 is passed
                    // to the adapter by hand.
                    catalogPageAdapter.onPageSelected(0);
                }

                // Tracking path is "/prospectus|" followed by the catalog code.
                EulerianApi.getInstance().track(
                        new EulerianProperties.Builder<>(
                                "/prospectus|" + catalog.code
                        ).build()
                );
            }
        }
    }

    private Catalog loadCatalog(String label) {
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));
        // Returns the first catalog with that label, or null, which makes onCreate finish.
        return dbc.query(Catalog.class).withSelection("label = ?", label).get();
    }

    private Catalog loadCatalog(Long id) {
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(this));
        // Looks up by primary key; null when no row has that id.
        return dbc.get(Catalog.class, id);
    }
}
