/*
 * Pages through sections with one SectionProductsFragment per section, built from the shop id, the
 * section's category id, the shared category name, and the section's id and name.
 * FragmentStatePagerAdapter calls getItem when it needs the fragment for a page, and the page
 * count follows the sections list.
 */
package com.quatezo.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quatezo.android.fragments.SectionProductsFragment;
import com.quatezo.android.models.pojos.Section;

import java.util.List;

public class SectionsPageAdapter extends FragmentStatePagerAdapter {
    private List<Section> sections;
    private Long shopId;
    private String categoryName;

    public SectionsPageAdapter(FragmentManager fm, List<Section> sections, Long shopId, String categoryName) {
        super(fm);
        this.sections = sections;
        this.shopId = shopId;
        this.categoryName = categoryName;
    }

    @Override
    public Fragment getItem(int position) {
        Section section = this.sections.get(position);
        // Builds a new fragment on each call; the last argument is always false here.
        return SectionProductsFragment.build(shopId, section.categoryId, this.categoryName, section._id, section.name, false);
    }

    @Override
    public int getCount() {
        return this.sections.size();
    }
}
