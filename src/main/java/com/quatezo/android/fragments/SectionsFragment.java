/*
 * Shows the sections of one product category that currently have products, sorted by name, and
 * opens a section's product list when tapped. build stores the category id, onCreate reads it back
 * from the arguments, and onActivityCreated finds the category, binds the header views and logs a
 * tracking hit. Each onResume registers on the default EventBus and starts a background count
 * task. The count-loaded event then filters and sorts the sections, fills the list and cross-fades
 * it in over the spinner. The search menu item follows the list's visibility, and both header
 * texts pop the back stack.
 */
package com.quatezo.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.SectionsAdapter;
import com.quatezo.android.models.pojos.Category;
import com.quatezo.android.models.pojos.Section;
import com.quatezo.android.tasks.GetCategoryProductCountsTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SectionsFragment extends ELeclercFragment {

    private TextView categoryTextView;
    private ListView sectionsListView;
    private ProgressBar progressBar;

    private TextView categoryButtonTextView;
    private ImageView categoryImage;
    /**
     * May be null; a null id matches no category in onActivityCreated, so the screen stays on the
     * spinner.
     */
    private Long categoryId;
    private Category category;
    private List<Section> sections;
    /**
     * Keyed by section id as an int; a key being present is what marks a section as having
     * products.
     */
    private SparseIntArray counts;
    private SectionsAdapter sectionsAdapter;
    private String transitionName;

    /**
     * The id also goes into the arguments bundle, so it is restored when the system recreates the
     * fragment. The transition name is held only in a field.
     */
    public static SectionsFragment build(Long id, String pTransitionName) {
        SectionsFragment sf = new SectionsFragment();
        sf.categoryId = id;
        sf.transitionName = pTransitionName;

        Bundle b = new Bundle();
        b.putSerializable("category_id", id);
        sf.setArguments(b);

        return sf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been made through build, since getArguments() must return a
        // bundle here.
        categoryId = (Long) getArguments().getSerializable("category_id");
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sections, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.products_sections);

        // Linear scan where the first category whose id equals categoryId wins.
        for (Category c : Category.getAllCategories(getActivity())) {
            if (c._id.equals(categoryId)) {
                category = c;
                break;
            }
        }

        // For an unknown id the view fields stay null, so onPrepareOptionsMenu and the count event
        // both skip their work.
        if (category == null) {
            Log.e("SectionsFragment", "Tried to get category " + categoryId + " but this does not exist!");
        } else {
            View view = getView();

            if (view != null) {
                categoryTextView = (TextView) view.findViewById(R.id.category_text);
                sectionsListView = (ListView) view.findViewById(R.id.sections_list);
                progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);
                categoryButtonTextView = (TextView) view.findViewById(R.id.category_button);
                categoryImage = (ImageView) view.findViewById(R.id.category_image);

                // The drawable is looked up by name, so id 12 gives "picto_12"; getIdentifier
                // returns 0 when no such drawable exists.
                int photo = getResources().getIdentifier("picto_" + category._id.toString(), "drawable", getActivity().getPackageName());
                categoryImage.setImageResource(photo);

                // setTransitionName exists only from API 21, and the name must match the one the
                // previous screen used for the shared image.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    categoryImage.setTransitionName(transitionName);
                }

                categoryTextView.setText(category.name);
                // Tapping the header text or button returns to the previous screen; the
                // isFinishing check avoids touching the fragment manager of a closing activity.
                categoryButtonTextView.setOnClickListener(v -> {
                    if (!getActivity().isFinishing()) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });

                categoryTextView.setOnClickListener(v -> {
                    if (!getActivity().isFinishing()) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
            }

            /* Eulerian tag */
            EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions|" + category._id)
                    .build());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_searchproducts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (sectionsListView != null) {
            // The list only becomes visible after the cross-fade, so search stays hidden until
            // sections load; invalidateOptionsMenu in the event handler reruns this.
            menu.findItem(R.id.menu_item_search).setVisible(sectionsListView.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_item_search:
                // Search opens only inside MainActivity, yet the item counts as handled in every
                // case.
                if ((getActivity() != null) && !getActivity().isFinishing() && (getActivity() instanceof MainActivity)) {
                    ((MainActivity) getActivity()).openSearchFragment();
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state; because the task is restarted on each resume, a result missed while paused is
        // fetched again.
        EventBus.getDefault().register(this);

        //needed to only show the sections which are used
        AsyncExecutor.create().execute(new GetCategoryProductCountsTask(getActivity().getApplicationContext(),
                                                                        Preferences.from(getActivity()).getSelectedShopId(),
                                                                        false));
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it touches views. A null event or null counts leaves the
     * spinner showing, and so does an unknown category, for which no view was bound.
     */
    public void onEventMainThread(GetCategoryProductCountsTask.ProductCountsLoaded productCountsLoaded) {
        // Views are touched only when a category was found, since only then were they bound.
        if ((productCountsLoaded != null) && (productCountsLoaded.getProductCounts() != null) && (category != null)) {
            counts = productCountsLoaded.getProductCounts();
            sections = new ArrayList<>();
            //only include the sections that have products
            for (Section section : category.sections) {
                // Only presence is tested, so a section with id 7 is kept whenever key 7 exists,
                // whatever count it maps to.
                if (counts.indexOfKey(section._id.intValue()) >= 0) {
                    sections.add(section);
                }
            }
            // With no sections the empty text replaces the spinner and the list stays hidden, so
            // the search item stays hidden too.
            if (sections.isEmpty()) {
                //no sections
                Animations.crossFade(getView().findViewById(R.id.empty_list_text), progressBar);
            } else {
                // Sorting happens before the adapter is built, so adapter positions and the
                // sections list share one order.
                Collections.sort(sections, new SectionComparator());
                sectionsAdapter = new SectionsAdapter(getActivity(), sections, counts);
                sectionsListView.setAdapter(sectionsAdapter);
                // position indexes the sorted sections list that the adapter also shows, which
                // gives the tapped section's id.
                sectionsListView.setOnItemClickListener((adapterView, view, position, id) -> {
                    if (getActivity() instanceof MainActivity) {
                        if (!getActivity().isFinishing()) {
                            ((MainActivity) getActivity()).openProductsFragment(categoryId, sections.get(position)._id);
                        }
                    }
                });

                Animations.crossFade(sectionsListView, progressBar);
                // Triggers onPrepareOptionsMenu again so the search item appears now that the list
                // is visible.
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private class SectionComparator implements Comparator<Section> {
        @Override
        public int compare(Section o1, Section o2) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "apple"; a null name in
            // o1 throws.
            return o1.name.compareTo(o2.name);
        }


    }
}
