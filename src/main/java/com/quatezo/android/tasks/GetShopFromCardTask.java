/*
 * Asks the web service which shop a card number (cardEan) belongs to. It posts the answer,
 * together with the shop the caller had selected, as a ShopFromCardLoaded event on the default
 * EventBus. The request carries the user-agent and auth headers, and the JSON reply is read as a
 * tree instead of being bound to a class.
 */
package com.quatezo.android.tasks;

import android.util.Log;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GetShopFromCardTask implements AsyncExecutor.RunnableEx {

    private final String cardEan;
    private final long selectedShop;

    public GetShopFromCardTask(String cardEan, long selectedShop) {
        this.cardEan = cardEan;
        this.selectedShop = selectedShop;
    }

    @Override
    public void run() throws Exception {

        URL url = new URL(String.format(Locale.US, "https://ws2.shopapi.example/api/v1/getShopFromCard?card=%1$s", cardEan));
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        HttpHelper.addZpUserAgent(urlConnection);
        HttpHelper.addZpAuthHeader(urlConnection);
        Log.d("GetShopFromCardTask", "Calling " + urlConnection.getURL().toString());

        // Nothing is caught here, so a failed request or an unparsable reply propagates out of run
        // to the executor, and no ShopFromCardLoaded is posted.
        InputStream in = HttpHelper.executeHttpRequest(urlConnection, null);

        ObjectMapper mapper = new ObjectMapper();
        JsonNode response = mapper.readTree(in);

        // Stays null unless the reply has state equal to OK and a non-null shopId. For example,
        // {"state":"OK","shopId":42} yields 42, while a missing or null shopId, or any other
        // state, leaves null.
        Long shopForCard = null;

        if(response.has("state") && response.get("state").asText().equals("OK")) {
            if(response.has("shopId") && !response.get("shopId").isNull()) {
                shopForCard = response.get("shopId").asLong();
            }
        }

        EventBus.getDefault().post(new ShopFromCardLoaded(shopForCard, selectedShop));

    }

    /**
     * selectedShop is passed through unchanged so subscribers can compare it with shopForCard,
     * which is null when no shop was found.
     */
    public static class ShopFromCardLoaded {

        private final Long shopForCard;
        private final long selectedShop;

        public ShopFromCardLoaded(Long shopForCard, long selectedShop) {
            this.shopForCard = shopForCard;
            this.selectedShop = selectedShop;
        }

        public Long getShopForCard() {
            return shopForCard;
        }

        public long getSelectedShop() {
            return selectedShop;
        }
    }

}
