/*
 * Shows the sections of one category as swipeable pages and keeps the activity title on the
 * current section's name. build stores the category and section ids both in fields and in the
 * arguments, and onCreate reads them back from the arguments. onActivityCreated resolves the
 * category, keeps only sections that have a product-count row in the database, and hands them to
 * SectionsPageAdapter with the selected shop and category name. The page listener and the initial
 * selection both set the title from the same filtered list.
 */
package com.quatezo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatezo.android.R;
import com.quatezo.android.adapters.SectionsPageAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Category;
import com.quatezo.android.models.pojos.CategoryProductCount;
import com.quatezo.android.models.pojos.Section;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

public class ProductsFragment extends ELeclercFragment {
    private Category category;
    private Long categoryId;
    private Long sectionId;

    /**
     * pager and sections stay null when the category is not found.
     */
    private ViewPager pager;
    private List<Section> sections;

    /**
     * The ids also go into the arguments Bundle, so they are restored when the system recreates
     * the fragment.
     */
    public static ProductsFragment build(Long categoryId, Long sectionId) {
        ProductsFragment pf = new ProductsFragment();

        pf.categoryId = categoryId;
        pf.sectionId = sectionId;

        Bundle b = new Bundle();
        b.putSerializable("category_id", categoryId);
        b.putSerializable("section_id", sectionId);
        pf.setArguments(b);

        return pf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading back from the arguments restores the ids after recreation, when build's field
        // assignments are lost.
        categoryId = (Long) getArguments().getSerializable("category_id");
        sectionId = (Long) getArguments().getSerializable("section_id");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Ids are compared with equals, so boxed Long values match by value; with no match, an
        // error is logged and the pager is never set up.
        for (Category c : Category.getAllCategories(getActivity())) {
            if (c._id.equals(categoryId)) {
                category = c;
                break;
            }
        }

        if (category == null) {
            Log.e("ProductsFragment", "Tried to get category " + categoryId + " but this does not exist!");
            return;
        }

        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity()));
        SparseIntArray counts = new SparseIntArray();

        QueryResultIterable<CategoryProductCount> results = dbc.query(CategoryProductCount.class).query();
        for (CategoryProductCount count : results) {
            // Counts are keyed by section id narrowed to int, matching the lookups below.
            counts.put(count._id.intValue(), count.productCount);
        }
        results.close();

        int sectionPage = 0;


        sections = new ArrayList<>();
        for (Section section : category.sections) {
            // A section is kept whenever a count row exists for it. sectionPage is its index in
            // the filtered list, and it stays 0 when the requested section was filtered out or not
            // given.
            if (counts.indexOfKey(section._id.intValue()) >= 0) {
                sections.add(section);
                if (section._id.equals(sectionId)) {
                    sectionPage = sections.size() - 1;
                }
            }
        }

        pager = (ViewPager) getView().findViewById(R.id.sections_pager);
        pager.setAdapter(new SectionsPageAdapter(getFragmentManager(), sections, Preferences.from(getActivity()).getSelectedShopId(), category.name));
        pager.addOnPageChangeListener(onPageChanged);
        pager.setCurrentItem(sectionPage);

        // With no sections, sectionPage 0 is not below the size, so the title is cleared.
        if (sectionPage < sections.size()) {
            getActivity().setTitle(sections.get(sectionPage).name);
        } else {
            getActivity().setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Utility.isOnline(getActivity())) {
            // Shows the offline dialog on each resume while disconnected, with a separate message
            // when airplane mode is on.
            ErrorDialog.showDialog(getFragmentManager(), getString(Utility.isAirplaneModeOn(getActivity()) ? R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext), false);
        }
    }

    // Removes the section page fragments left in the fragment manager unless the activity is finishing
    @Override
    public void onDestroy() {
        super.onDestroy();
        List<Fragment> fragments = getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment == null) continue;

            if (fragment.getClass().equals(SectionProductsFragment.class) && !getActivity().isFinishing()) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state.
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    private ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // position indexes the same filtered list the adapter was given.
            getActivity().setTitle(sections.get(position).name);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
