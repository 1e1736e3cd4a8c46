/*
 * Shows sections as SectionView rows, each with the product count stored in counts under the
 * section's id. The section list and the counts map can be replaced separately, and each
 * replacement redraws the list.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.Section;
import com.quatezo.android.views.SectionView;

import java.util.List;

public class SectionsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Product counts keyed by section id as an int.
     */
    private SparseIntArray counts;
    private List<Section> sections;

    public SectionsAdapter(Context context, List<Section> sections, SparseIntArray counts) {
        this.context = context;
        this.sections = sections;
        this.counts = counts;
    }

    /**
     * Replaces the sections but keeps the counts, which are still matched by section id.
     */
    public void updateRayons(List<Section> sections) {
        this.sections = sections;
        this.notifyDataSetChanged();
    }

    public void updateCounts(SparseIntArray productCounts) {
        this.counts = productCounts;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.sections.size();
    }

    @Override
    public Section getItem(int position) {
        return this.sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionView item;

        // Recycled rows are reused as they are; setSection refills them.
        if (convertView == null) {
            item = new SectionView(this.context);
        } else {
            item = (SectionView) convertView;
        }

        Section section = this.sections.get(position);
        // A section missing from counts shows 0, the default passed to get.
        item.setSection(section, this.counts.get(section._id.intValue(), 0));
        return item;
    }
}
