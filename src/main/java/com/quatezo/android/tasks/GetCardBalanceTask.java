/*
 * Looks up a card's balance by sending its number and PIN as a form body and parsing the reply
 * into a CardBalance. Exactly one CardBalanceLoaded event is posted per run, and it covers three
 * outcomes. On success the balance is set and the error code is null. When the server reports an
 * error code above zero, the balance is null and the code is set. When any exception occurs, both
 * are null.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import com.quatezo.android.models.pojos.CardBalance;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GetCardBalanceTask implements AsyncExecutor.RunnableEx {
	private final String cardEan;
	private final String cardPin;

	public GetCardBalanceTask(String cardEan, String cardPin) {
		this.cardEan = cardEan;
		this.cardPin = cardPin;
	}

	@Override
	public void run() throws Exception {
		CardBalance balance = null;
		// Stays null unless the server answers with a positive error code.
		Integer loadErrorCode = null;
		try {
			// The URL and other HTTP call elements to query the webservice
			URL url = new URL(String.format(Locale.US, "https://ws.card-api.example/webservices/SoldeCarteV2.php?env=prod"));
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			HttpHelper.addZpUserAgent(urlConnection);
			HttpHelper.addZpAuthHeader(urlConnection);

			Log.d("GetCardBalanceTask", "Calling " + urlConnection.getURL().toString() + " for card " + this.cardEan);
			// Sent as form-encoded pairs, for example "card=<ean>&pin=<pin>".
			String requestBody = "card=" + this.cardEan + "&pin=" + this.cardPin;

			// Call the webservice
			InputStream responseContent = HttpHelper.executeHttpRequest(urlConnection, requestBody);
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Retrieve the response and process it
			balance = mapper.readValue(responseContent, CardBalance.class);

			// Zero or a negative code counts as success. A code of 3 turns the outcome into a null
			// balance with error code 3.
			if (balance.errorcode > 0) {
				Log.e("GetCardBalanceTask", "Error code returned loading the card balance: " + balance.errorcode);

				loadErrorCode = balance.errorcode;
				balance = null;
			}
		} catch (Exception e) {
			// Only a warning is logged here. The event below then carries whatever values were set
			// before the failure, which is null for both when parsing fails.
			Log.w("GetCardBalanceTask", "Error loading card balance: " + e.toString());
		}

		// Posted outside the try block, so every path reports a result.
		EventBus.getDefault().post(new CardBalanceLoaded(balance, loadErrorCode));
	}

	/**
	 * Subscribers tell the outcomes apart by checking which of the two getters returns null.
	 */
	public static class CardBalanceLoaded {
		private final CardBalance cardBalance;
		private final Integer errorCode;

		public CardBalanceLoaded(CardBalance cardBalance, Integer errorCode) {
			this.cardBalance = cardBalance;
			this.errorCode = errorCode;
		}

		public CardBalance getCardBalance() {
			return cardBalance;
		}

		public Integer getErrorCode() {
			return errorCode;
		}
	}
}
