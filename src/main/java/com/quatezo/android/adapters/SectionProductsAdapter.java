/*
 * Shows a section's products as ProductView rows in list or grid form, and lets the caller filter
 * or sort them. The unfiltered list is kept in originalProducts, and updateSortOrder builds a new
 * products list from it each time, so filters never stack and a sort after a filter brings every
 * product back. Each row is paired with its catalog by catalog code and with the shopping-list
 * entry that has the product's id. updateInGrid switches the layout, and getView rebuilds recycled
 * rows whose layout no longer matches.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SectionProductsAdapter extends BaseAdapter {
    private final Context context;
    private final Map<String, Catalog> catalogs;
    /**
     * Map of shopping-list entries by product id; updateShoppingProduct changes it in place.
     */
    private final SparseArray<ShoppingProduct> shoppingProducts;
    /**
     * Never replaced, so it keeps the full product set in its first order.
     */
    private final List<Product> originalProducts;
    private boolean showAsGrid;
    /**
     * What getView shows; it starts as the same list object as originalProducts and becomes a
     * separate list after the first updateSortOrder.
     */
    private List<Product> products;

    public SectionProductsAdapter(Context context, Map<String, Catalog> catalogs, List<Product> products, SparseArray<ShoppingProduct> shoppingProducts, boolean showAsGrid) {
        this.context = context;
        this.catalogs = catalogs;
        this.products = this.originalProducts = products;
        this.shoppingProducts = shoppingProducts;
        this.showAsGrid = showAsGrid;
    }

    public List<Product> getAllProducts() {
        // Returns the list currently shown, which after a filter holds only the matching products.
        return this.products;
    }

    public void updateInGrid(boolean showAsGrid) {
        this.showAsGrid = showAsGrid;
        this.notifyDataSetChanged();
    }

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

        // A recycled row is reused only if it was built for the current layout; otherwise a new
        // one is made, so after a switch to grid the list rows are replaced as they scroll in.
        if (convertView == null || ((ProductView) convertView).shouldShowAsGrid() != this.showAsGrid) {
            item = new ProductView(this.context, this.showAsGrid, false);
        } else {
            item = (ProductView) convertView;
        }

        Product product = this.products.get(position);
        item.setProduct(this.catalogs.get(product.catalogCode), product, this.shoppingProducts.get(product._id.intValue()));
        return item;
    }

    /**
     * True when either ticket value is above 0 as an int; a null value counts as no ticket.
     */
    private Boolean hasTicket(Product product) {
        return (product.ticketEuro != null && product.ticketEuro.intValue() > 0)
                || (product.ticketPercent != null && product.ticketPercent.intValue() > 0);
    }

    /**
     * Same test as hasTicket, on the euro and percent reductions.
     */
    private Boolean hasDiscount(Product product) {
        return (product.reductionEuro != null && product.reductionEuro.intValue() > 0)
                || (product.reductionPercent != null && product.reductionPercent.intValue() > 0);
    }

    /**
     * sortOrder 1 and 2 filter and keep the original order; 0, 3 and 4 keep every product and sort
     * a copy. Any other value throws from inside compare, which the sort calls only when there are
     * at least two products.
     */
    public void updateSortOrder(final int sortOrder) {
        switch(sortOrder) {
            case 1:  // only with discounts
            case 2:  // only with tickets
                // A new list, so filtering never changes originalProducts.
                this.products = new ArrayList<Product>();
                for (Product product : this.originalProducts) {
                    // The same loop serves both filters; sortOrder picks which test applies to
                    // each product.
                    if(((sortOrder == 1) && this.hasDiscount(product)) || ((sortOrder == 2) && this.hasTicket(product))) {
                        this.products.add(product);
                    }
                }
                break;
            default:
                // Copied before sorting, since Collections.sort reorders in place and would
                // otherwise reorder originalProducts.
                this.products = new ArrayList<Product>(this.originalProducts);
                Collections.sort(this.products, new Comparator<Product>() {
                    @Override
                    public int compare(Product lhs, Product rhs) {
                        int result;
                        switch(sortOrder) {
                            case 0:  // discounts, tickets, then price
                                // The tests run in a fixed ranking: euro reduction, then percent
                                // reduction, then euro ticket, then percent ticket. The first kind
                                // that either side has decides the order; for example, lhs with a
                                // 2 euro reduction comes before rhs that has only a 50 percent
                                // reduction.
                                if(lhs.reductionEuro != null && lhs.reductionEuro.intValue() > 0) {
                                    if(rhs.reductionEuro != null && rhs.reductionEuro.intValue() > 0) {
                                        // Negated so larger values come first: for lhs 5 and rhs
                                        // 3, compareTo gives 1, the result is -1, and lhs goes
                                        // first.
                                        result = 0 - lhs.reductionEuro.compareTo(rhs.reductionEuro);
                                    } else {
                                        // Only lhs has this kind of reduction, so it goes first.
                                        result = -1;
                                    }
                                } else if(rhs.reductionEuro != null && rhs.reductionEuro.intValue() > 0) {
                                    // Only rhs has it, so rhs goes first.
                                    result = 1;
                                } else if(lhs.reductionPercent != null && lhs.reductionPercent.intValue() > 0) {
                                    if(rhs.reductionPercent != null && rhs.reductionPercent.intValue() > 0) {
                                        result = 0 - lhs.reductionPercent.compareTo(rhs.reductionPercent);
                                    } else {
                                        result = -1;
                                    }
                                } else if(rhs.reductionPercent != null && rhs.reductionPercent.intValue() > 0) {
                                    result = 1;
                                } else if(lhs.ticketEuro != null && lhs.ticketEuro.intValue() > 0) {
                                    if(rhs.ticketEuro != null && rhs.ticketEuro.intValue() > 0) {
                                        result = 0 - lhs.ticketEuro.compareTo(rhs.ticketEuro);
                                    } else {
                                        result = -1;
                                    }
                                } else if(rhs.ticketEuro != null && rhs.ticketEuro.intValue() > 0) {
                                    result = 1;
                                } else if(lhs.ticketPercent != null && lhs.ticketPercent.intValue() > 0) {
                                    if(rhs.ticketPercent != null && rhs.ticketPercent.intValue() > 0) {
                                        result = 0 - lhs.ticketPercent.compareTo(rhs.ticketPercent);
                                    } else {
                                        result = -1;
                                    }
                                } else if(rhs.ticketPercent != null && rhs.ticketPercent.intValue() > 0) {
                                    result = 1;
                                } else {
                                    // Reached only when neither side has any discount or ticket.
                                    // Both then sort by ascending price, products without a price
                                    // last.
                                    result = comparePrices(lhs, rhs, false);
                                }
                                break;
                            case 3:  // descending price
                                // Products without a price come last, in either price order.
                                result = comparePrices(lhs, rhs, true);
                                break;
                            case 4:  // ascending price
                                result = comparePrices(lhs, rhs, false);
                                break;
                            default:  // not supported
                                throw new RuntimeException("Unsupported rayon products sort filter");
                        }
                        return result;
                    }
                });
                break;
        }
        this.notifyDataSetChanged();
    }

    /** Price order, ascending or descending; products without a price come last either way. */
    private static int comparePrices(Product lhs, Product rhs, boolean descending) {
        if (lhs.price == null || rhs.price == null) {
            // Puts a product with no price after one that has a price: lhs without and rhs with
            // give compare(true, false) = 1; two products without a price give 0.
            return Boolean.compare(lhs.price == null, rhs.price == null);
        }
        // Negating turns the order to descending, while the null case above keeps missing prices
        // last in both orders.
        return descending ? 0 - lhs.price.compareTo(rhs.price) : lhs.price.compareTo(rhs.price);
    }
}
