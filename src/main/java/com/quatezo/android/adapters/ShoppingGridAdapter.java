/*
 * Shows shopping-list entries as ProductCaddyView cells, each with the catalog found by its
 * product's catalog code. updateShoppingProduct edits the list in place, matching entries by id,
 * and updateShoppingList swaps the whole list; both redraw.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.views.ProductCaddyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingGridAdapter extends BaseAdapter {
    private final Context context;
    private final Map<String, Catalog> catalogs;
    private List<ShoppingProduct> products;

    public ShoppingGridAdapter(Context context, Map<String, Catalog> catalogs, List<ShoppingProduct> products) {
        this.context = context;
        this.catalogs = catalogs;
        this.products = products;
    }

    /**
     * Builds a new list holding the product of each entry, skipping entries flagged
     * isProductAddedByUser.
     */
    public ArrayList<Product> copyAllProducts() {
        ArrayList<Product> all = new ArrayList<Product>();
        for (ShoppingProduct shoppingProduct : this.products) {
            if (!shoppingProduct.isProductAddedByUser) {
                all.add(shoppingProduct.product);
            }
        }
        return all;
    }

    /**
     * Searches the list in order by _id. A match with quantity 0 is removed, any other match is
     * replaced by the given object, and an id that isn't found is appended. The change is made on
     * the list the caller passed in.
     */
    public void updateShoppingProduct(ShoppingProduct product) {
        for (int i = 0; i < this.products.size(); i++) {
            if (this.products.get(i)._id.equals(product._id)) {
                if (product.quantity == 0) {
                    this.products.remove(i);
                } else {
                    this.products.set(i, product);
                }
                // Returning right after the change ends the loop, so the index shift caused by
                // remove can't skip or repeat an entry.
                notifyDataSetChanged();
                return;
            }
        }
        this.products.add(product);
        notifyDataSetChanged();
    }

    public void updateShoppingList(List<ShoppingProduct> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.products.size();
    }

    @Override
    public Object getItem(int position) {
        return this.products.get(position);
    }

    /**
     * Always false, so an AdapterView never switches to its empty view, even when there are no
     * entries.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductCaddyView item;

        if (convertView == null)
            item = new ProductCaddyView(this.context);
        else
            item = (ProductCaddyView) convertView;

        ShoppingProduct product = this.products.get(position);
        // An entry without a product is shown as missing instead of being looked up in catalogs.
        if (product.product == null) {
            item.showProductAsMissing(product);
        } else {
            item.setProduct(this.catalogs.get(product.product.catalogCode), product.product, product);
        }
        return item;
    }
}
