/*
 * Shows the fixed credits layout and records an informations|credits page view with EulerianApi
 * when the screen is created.
 */
package com.quatezo.android.activities;

import android.os.Bundle;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;

public class InfoCreditsActivity extends ELeclercActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_credits);


        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/informations|credits").build());
    }
}
