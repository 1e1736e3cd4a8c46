package com.quatezo.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Sort choices for the products spinner. The given layout is used for the rows and the drop-down.
 */
public class ProductSortAdapter extends ArrayAdapter<String> {

    public ProductSortAdapter(Context context, int layoutResId, String[] entries) {
        super(context, layoutResId, entries);
    }
}
