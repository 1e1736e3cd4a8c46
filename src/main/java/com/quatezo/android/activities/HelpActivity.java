/*
 * Shows the help pages in a swipeable ViewPager backed by HelpPageAdapter. It also records a
 * /tutorial page view with EulerianApi each time the screen is created.
 */
package com.quatezo.android.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.adapters.HelpPageAdapter;

public class HelpActivity extends ELeclercActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ((ViewPager) findViewById(R.id.help_pager)).setAdapter(new HelpPageAdapter(this));

        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/tutorial").build());
    }
}
