/*
 * Lets the user search products from a search field in the action bar and shows the results in a
 * list. Typing is debounced by a Timer: each change cancels the pending task and schedules a new
 * one, and a submit runs the search at once. The search itself runs as a SearchProductsTask on a
 * background executor, and its ProductsFound result comes back through EventBus to
 * onEventMainThread, which fills or updates the adapter and cross-fades between the loading,
 * results and no-result views. EventBus registration covers only onResume to onPause, so events
 * posted while the fragment is paused do not reach it.
 */
package com.quatezo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.models.EulerianSearch;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.adapters.SearchProductsAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.tasks.SearchProductsTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.views.ProductAddedDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

public class SearchFragment extends ELeclercFragment {

  /**
   * Milliseconds of quiet after the last keystroke before a search runs; typing "lait" quickly
   * gives one search, 750 ms after the "t".
   */
  private static final int STARTSEARCH_DELAY = 750;
  private View loadingProgress;
  private View noResultView;
  private ListView resultsSearch;
  /**
   * Read once from preferences in onActivityCreated and sent with every search.
   */
  private Long shopId;
  private SearchProductsAdapter searchProductsAdapter;
  /**
   * Every Catalog row from the local database, keyed by its code, handed to the adapter when the
   * first results arrive.
   */
  private HashMap<String, Catalog> catalogPaths;
  /**
   * The single pending debounce task; null until the first non-empty text change, then replaced on
   * each change.
   */
  private TimerTask startSearchTask;
  /**
   * One timer thread for the whole fragment; it is cancelled in onDestroy, and scheduling on a
   * cancelled Timer throws IllegalStateException.
   */
  private final Timer startSearchTimer = new Timer();
  /**
   * Kept across menu rebuilds so onCreateOptionsMenu can tell the first build apart; also read
   * when searching and when tracking results.
   */
  private SearchView searchView;

  public static SearchFragment build() {
    return new SearchFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_search, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // If there is no view, every field below stays null.
    if (getView() != null) {
      loadingProgress = getView().findViewById(R.id.loading_progress);
      noResultView = getView().findViewById(R.id.no_result_view);
      resultsSearch = (ListView) getView().findViewById(R.id.results_list);
      shopId = Preferences.from(getActivity()).getSelectedShopId();
      DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(
        CupboardDBHelper.getConnection(getActivity()));
      // The cursor-backed iterable is closed once its rows are copied into the map.
      QueryResultIterable<Catalog> loaded = dbc.query(Catalog.class).query();
      catalogPaths = new HashMap<String, Catalog>();
      for (Catalog catalog : loaded) {
        // If two rows share a code, the later row replaces the earlier one.
        catalogPaths.put(catalog.code, catalog);
      }
      loaded.close();
      getActivity().setTitle("");
      EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions|recherche").build());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with unregister in onPause.
    EventBus.getDefault()
            .register(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Removes items added by the activity or other fragments, so only the search menu shows.
    menu.clear();
    inflater.inflate(R.menu.menu_search, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_item_search);
    // Captured before the assignment: true only on the first menu build, so the keyboard is forced
    // open once and not on every rebuild.
    boolean searchViewIsNew = searchView == null;
    searchView = (SearchView) searchItem.getActionView();
    searchView
            .setOnQueryTextListener(onSearchChanged);
    searchView.setQueryHint(getString(R.string.prospectus_search_hint));
    searchView.setIconifiedByDefault(false);
    searchView.requestFocus();
    if (searchViewIsNew) {
      ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
        .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  private SearchView.OnQueryTextListener onSearchChanged = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextSubmit(String query) {
      // Cancels any pending debounce so a submit does not also trigger a second search from the
      // timer.
      if (startSearchTask != null) {
        startSearchTask.cancel();
      }
      if (!TextUtils.isEmpty(query)) {
        startSearch();
      }
      // Returning true marks the submit as handled, so SearchView takes no default action, even
      // for an empty query.
      return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      if (startSearchTask != null) {
        startSearchTask.cancel();
      }
      // Clearing the text cancels the pending search and schedules none; the shown results stay.
      if (!TextUtils.isEmpty(newText)) {
        startSearchTask = newStartSearchtask();
        startSearchTimer.schedule(startSearchTask, STARTSEARCH_DELAY);
      }
      return false;
    }
  };

  /**
   * A new TimerTask is needed each time because a TimerTask cannot be scheduled twice.
   */
  protected TimerTask newStartSearchtask() {
    return new TimerTask() {
      @Override
      public void run() {
        startSearch();
      }
    };
  }

  /**
   * Can run on the timer thread, so the UI work is posted to the UI thread; nothing happens if the
   * activity is gone or finishing.
   */
  protected void startSearch() {
    if (getActivity() != null && !getActivity().isFinishing()) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Whichever of the results or no-result view is showing gives way to the progress view;
          // on the first search neither is visible and the progress view is left as it is.
          if (resultsSearch.getVisibility() == View.VISIBLE) {
            Animations.crossFade(loadingProgress, resultsSearch);
          } else if (noResultView.getVisibility() == View.VISIBLE) {
            Animations.crossFade(loadingProgress, noResultView);
          }
          // The query is read when this runnable runs, so it holds the latest text rather than the
          // text at scheduling time.
          AsyncExecutor.create().execute(
            new SearchProductsTask(getActivity(), shopId, searchView.getQuery().toString()));
        }
      });
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public void onEventMainThread(SearchProductsTask.ProductsFound productsFound) {
    EulerianApi.getInstance().track(
        new EulerianSearch.Builder("/nospromotions|recherche|result", searchView.getQuery().toString(), String.valueOf(productsFound.getProducts().size()))
            .build());

    // The adapter and click listener are set up on the first result only; later results replace
    // the adapter's data.
    if (searchProductsAdapter == null) {
      searchProductsAdapter =
        new SearchProductsAdapter(getActivity(), catalogPaths, productsFound.getProducts(),
          productsFound.getShoppingProducts());
      resultsSearch.setAdapter(searchProductsAdapter);
      resultsSearch.setOnItemClickListener(onProductClicked);
    } else {
      searchProductsAdapter
        .updateProducts(productsFound.getProducts(), productsFound.getShoppingProducts());
    }
    if (productsFound.getProducts().isEmpty()) {
      Animations.crossFade(noResultView, loadingProgress);
    } else {
      Animations.crossFade(resultsSearch, loadingProgress);
    }
  }

  private ListView.OnItemClickListener onProductClicked = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The clicked position indexes the adapter's full product list directly.
      EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/nospromotions|recherche|" + searchProductsAdapter.getAllProducts().get(position)._id).build());
      // Sends the whole list plus the clicked index so the product screen can open on that
      // product.
      startActivity(new Intent(getActivity(), ProductActivity.class).putParcelableArrayListExtra(
        "products",
        new ArrayList<>(searchProductsAdapter.getAllProducts())).putExtra(
        "product_highlight", position));
    }
  };

  @SuppressWarnings("UnusedDeclaration")
  public void onEventMainThread(ModifyShoppingListTask.ShoppingListModified shoppingListModified) {
    if (searchProductsAdapter != null) {
      searchProductsAdapter.updateShoppingProduct(shoppingListModified.getShoppingProduct());
    }
    if (shoppingListModified.getShoppingProduct() != null
        && shoppingListModified.isUpdatedOnServer() != null && shoppingListModified
        .isUpdatedOnServer() && shoppingListModified.getShoppingProduct().product != null
        && shoppingListModified.getShoppingProduct().quantity == 1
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

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the timer thread along with any pending search.
    startSearchTimer.cancel();
  }
}
