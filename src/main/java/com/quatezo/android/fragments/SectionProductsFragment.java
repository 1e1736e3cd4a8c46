/*
 * Shows the products of one rayon of a category in a shop, as a grid or a list, with a sort
 * spinner. build() stores the ids and names as arguments. onResume registers with EventBus and,
 * when online, starts a GetSectionProductsTask. The matching ProductsLoaded event creates one
 * adapter shared by the grid and the list, attaches the listeners, applies the sort order and
 * tracks the first three products. Menu items switch between grid and list, and shopping-list
 * events refresh rows and may show dialogs.
 */
package com.quatezo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProduct;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.adapters.ProductSortAdapter;
import com.quatezo.android.adapters.SectionProductsAdapter;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.tasks.GetSectionProductsTask;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Utility;
import com.quatezo.android.views.ProductAddedDialog;
import com.localytics.android.Localytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionProductsFragment extends ELeclercFragment {

  private ListView productsList;
  private GridView productsGrid;
  private TextView loadingText;
  private View loadingWrapper;
  private SectionProductsAdapter sectionProductsListAdapter;
  private Spinner orderSpinnner;
  /**
   * Position of the chosen spinner entry, passed to the adapter's updateSortOrder; starts at 0.
   */
  private int sortOrder;
  private TextView emptyText;
  /**
   * The grid is the default; both views share one adapter and only one of them is visible.
   */
  private boolean showAsGrid = true;

  public static SectionProductsFragment build(long shopId, long categoryId, String category,
    long rayonId, String rayon, boolean fromFavouriteRayons) {
    SectionProductsFragment fragment = new SectionProductsFragment();
    Bundle args = new Bundle();
    args.putLong("shop_id", shopId);
    args.putLong("category_id", categoryId);
    args.putString("category_name", category);
    args.putLong("rayon_id", rayonId);
    args.putString("rayon_name", rayon);
    args.putBoolean("from_favourite_rayons", fromFavouriteRayons);
    fragment.setArguments(args);
    return fragment;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_sectionproducts, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // If there is no view, the view fields stay null.
    View v = getView();
    if (v != null) {
      emptyText = (TextView) getView().findViewById(R.id.empty_text);
      productsList = (ListView) getView().findViewById(R.id.products_list);
      productsGrid = (GridView) getView().findViewById(R.id.products_grid);
      loadingWrapper = getView().findViewById(R.id.loading_wrapper);
      loadingText = (TextView) getView().findViewById(R.id.loading_text);
      orderSpinnner = (Spinner) getView().findViewById(R.id.order_spinner);
      // Spinner positions follow the string array order and become sortOrder directly.
      orderSpinnner.setAdapter(new ProductSortAdapter(
        getActivity(), R.layout.item_productsort_dropdown,
        getResources().getStringArray(R.array.prospectus_order_entries)));
    }
    // The page path is built from the ids, so category 12 and rayon 34 give
    // "/nospromotions|12|34".
    EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions|" + getArguments().getLong("category_id") + "|" + getArguments().getLong("rayon_id")).build());

      Map<String, String> values = new HashMap<>();
      // String.valueOf turns a missing name into the text "null" rather than a null value.
      values.put("Category Name", String.valueOf(getArguments().getString("category_name")));
      values.put("Sub Category", String.valueOf(getArguments().getString("rayon_name")));

      Localytics.tagEvent("Viewed Promotion Category", values);


  }

  /**
   * Swallows the first selection callback after the listener is attached, since updateFilter has
   * already applied sortOrder.
   */
  private boolean ignoreFilterSelction = true;
  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
    // Offline, the loading views fade out and no task starts, so the lists stay empty.
    if (!Utility.isOnline(getActivity())) {
      Animations.fadeOut(loadingText);
      Animations.fadeOut(loadingWrapper);
    } else {
      // Runs on every resume, so coming back to the fragment reloads the products.
      loadingText.setText(
        getString(R.string.prospectus_loadingproducts, getArguments().getString("rayon_name")));
      AsyncExecutor.create().execute(
        new GetSectionProductsTask(getActivity(), getArguments().getLong("shop_id"),
          getArguments().getLong("category_id"), getArguments().getLong("rayon_id")));
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public void onEventMainThread(GetSectionProductsTask.ProductsLoaded productsLoaded) {
    // Results for other rayons are ignored; only the rayon_id from the arguments is handled.
    if (productsLoaded.getRayonId() == getArguments().getLong("rayon_id")) {
      sectionProductsListAdapter =
        new SectionProductsAdapter(getActivity(), productsLoaded.getCatalogPaths(),
          productsLoaded.getProducts(), productsLoaded.getShoppingProducts(), showAsGrid);
      productsList.setAdapter(sectionProductsListAdapter);
      productsGrid.setAdapter(sectionProductsListAdapter);
      productsList.setOnItemClickListener(onProductClicked);
      productsGrid.setOnItemClickListener(onProductClicked);
      orderSpinnner.setOnItemSelectedListener(onFilterSelected);
      // Fades in the view that matches showAsGrid in place of the loading wrapper.
      Animations.crossFade(showAsGrid ? productsGrid : productsList, loadingWrapper);
      // Applies the current sortOrder and shows the empty text when the adapter has no items.
      updateFilter();

        // Track the first three products of the section
      EulerianProduct.Builder builder = new EulerianProduct.Builder("/nospromotions|" + getArguments().getLong("category_id") + "|" + getArguments().getLong("rayon_id"));
        List<Product> products = productsLoaded.getProducts();
        // Only indexes 0 to 2 are added, so ten products track three and two products track two.
        for(int i=0 ; i < products.size() ; i++) {
            if( i<3 ) {
                Product p = products.get(i);
                com.pelsanex.eulerian.models.Product eulerianProduct = new com.pelsanex.eulerian.models.Product();
                // The price in cents is sent as a float, e.g. 399 as 399.0; no price is sent as null.
                eulerianProduct.setPrice(p.price != null ? (float) p.price : null);
                // Concatenation with "" turns values into strings; a null would become the text
                // "null".
                eulerianProduct.setRayon("" + p.rayonId);
                eulerianProduct.setUnivers("" + p.univers);
                eulerianProduct.setName(p.label);
                eulerianProduct.setReference("" + p._id);
                eulerianProduct.setQuantity(1);
                builder.addProduct(eulerianProduct);
            }
        }
        EulerianApi.getInstance().track(builder.build());
    }
  }

  private AdapterView.OnItemSelectedListener onFilterSelected = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
      if (ignoreFilterSelction) {
        ignoreFilterSelction = false;
      } else {
        // A real user choice re-sorts the adapter with the new position.
        sortOrder = position;
        updateFilter();
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  };

  /**
   * Needs the adapter, which only exists after a ProductsLoaded event.
   */
  private void updateFilter() {
    sectionProductsListAdapter.updateSortOrder(sortOrder);
    orderSpinnner.setVisibility(View.VISIBLE);
    emptyText.setVisibility(sectionProductsListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
  }

  private ListView.OnItemClickListener onProductClicked = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // Passes the full product list and the clicked index, as the search screen does.
      startActivity(new Intent(getContext(), ProductActivity.class).putParcelableArrayListExtra(
        "products",
        new ArrayList<>(sectionProductsListAdapter.getAllProducts()))
        .putExtra("product_highlight", position));
    }
  };

  @SuppressWarnings("UnusedDeclaration")
  public void onEventMainThread(ModifyShoppingListTask.ShoppingListModified shoppingListModified) {
    if (sectionProductsListAdapter != null) {
      sectionProductsListAdapter.updateShoppingProduct(shoppingListModified.getShoppingProduct());
    }
    if (shoppingListModified.getShoppingProduct() != null
        && shoppingListModified.isUpdatedOnServer() != null && shoppingListModified
        .isUpdatedOnServer() && shoppingListModified.getShoppingProduct().product != null
        && shoppingListModified.getShoppingProduct().product.rayon == getArguments()
        .getLong("rayon_id") && shoppingListModified.getShoppingProduct().quantity == 1
        && shoppingListModified.getOldQuantity() == 0) {
      ProductAddedDialog.showDialog(getFragmentManager(),
        shoppingListModified.getShoppingProduct().product.label);
    }
    if (shoppingListModified.isUpdatedOnServer() == null) {
      ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_shoppingoffline), false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }
  /**
   * Tells the adapter the new mode and toggles visibility so exactly one of the grid and the list
   * shows.
   */
  public void setShowAsGrid(boolean showAsGrid) {
    this.showAsGrid = showAsGrid;

    if (sectionProductsListAdapter != null) {
      sectionProductsListAdapter.updateInGrid(showAsGrid);
    }
    productsList.setVisibility(showAsGrid ? View.GONE : View.VISIBLE);
    productsGrid.setVisibility(showAsGrid ? View.VISIBLE : View.GONE);
  }
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_productslist, menu);

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Shows only the button for switching to the mode that is not current.
    menu.findItem(R.id.menu_grid).setVisible(!showAsGrid);
    menu.findItem(R.id.menu_list).setVisible(showAsGrid);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_list:
      case R.id.menu_grid:
        // Both menu ids share one case; the grid is chosen only for menu_grid.
        showAsGrid = item.getItemId() == R.id.menu_grid;
        setShowAsGrid(showAsGrid);
        // Invalidating reruns onPrepareOptionsMenu, which swaps the visible button.
        getActivity().invalidateOptionsMenu();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
