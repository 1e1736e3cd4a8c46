package com.pelsanex.eulerian.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

/**
 * Queues tracking hits in the database and sends them from a background thread. A hit stays queued
 * until the tracking server answers it with a 2xx code.
 */
public class EulerianApi {

    private static EulerianApi instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;

    public static EulerianApi getInstance() {
        if(instance == null) {
            instance = new EulerianApi();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void track(EulerianProperties properties) {
        final EulerianProperties hit = properties.copy();
        executor.execute(() -> {
            DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
            dbc.put(hit);
            sendStoredHits(dbc);
        });
    }

    /**
     * Sends the queued hits in order and stops at the first failure, leaving the rest for the
     * next round.
     */
    private void sendStoredHits(DatabaseCompartment dbc) {
        final String trackingUrl = context.getString(R.string.eulerian_tracking_url);
        List<EulerianProperties> hits = dbc.query(EulerianProperties.class).list();
        for (EulerianProperties stored : hits) {
            try {
                // Values are stored raw, so everything but the separators is percent-encoded.
                URL url = new URL(trackingUrl + "?" + Uri.encode(stored.fullQueryString, "&="));
                HttpURLConnection request = (HttpURLConnection) url.openConnection();
                int responseCode = request.getResponseCode();
                request.disconnect();
                if (responseCode < 200 || responseCode >= 300) {
                    Log.w("EulerianApi", "Tracking answered " + responseCode + ", will retry later");
                    return;
                }
                dbc.delete(stored);
            } catch (Exception e) {
                Log.w("EulerianApi", "Tracking failed, will retry later: " + e);
                return;
            }
        }
    }
}
