/*
 * Sends a card number and a list of offer ids to a web service as JSON, then reads the reply with
 * a Jackson mapper that ignores unknown properties. When the reply holds a non-null "offers"
 * array, the parsed CouponValidity list is handed to the CouponsFactory singleton, and a
 * CouponsAdded event is posted on the default EventBus. Every exception is caught and logged
 * inside run, so a failed call posts no event.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.CouponValidity;
import com.quatezo.android.models.pojos.OptIntegerDeserializer;
import com.quatezo.android.util.CouponsFactory;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddCouponsInCardTask implements AsyncExecutor.RunnableEx {

	private String cardId;
	private ArrayList<Integer> couponIdsToLoad;

	public AddCouponsInCardTask(String cardId, ArrayList<Integer> couponIdsToLoad) {
		this.cardId = cardId;
		this.couponIdsToLoad = couponIdsToLoad;
	}

	@Override
	public void run() throws Exception {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://ws2.catalog-api.example/api/v1/loadOffersToCardV2").openConnection();
			HttpHelper.addZpAuthHeader(urlConnection);
			HttpHelper.addZpUserAgent(urlConnection);
			urlConnection.addRequestProperty("Content-Type", "application/json");
			JSONObject jsonBody = new JSONObject();

			jsonBody.put("cardNumber", cardId);
			// The id list is wrapped as a JSON array, so ids 12 and 34 are sent as
			// "offers":[12,34].
			jsonBody.put("offers", new JSONArray(this.couponIdsToLoad));

			InputStream responseContent = null;

			Log.d("AddCouponsInCardTask", "Calling " + urlConnection.getURL().toString());
			try {
				responseContent = HttpHelper.executeHttpRequest(urlConnection, jsonBody.toString());
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				OptIntegerDeserializer.installInMapper(mapper);

				JsonNode response = mapper.readTree(responseContent);

				// A missing "offers" key and an explicit JSON null both skip the store step, but
				// the event below is still posted.
				if (response.has("offers") && response.get("offers").isNull() == false) {
					ArrayList<CouponValidity> couponIdsInCard = (ArrayList) mapper.readValue(response.get("offers"), new TypeReference<List<CouponValidity>>() {
					});

					CouponsFactory.getInstance().setOffersInCardIds(couponIdsInCard);
				}

				// Only reached once the response has been read and parsed, whether or not any
				// offers were stored.
				EventBus.getDefault().post(new CouponsAdded());

			} catch (HttpHelper.UnexpectedResponseCodeException ex) {
				Log.e("AddCouponsInCardTask", "Exception:", ex);
			}

		} catch (Exception e) {
			Log.e("AddCouponsInCardTask", "Exception:", e);
		}
	}

	/**
	 * Carries no data; subscribers read the updated ids from CouponsFactory.
	 */
	public static class CouponsAdded {
	}
}
