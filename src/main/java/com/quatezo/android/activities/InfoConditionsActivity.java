/*
 * Shows the conditions text, which is stored as an HTML string resource and run through
 * Html.fromHtml so its markup renders as styled text. It also records an informations|cgu page
 * view with EulerianApi.
 */
package com.quatezo.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;

public class InfoConditionsActivity extends ELeclercActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_conditions);

        TextView conditionsText = (TextView) findViewById(R.id.conditions_text);
        conditionsText.setText(Html.fromHtml(getString(R.string.info_cgu)));

        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/informations|cgu").build());
    }
}
