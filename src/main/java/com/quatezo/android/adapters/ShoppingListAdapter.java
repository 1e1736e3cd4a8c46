/*
 * Backs a list of shopping products with one extra footer row after them. Positions below
 * products.size() map straight to the products list, and the last position (getCount() - 1) always
 * resolves to the single ShoppingFooterView built in the constructor. updateShoppingProduct edits
 * the list in place, while updateShoppingList swaps in a new list; both call notifyDataSetChanged
 * so the list view reads the count and rows again. Each product row is drawn with the Catalog
 * found in the map under its product's catalogCode.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.views.ProductView;
import com.quatezo.android.views.ShoppingFooterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the shopping list (products + footer)
 */
public class ShoppingListAdapter extends BaseAdapter {
  private final Context context;
  private final Map<String, Catalog> catalogs;
  private List<ShoppingProduct> products;
  private final ShoppingFooterView footer;

  public ShoppingListAdapter(Context context, Map<String, Catalog> catalogs, List<ShoppingProduct> products) {
    this.context = context;
    this.catalogs = catalogs;
    this.products = products;
    footer = new ShoppingFooterView(context);
  }

  /**
   * Keeps only products the user did not add themselves, skipping entries flagged
   * isProductAddedByUser. The result is a new list, so adding to it or removing from it leaves the
   * adapter untouched.
   */
  public ArrayList<Product> copyAllProducts() {
    ArrayList<Product> products = new ArrayList<>();
    for (ShoppingProduct shoppingProduct : this.products) {
      if (!shoppingProduct.isProductAddedByUser) {
        products.add(shoppingProduct.product);
      }
    }
    return products;
  }

  /**
   * Matches on _id. A match with quantity 0 is removed, any other match replaces the entry at the
   * same position, and the first match ends the search. An unmatched product is appended even when
   * its quantity is 0.
   */
  public void updateShoppingProduct(ShoppingProduct shoppingProduct) {
    for (int i = 0; i < products.size(); i++) {
      ShoppingProduct existingProduct = products.get(i);

      if (existingProduct._id.equals(shoppingProduct._id)) {
        if (shoppingProduct.quantity == 0) {
          products.remove(i);
        } else {
          products.set(i, shoppingProduct);
        }
        notifyDataSetChanged();

        return;
      }
    }

    // not in the list yet
    products.add(shoppingProduct);
    notifyDataSetChanged();
  }

  public void updateShoppingList(List<ShoppingProduct> shoppingProducts) {
    products = shoppingProducts;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // One more than the product count, for the footer; with no products the count is 1, so the
    // footer still shows.
    return products.size() + 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  public int getProductPosition(int position) {
    // Returns -1 for the footer row, otherwise the position itself as an index into the products
    // list.
    return position == getCount() - 1 ? -1 : position;
  }

  @Override
  public int getItemViewType(int position) {
    // Type 1 is the footer and type 0 a product row, matching the two types declared above.
    return position == getCount() - 1 ? 1 : 0;
  }

  @Override
  public Object getItem(int position) {
    return (position == getCount() - 1) ? footer : products.get(position);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    // The footer row cannot be selected; every product row can.
    return position != getCount() - 1;
  }

  @Override
  public boolean isEmpty() {
    // Never empty, because the footer row is always counted.
    return false;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    View result;
    // The footer is returned as is and the recycled view is ignored, so the same instance serves
    // every layout pass.
    if (i == (getCount() - 1)) {
      result = footer;
    } else {
      ProductView productView;
      if (view == null) {
        productView = new ProductView(context, false, true);
        result = productView;
      } else {
        // Only product rows reach this branch, and the separate view type keeps a recycled footer
        // from being handed in here.
        productView = (ProductView) view;
        result = productView;
      }

      ShoppingProduct shoppingProduct = products.get(i);

      // A ShoppingProduct without a product is shown as missing instead of being looked up in the
      // catalogs map.
      if (shoppingProduct.product == null) {
        productView.showProductAsMissing(shoppingProduct);
      } else {
        productView.setProduct(catalogs.get(shoppingProduct.product.catalogCode),
                shoppingProduct.product, shoppingProduct);
      }
    }
    return result;
  }
}
