package com.quatezo.android.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.NavigationDrawerAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.Zone;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Brings the local catalog list in line with the server list for a shop, matching catalogs by
 * label. A changed md5 drops a catalog's cached pages, products and zones.
 */
public class GetCatalogsTask implements AsyncExecutor.RunnableEx {

	private final Context context;
	private final long shopId;
	private final boolean eagerFromDb;

	public GetCatalogsTask(Context applicationContext, long shopId, boolean eagerFromDb) {
		this.context = applicationContext;
		this.shopId = shopId;
		this.eagerFromDb = eagerFromDb;
	}

	@Override
	public void run() throws Exception {
		try {
			DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));

			List<Catalog> catalogs = new ArrayList<Catalog>();

			// Pull catalogs from the database
			QueryResultIterable<Catalog> results = dbc.query(Catalog.class).query();
			for (Catalog catalog : results) {
				catalogs.add(catalog);
			}
			results.close();

			Collections.sort(catalogs);

			// With eagerFromDb, listeners can receive CatalogsLoaded twice: the local list first,
			// then the synced one.
			if (eagerFromDb) {
				// Notify the application we already have catalogs
				EventBus.getDefault().post(new CatalogsLoaded(new ArrayList<Catalog>(catalogs)));
			}

			// Try to do an updated call to the catalogs webservice
			URL url = new URL(String.format(Locale.US, "http://ws.catalog-api.example/api/v1/catalogsForShop/%1$04d?api-key=YOUR_API_KEY", this.shopId));
			// The shop id is zero-padded to four digits, e.g. 7 becomes "0007".
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			HttpHelper.addZpUserAgent(urlConnection);

			InputStream responseContent = HttpHelper.executeHttpRequest(urlConnection, null);

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Parse the response
			List<Catalog> result = mapper.readValue(responseContent, new TypeReference<List<Catalog>>() {
			});

			boolean hasChange = false;
			int unreadCount = 0;

			// Loop through all catalogs and update the existing catalogs
			HashSet<String> catalogsLabels = new HashSet<String>();
			for (Catalog c : result) {
				Catalog found = null;

				// Find the matching local catalog by label
				for (Catalog local : catalogs) {
					if (local.label.equals(c.label)) {
						found = local;
						break;
					}
				}

				if (found != null) {
					// Any md5 difference counts as an update.
					boolean updated = !c.md5.equals(found.md5);

					// The unread flag is only ever set here, never cleared.
					found.isUnread = found.isUnread || updated;

					if (updated) {
						hasChange = true;
						// Nulling the progress makes an updated catalog show as not yet
						// downloaded.
						found.syncProgress = null; // Reset the sync status if an update is available
						found.md5 = c.md5;
						// The catalog was updated: remove everything in the database for it
						clearPageData(dbc, found);
						Log.d("GetCatalogsTask", "Catalog " + c.code + " was updated; existing data was removed");
					}

					dbc.put(found);
					if (found.isUnread) {
						unreadCount++;
					}
				} else {
					Log.d("GetCatalogsTask", "New catalog " + c.code + " now available");

					hasChange = true;
					c.isUnread = true;
					c.syncProgress = null;
					dbc.put(c);
					unreadCount++;

					// Added so the removal pass below keeps it. A later server entry with the same
					// label will match it.
					catalogs.add(c);
				}

				catalogsLabels.add(c.label);
			}

			// Delete local catalogs that are not in the server list anymore
			for (Iterator<Catalog> iterator = catalogs.iterator(); iterator.hasNext(); ) {
				Catalog catalog = iterator.next();

				// Removing through the iterator keeps the loop valid while dropping catalogs
				// absent from the server list.
				if (!catalogsLabels.contains(catalog.label)) {
					// This catalog is part of the data we have but not part of the server result, remove its data
					Log.d("GetCatalogsTask", "Removing old catalog " + catalog.label + " from the database (including products, zones and pages)");
					hasChange = true;

					clearPageData(dbc, catalog);
					dbc.delete(catalog);
					iterator.remove();
				}
			}

			Collections.sort(catalogs);

			// An empty list is always posted so the UI can leave its loading state even when
			// nothing changed.
			if (hasChange || catalogs.isEmpty()) {
				// Send out the message so we can update the UI
				EventBus.getDefault().post(new CatalogsLoaded(catalogs));
			}

			// Posted on every successful sync, including when the unread count is 0.
			EventBus.getDefault().post(new MainActivity.Events.ContentCountChanged(NavigationDrawerAdapter.ITEM_PROSPECTUS, unreadCount));
		} catch (Exception e) {
			Log.e("GetCatalogsTask", e.toString());

			// On failure listeners receive a null list and must handle it.
			EventBus.getDefault().post(new CatalogsLoaded(null));
		}
	}

	/**
	 * Deletes a catalog's products, zones and pages; the catalog row itself is left for the
	 * caller.
	 */
	private void clearPageData(DatabaseCompartment dbc, Catalog catalog) {
		// Remove products in this group of pages, making sure not to remove any shopping list item
		ContentValues v = new ContentValues(1);
		v.putNull("rayonId"); // Disconnect shopping list items from zones since they'll be removed
		dbc.update(Product.class, v, "catalogId = ?", Long.toString(catalog._id));
		// Products of other catalogs and section products keep their rayonId; the second condition
		// only matches products already tied to neither a catalog nor a rayon.
		dbc.delete(Product.class, "catalogId = ? OR (catalogId IS NULL AND rayonId IS NULL)", Long.toString(catalog._id));

		// Remove zones
		dbc.delete(Zone.class, "catalogId = ?", Long.toString(catalog._id));

		// Then remove pages
		dbc.delete(Page.class, "catalogId = ?", Long.toString(catalog._id));
	}

	public static class CatalogsLoaded {
		private final List<Catalog> catalogs;

		public CatalogsLoaded(List<Catalog> catalogs) {
			this.catalogs = catalogs;
		}

		public List<Catalog> getCatalogs() {
			return catalogs;
		}
	}
}
