/*
 * Shows search results as ProductView rows, each paired with its catalog, found by the product's
 * catalog code, and with the shopping-list entry that has the same product id, if there is one.
 * updateProducts swaps both data sets at once, while updateShoppingProduct edits the shopping map
 * in place; both refresh the list.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.views.ProductView;

import java.util.List;
import java.util.Map;

public class SearchProductsAdapter extends BaseAdapter {
    private final Context context;
    private final Map<String, Catalog> catalogs;
    /**
     * Shopping-list entries keyed by product id as an int; a product with no entry is passed to
     * ProductView as null.
     */
    private SparseArray<ShoppingProduct> shoppingProducts;
    private List<Product> products;

    public SearchProductsAdapter(Context context, Map<String, Catalog> catalogs, List<Product> products, SparseArray<ShoppingProduct> shoppingProducts) {
        this.context = context;
        this.catalogs = catalogs;
        this.products = products;
        this.shoppingProducts = shoppingProducts;
    }

    public List<Product> getAllProducts() {
        // Returns the adapter's own list, not a copy.
        return this.products;
    }

    public void updateProducts(List<Product> products, SparseArray<ShoppingProduct> shoppingProducts) {
        this.products = products;
        this.shoppingProducts = shoppingProducts;
        this.notifyDataSetChanged();
    }

    /**
     * A found entry with quantity 0 is removed; a found entry with another quantity keeps its
     * object and takes the new quantity; an id not yet present is stored as the given object.
     */
    public void updateShoppingProduct(ShoppingProduct product) {
        ShoppingProduct update = this.shoppingProducts.get(product._id.intValue());
        if(update != null) {
            if(product.quantity == 0) {
                this.shoppingProducts.remove(product._id.intValue());
            } else {
                update.quantity = product.quantity;
            }
        } else {
            this.shoppingProducts.put(product._id.intValue(), product);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.products.size();
    }

    @Override
    public Product getItem(int position) {
        return this.products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductView item;

        // Rows are reused when the ListView offers one, since every row here is built with the
        // same two false flags.
        if (convertView == null) {
            item = new ProductView(this.context, false, false);
        } else {
            item = (ProductView) convertView;
        }

        Product product = this.products.get(position);
        item.setProduct(this.catalogs.get(product.catalogCode), product, this.shoppingProducts.get(product._id.intValue()));
        return item;
    }
}
