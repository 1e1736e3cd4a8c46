/*
 * Grid adapter that binds each Category into a CategoryView, reusing a recycled view when the grid
 * supplies one. It also tags the view's photo with a transition name built from the category id,
 * for a shared-element transition.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Category;
import com.quatezo.android.views.CategoryView;

import java.util.List;

/**
 * Grid of categories. Each photo's transition name is the category id, as passed on a click.
 */
public class CategoriesAdapter extends BaseAdapter {
    private final Context context;
    private final List<Category> categories;

    public CategoriesAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public Category getItem(int position) {
        return this.categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the category
        // itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryView item;

        if (convertView == null) {
            item = new CategoryView(this.context);
        } else {
            // Only CategoryViews are created here, so any recycled view can safely be cast to one.
            item = (CategoryView) convertView;
        }

        Category category = this.categories.get(position);
        item.setCategory(category);
        // The name is set on every bind, so a recycled view drops its previous category's name.
        ViewCompat.setTransitionName(item.findViewById(R.id.photo_image), category._id.toString());
        return item;
    }
}
