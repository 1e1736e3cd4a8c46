package com.quatezo.android.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.Zone;
import com.quatezo.android.util.ImageUrls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Downloads one catalog's pages, products and zones into the database, then pre-caches its images.
 * Each step stores and posts a progress percent: 2, 10, 25, 30, 33, then up to 100 over the pages.
 * The load stops at the next step after a matching CancelLoading.
 */
public class GetCatalogTask implements AsyncExecutor.RunnableEx {

	private final Context context;
	private long catalogId;
	private final String catalogLabel;
	private volatile boolean cancelled = false;

	public GetCatalogTask(Context applicationContext, long catalogId) {
		this.context = applicationContext;
		this.catalogId = catalogId;
		this.catalogLabel = null;
	}

	/**
	 * catalogId is set once the catalog is found, so a CancelLoading with its id stops this task too.
	 */
	public GetCatalogTask(Context applicationContext, String catalogLabel) {
		this.context = applicationContext;
		this.catalogId = 0;
		this.catalogLabel = catalogLabel;
	}

	@Override
	public void run() throws Exception {
		DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
		Catalog catalog = null;
		try {
			if (catalogLabel == null) {
				catalog = dbc.get(Catalog.class, catalogId);
			} else {
				catalog = dbc.query(Catalog.class).withSelection("label = ?", catalogLabel).get();
			}

			// An unknown catalog ends the task without any progress event.
			if (catalog == null) {
				return;
			}
			catalogId = catalog._id;

			// Start listening to cancellation requests
			EventBus.getDefault().register(this);

			// Report that we started working on the sync
			if (reportAndContinue(dbc, catalog, 2))
				return;

			// The label is inserted into the URL unchanged. Unlike the card calls, no auth header
			// is added.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format(Locale.US, "http://ws.catalog-api.example/api/v1/catalog/%1$s?api-key=YOUR_API_KEY", catalog.label)).openConnection();
			HttpHelper.addZpUserAgent(urlConnection);

			Log.d("GetCatalogTask", "Calling " + urlConnection.getURL().toString());

			InputStream responseContent = HttpHelper.executeHttpRequest(urlConnection, null);

			// See if we must cancel
			if (reportAndContinue(dbc, catalog, 10)) return;

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			OptIntegerDeserializer.installInMapper(mapper);

			CatalogData catalogData = mapper.readValue(responseContent, CatalogData.class);

			// See if we must cancel
			if (reportAndContinue(dbc, catalog, 25)) return;

			// Save the pages and products
			for (Page page : catalogData.pages) {
				// Link the page to the catalog
				page.catalogId = catalog._id;
				// Copy name and number out of the nested page object so the stored row carries
				// them.
				page.image = page.page.name;
				page.number = page.page.number;

				// Save the page
				dbc.put(page);

				// Save its products
				for (Product p : page.products) {
					// An existing product row wins over the response's copy. Only its catalogId,
					// pageId and pageNumber are overwritten.
					Product product = dbc.get(Product.class, p._id);
					product = product != null ? product : p;
					product.catalogId = catalog._id;
					product.pageId = page._id;
					product.pageNumber = page.number;
					dbc.put(product);
				}

				// Save its zones
				for (Zone zone : page.zones) {
					zone.catalogId = catalog._id;
					zone.pageId = page._id;
				}
				dbc.put(page.zones.toArray());
			}

			// Record the catalog type
			catalog.type = catalogData.catalog.type;
			// Stored after all pages so the type is saved with the final catalog row.
			dbc.put(catalog);

			// See if we must cancel
			if (reportAndContinue(dbc, catalog, 30)) return;

			// Pre-load images in the ImageLoader
			DisplayImageOptions coverDisplayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).decodingOptions(new BitmapFactory.Options() {{
				// Bounds-only decoding lets the images be fetched and cached on disk without
				// keeping the bitmaps.
				inJustDecodeBounds = true;
			}}).build();

			ImageLoader.getInstance().loadImageSync(ImageUrls.getCoverUrl(catalog.cover), coverDisplayOptions);

			// See if we must cancel
			if (reportAndContinue(dbc, catalog, 33)) return;

			float progress = 33f;
			// The remaining 67 points are split evenly over the pages, e.g. 10 pages gives 6.7 per
			// page and ends at round(100.0) = 100. With no pages the loop never runs.
			float singleStep = 67f / catalogData.pages.size();

			// Pre-load all the page images
			for (Page page : catalogData.pages) {
				// Pages without an image still advance the progress.
				if (page.image != null) {
					ImageLoader.getInstance().loadImageSync(ImageUrls.getPageUrl(catalog.path, page.image, false, true), coverDisplayOptions);
				}

				// See if we must cancel
				progress += singleStep;
				if (reportAndContinue(dbc, catalog, Math.round(progress))) return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After a failure the catalog shows as not downloaded, as after a cancel.
			if (catalog != null) {
				reportAndContinue(dbc, catalog, null);
			}
		} finally {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Cancels only a task whose catalogId equals the requested one.
	 */
	public void onEventMainThread(CancelLoading cancel) {
		if (this.catalogId == cancel.getCatalogId()) {
			this.cancelled = true;
		}
	}

	/**
	 * Stores and posts the catalog on every call. Once cancelled, syncProgress is cleared and true
	 * is returned, and the caller must stop.
	 */
	private boolean reportAndContinue(DatabaseCompartment dbc, Catalog catalog, Integer progress) {
		// The catalog has been cancelled: clear the sync progress
		if (this.cancelled) {
			catalog.syncProgress = null;
		} else {
			catalog.syncProgress = progress;
		}

		dbc.put(catalog);
		EventBus.getDefault().post(new CatalogLoadProgress(catalog));

		return this.cancelled; // Returns if we need to cancel or not
	}

	private static class CatalogData {
		public CatalogMeta catalog;
		public List<Page> pages;
	}

	public static class CatalogMeta {
		public int nbpage;
		public String label;
		public String link;
		public String cover;
		public String md5;
		public String banneriPhone;
		public String banneriPad;
		public int type;
	}

	public static class CatalogLoadProgress {
		private final Catalog catalog;

		public CatalogLoadProgress(Catalog catalog) {
			this.catalog = catalog;
		}

		public Catalog getCatalog() {
			return catalog;
		}
	}

	public static class CancelLoading {
		private final long catalogId;

		public CancelLoading(long catalogId) {
			this.catalogId = catalogId;
		}

		public long getCatalogId() {
			return catalogId;
		}
	}
}
