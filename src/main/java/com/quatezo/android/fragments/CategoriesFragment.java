/*
 * Shows every category in a grid, opens the matching section screen when one is tapped, and offers
 * a search item in the options menu. The grid is filled once the host activity exists, using the
 * list from Category.getAllCategories. The click listener reads the tapped category back from the
 * adapter by position. Both navigation paths act only when the host is a MainActivity that is not
 * finishing.
 */
package com.quatezo.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.adapters.CategoriesAdapter;
import com.quatezo.android.models.pojos.Category;

import java.util.List;

/**
 * The fragment displaying the categories on offer
 */
public class CategoriesFragment extends ELeclercFragment {
	/**
	 * The grid displaying the categories
	 */
	private GridView categoriesGrid;

	/**
	 * The list of categories
	 */
	private List<Category> categories;

	/**
	 * The adapter for the gridview
	 */
	private CategoriesAdapter categoriesAdapter;

	public static CategoriesFragment build() {
		return new CategoriesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_categories, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle(R.string.menu_special_offers);

		View view = getView();
		if (view != null) {
			categoriesGrid = (GridView) view.findViewById(R.id.categories_grid);

			// Loaded each time the views are built; the adapter gets this same list, so grid
			// positions map straight to categories.
			categories = Category.getAllCategories(getActivity());
			categoriesAdapter = new CategoriesAdapter(getActivity(), categories);
			categoriesGrid.setAdapter(categoriesAdapter);
			categoriesGrid.setOnItemClickListener(onCategoryClicked);
		}

		// The page view is tracked even when the view is missing.
		EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions").build());
	}


	/**
	 * When the user selects a category
	 */
	private AdapterView.OnItemClickListener onCategoryClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Skips clicks that arrive after the activity has gone, or when the host is some other
			// activity, because the casts below need a MainActivity.
			if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
				Category category = categoriesAdapter.getItem(position);

				// From Lollipop on, the tapped tile's image is passed along with the category id
				// as a string. Older versions open the section by id alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					ImageView imageView = (ImageView) view.findViewById(R.id.photo_image);
					((MainActivity) getActivity()).openSectionFragment(category._id, imageView,
							category._id.toString());
				} else {
					((MainActivity) getActivity()).openSectionFragment(category._id);
				}
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_searchproducts, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Search is consumed and returns true even when the activity could not open it; other
		// items go to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_item_search:
				if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).openSearchFragment();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
