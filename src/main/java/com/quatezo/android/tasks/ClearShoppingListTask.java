/*
 * Asks the server to empty one device's shopping list for a shop, then rewrites the local
 * ShoppingProduct table from the list the server returns. Each returned item is stored and linked
 * to the Product row that has the same id. A map of all stored catalogs, keyed by label, is also
 * built. Both are posted in the ShoppingListLoaded event that GetShoppingListTask defines, so its
 * subscribers refresh. Any failure is logged and no event is posted.
 */
package com.quatezo.android.tasks;

import android.content.Context;
import android.util.Log;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingList;
import com.quatezo.android.models.pojos.ShoppingProduct;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ClearShoppingListTask implements AsyncExecutor.RunnableEx {

	private final Context context;
	private final long shopId;
	private final String deviceId;

	public ClearShoppingListTask(Context applicationContext, long shopId, String deviceId) {
		context = applicationContext;
		this.shopId = shopId;
		this.deviceId = deviceId;
	}

	@Override
	public void run() throws Exception {
		try {
			URL url = new URL(String.format(Locale.US, "https://ws2.catalog-api.example/api/v1/emptyShoppingList"));
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			HttpHelper.addZpUserAgent(urlConnection);
			HttpHelper.addZpAuthHeader(urlConnection);

			Log.d("ClearShoppingListTask", "Calling " + urlConnection.getURL().toString() + " for shop " + shopId);
			// The shop id is zero-padded to four digits, so shop 12 is sent as "shopId=0012" in a
			// form-encoded body.
			String requestBody = "udid=" + deviceId + "&shopId=" + String.format(Locale.US, "%04d", shopId);
			InputStream responseContent = HttpHelper.executeHttpRequest(urlConnection, requestBody);

			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Parse the response
			ShoppingList result = mapper.readValue(responseContent, ShoppingList.class);

			// Products left on the server list only cause a warning; they are still saved and
			// posted below.
			if (result.products.size() > 0) {
				Log.w("ClearShoppingListTask", "Shopping list warning: we emptied the shopping list correctly but there are still products!");
			}

			// Remove all existing objects from the database
			DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
			dbc.delete(ShoppingProduct.class, "");

			// Add each product from result in the database
			// At the same time we link the product this new shopping product is linked to
			List<ShoppingProduct> products = new ArrayList<>();
			for (ShoppingProduct p: result.products) {
				// The item is stored before its Product is looked up. The lookup uses the item's
				// own _id, so a shopping product and its Product are expected to share an id.
				dbc.put(p);
				p.product = dbc.get(Product.class, p._id);
				products.add(p);
			}

			// Map the catalogs by their label
			QueryResultIterable<Catalog> loaded = dbc.query(Catalog.class).query();
			// If two catalogs share a label, the one read last replaces the earlier one in the
			// map.
			Map<String, Catalog> catalogs = new HashMap<String, Catalog>();
			for (Catalog c: loaded) {
				catalogs.put(c.label,c);
			}
			// Closes the query cursor once the map is built, before the event is posted.
			loaded.close();

			EventBus.getDefault().post(new GetShoppingListTask.ShoppingListLoaded(products, catalogs));
		} catch (Exception e) {
			Log.e("ClearShoppingListTask", "Error while cleaning shopping list", e);
		}
	}
}
