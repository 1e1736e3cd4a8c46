/*
 * Shows the user's shopping list for the selected shop, in either a list view or a "caddy" grid
 * where entries can be ticked off, along with totals for item count, price, collected ticket value
 * and coupon savings. onResume registers with EventBus and starts GetShoppingListTask in the
 * background; its ShoppingListLoaded event fills the shared products list, builds or refreshes
 * both adapters and picks the active mode. ShoppingListModified events patch both adapters, drop
 * entries whose quantity reached zero and recompute totals. Caddy ticks and manually added labels
 * are written straight to the local Cupboard database. Every mode switch reports a page view and a
 * cart of catalog products to EulerianApi.
 */
package com.quatezo.android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianCart;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.adapters.ShoppingGridAdapter;
import com.quatezo.android.adapters.ShoppingListAdapter;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.tasks.GetShoppingListTask;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class ShoppingFragment extends ELeclercFragment {

    private Button fromOffersButton;
    private Button addProductManuallyButton;
    private ProgressBar loadingProgress;
    private TextView balanceText;
    private TextView savedAmount;
    private TextView countText;
    private TextView amountEuroText;
    private View emptyWrapper;
    private View totalsWrapper;
    private ListView shoppingList;

    private ImageButton listModeButton;
    private ImageButton caddyModeButton;

    private View listStatusView;
    private View caddyStatusView;
    private View listModeView;
    private View caddyModeView;

    /**
     * Starts true, so the first non-empty load opens the list view. showList and showCaddy update
     * it, and each reload restores whichever mode was last shown.
     */
    private boolean isListMode = true;
    private TextView productsCountText;
    /**
     * Number of entries ticked in the caddy. updateTotal recounts it from the flags, and grid
     * clicks adjust it by one.
     */
    private int selectedProductCount = 0;
    private GridView caddyView;

    private ShoppingListAdapter shoppingAdapter;
    private ShoppingGridAdapter shoppingGridAdapter;
    /**
     * Null until the first ShoppingListLoaded event. The totals, the caddy counter, mode switches
     * and sharing all read it.
     */
    private List<ShoppingProduct> products;

    /**
     * Static factory that takes no arguments and returns a new fragment with no arguments bundle.
     */
    public static ShoppingFragment build() {
        return new ShoppingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected below are called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up and click listeners attached only when the layout was inflated.
        // Otherwise every field stays null.
        View v = getView();
        if (v != null) {
            loadingProgress = (ProgressBar) v.findViewById(R.id.loading_progress);
            totalsWrapper = v.findViewById(R.id.totals_wraper);
            shoppingList = (ListView) v.findViewById(R.id.shopping_list);
            countText = (TextView) v.findViewById(R.id.count_text);
            amountEuroText = (TextView) v.findViewById(R.id.amounteuro_text);
            emptyWrapper = v.findViewById(R.id.empty_wrapper);
            fromOffersButton = (Button) v.findViewById(R.id.from_offers_button);
            addProductManuallyButton = (Button) v.findViewById(R.id.add_product_manually_button);
            savedAmount = (TextView) v.findViewById(R.id.saved_amount_text);
            balanceText = (TextView) v.findViewById(R.id.balance_text);
            listModeButton = (ImageButton) v.findViewById(R.id.list_mode_button);
            caddyModeButton = (ImageButton) v.findViewById(R.id.caddy_mode_button);

            listStatusView = v.findViewById(R.id.list_status);
            caddyStatusView = v.findViewById(R.id.caddy_status);
            listModeView = v.findViewById(R.id.layout_list);
            caddyModeView = v.findViewById(R.id.layout_caddy);
            caddyView = (GridView) v.findViewById(R.id.caddy_grid);
            productsCountText = (TextView) v.findViewById(R.id.products_count_text);

            fromOffersButton.setOnClickListener(onOpenOffers);
            addProductManuallyButton.setOnClickListener(onAddManuallyProduct);
            listModeButton.setOnClickListener(onListMode);
            caddyModeButton.setOnClickListener(onCaddyMode);

            getActivity().setTitle(R.string.menu_shopping_list);
        }
    }

    private View.OnClickListener onOpenOffers = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openOffers();
        }
    };

    private View.OnClickListener onListMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showList();
        }
    };

    private View.OnClickListener onCaddyMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showCaddy();
        }
    };

    private View.OnClickListener onAddManuallyProduct = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addProductManually();
        }
    };

    private AdapterView.OnItemClickListener onProductClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list adapter can return rows that are not ShoppingProduct, and clicks on those
            // are ignored. getProductPosition turns the row position into an index within
            // copyAllProducts, so ProductActivity opens on the tapped product.
            Object item = shoppingAdapter.getItem(position);
            if (item instanceof ShoppingProduct) {
                ArrayList<Product> products = shoppingAdapter.copyAllProducts();
                int highlight = shoppingAdapter.getProductPosition(position);
                startActivity(new Intent(getActivity(), ProductActivity.class).putParcelableArrayListExtra("products", products).putExtra("product_highlight", highlight).putExtra("from_shopping", true));
            }
        }
    };

    private AdapterView.OnItemClickListener onProductInCaddyClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = shoppingGridAdapter.getItem(position);
            if (item instanceof ShoppingProduct) {
                ShoppingProduct sp = (ShoppingProduct)item;
                // Flips the tick and updates the cell's background and checkmark directly, without
                // a full adapter refresh, then saves the entry so the tick survives the next
                // reload. For example, ticking a third entry when two were ticked makes the
                // counter go from 2 to 3.
                if (sp.isSelectedInCaddy) {
                    sp.isSelectedInCaddy = false;
                    selectedProductCount--;
                    view.findViewById(R.id.photo_image).setBackgroundResource(android.R.color.transparent);
                    view.findViewById(R.id.checked_text).setVisibility(View.GONE);
                } else {
                    sp.isSelectedInCaddy = true;
                    selectedProductCount++;
                    view.findViewById(R.id.photo_image).setBackgroundResource(R.color.orange_dimmed);
                    view.findViewById(R.id.checked_text).setVisibility(View.VISIBLE);
                }
                CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity())).put(sp);
            }
            // Runs for every click, including non-product cells, so the "selected/total" text
            // always reflects selectedProductCount.
            newProductSelectedInCaddy();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before the load starts, so the ShoppingListLoaded handler below can
        // receive the result. onPause unregisters, so events are delivered only while the fragment
        // is resumed.
        EventBus.getDefault().register(this);

        Long shopId = Preferences.from(getActivity()).getSelectedShopId();

        // Loads the list for the stored shop id and this device id on a background executor. The
        // final true is passed the same way as in addProductManually.
        AsyncExecutor.create().execute(new GetShoppingListTask(getActivity().getApplicationContext(), shopId, DeviceSpec.getDeviceId(getActivity()), true));
    }

    public void onEventMainThread(GetShoppingListTask.ShoppingListLoaded shoppingListLoaded) {
        // products must be assigned before updateTotal, showList and showCaddy, because all three
        // iterate it.
        products = shoppingListLoaded.getProducts();
        updateTotal();
        // A null adapter marks the first load. The fragment picks between the empty placeholder
        // and the totals panel, fading out the progress bar, then builds both adapters from the
        // same catalog paths and product list.
        if (shoppingAdapter == null) {
            if (products.isEmpty()) {
                Animations.crossFade(emptyWrapper, loadingProgress);
            } else {
                if (isListMode) {
                    showList();
                } else {
                    showCaddy();
                }
                Animations.crossFade(totalsWrapper, loadingProgress);
            }
            shoppingAdapter = new ShoppingListAdapter(getActivity(), shoppingListLoaded.getCatalogPaths(), shoppingListLoaded.getProducts());
            shoppingGridAdapter = new ShoppingGridAdapter(getActivity(), shoppingListLoaded.getCatalogPaths(), shoppingListLoaded.getProducts());
        } else {
            // On reloads, the panel is swapped only when the list changed between empty and
            // non-empty. Otherwise only the current mode is redrawn, which also resends its
            // tracking events.
            if (!products.isEmpty() && totalsWrapper.getVisibility() == View.GONE) {
                if (isListMode) {
                    showList();
                } else {
                    showCaddy();
                }
                Animations.crossFade(totalsWrapper, emptyWrapper);
            } else if (products.isEmpty() && emptyWrapper.getVisibility() == View.GONE) {
                Animations.crossFade(emptyWrapper, totalsWrapper);
            } else {
                if (isListMode) {
                    showList();
                } else {
                    showCaddy();
                }
            }
            shoppingAdapter.updateShoppingList(shoppingListLoaded.getProducts());
            shoppingGridAdapter.updateShoppingList(shoppingListLoaded.getProducts());
        }
        // Adapters and click listeners are reattached on every load, including reloads where the
        // adapter objects did not change.
        shoppingList.setAdapter(shoppingAdapter);
        shoppingList.setOnItemClickListener(onProductClicked);
        caddyView.setAdapter(shoppingGridAdapter);
        caddyView.setOnItemClickListener(onProductInCaddyClicked);
    }

    public void onEventMainThread(ModifyShoppingListTask.ShoppingListModified shoppingListModified) {
        // Both views are patched first. The local products list loses an entry only when its new
        // quantity is 0. The match is by _id and stops at the first hit.
        shoppingAdapter.updateShoppingProduct(shoppingListModified.getShoppingProduct());
        shoppingGridAdapter.updateShoppingProduct(shoppingListModified.getShoppingProduct());

        if (shoppingListModified.getShoppingProduct().quantity == 0) {
            for (Iterator<ShoppingProduct> productIterator = products.iterator(); productIterator.hasNext();) {
                ShoppingProduct product = productIterator.next();
                if (product._id.equals(shoppingListModified.getShoppingProduct()._id)) {
                    if (shoppingListModified.getShoppingProduct().quantity == 0) {
                        productIterator.remove();
                    } else {
                        product.quantity = shoppingListModified.getShoppingProduct().quantity;
                    }
                    break;
                }
            }
        }

        updateTotal();

        // Mirrors the empty and non-empty switch in the load handler, but fades the list itself in
        // or out alongside the totals panel.
        if (!products.isEmpty() && totalsWrapper.getVisibility() == View.GONE) {
            Animations.fadeIn(totalsWrapper);
            Animations.crossFade(shoppingList, emptyWrapper);
        } else if (products.isEmpty() && emptyWrapper.getVisibility() == View.GONE) {
            Animations.fadeOut(totalsWrapper);
            Animations.crossFade(emptyWrapper, shoppingList);
        }

        // A null result from isUpdatedOnServer shows the offline error dialog. The local change
        // above is applied either way.
        if (shoppingListModified.isUpdatedOnServer() == null) {
            ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_shoppingoffline), false);
        }
    }

    /**
     * Money values are integer hundredths and are divided by 100 only for display. For example,
     * quantity 2 at price 199 adds 398 to total, which displays as 3.98. Entries with no product,
     * such as user-added labels, or with no price add to count only.
     */
    private void updateTotal() {
        int count = 0;
        int total = 0;
        int collected = 0;
        int saved = 0;

        // Recomputed from the isSelectedInCaddy flags on each call, so it matches the stored
        // entries after a reload.
        selectedProductCount = 0;
        for (ShoppingProduct sp : products) {
            // count sums quantities, not entries. Two entries with quantities 2 and 3 give count
            // 5, while the caddy counter shows a total of 2.
            count += sp.quantity;
            if (sp.isSelectedInCaddy) {
                selectedProductCount++;
            }
            if (sp.product != null && sp.product.price != null) {
                // total accumulates quantity times price, in hundredths.
                total += (sp.quantity * sp.product.price);
                if (sp.product.ticketPercent != null && sp.product.ticketPercent > 0) {
                    // A percentage ticket takes precedence over a fixed ticket. The float product
                    // is truncated when it is added back into the int. For example, quantity 3,
                    // price 199 and 10 percent gives 59.7, so collected grows by 59.
                    collected += sp.quantity * sp.product.price * ((float)sp.product.ticketPercent / 100f);
                } else if (sp.product.ticketEuro != null && sp.product.ticketEuro > 0) {
                    collected += sp.quantity * sp.product.ticketEuro;
                }
                if (sp.product.reductionPercent != null && sp.product.reductionPercent > 0) {
                    // The reference price is priceBeforeCoupon when set, else priceCrossed. For
                    // example, quantity 2, old price 250 and price 199 add 102 to saved, which
                    // displays as 1.02.
                    int oldPrice = sp.product.priceBeforeCoupon != null ? sp.product.priceBeforeCoupon : sp.product.priceCrossed;
                    saved += sp.quantity * (oldPrice - sp.product.price);
                } else if (sp.product.reductionEuro != null && sp.product.reductionEuro > 0) {
                    saved += sp.quantity * sp.product.reductionEuro;
                }
            }
        }

        // Each line joins an orange amount with a dark grey label. The amount is divided by 100
        // for display, just like total.
        Spannable textBalance = new SpannableString(getString(R.string.list_price_amount, ((float) collected) / 100f));
        textBalance.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.orange)), 0, textBalance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable textCollected = new SpannableString(getString(R.string.list_collected));
        textCollected.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.grey_very_dark)), 0, textCollected.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable savedAmounText = new SpannableString(getString(R.string.list_price_amount, ((float) saved) / 100f));
        savedAmounText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.orange)), 0, savedAmounText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable textReduction = new SpannableString(getString(R.string.list_saved_reduction));
        textReduction.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.grey_very_dark)), 0, textReduction.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        balanceText.setText(TextUtils.concat(textBalance, " ", textCollected));
        savedAmount.setText(TextUtils.concat(savedAmounText, " ", textReduction));

        countText.setText(getResources().getQuantityString(R.plurals.list_count, count, count));
        amountEuroText.setText(getString(R.string.list_price_amount, ((float) total / 100f)));

        // Refreshes the caddy counter so it uses the selectedProductCount just recomputed.
        newProductSelectedInCaddy();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_shoppinglist, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The add-title menu entry is always disabled in this screen.
        menu.findItem(R.id.menu_item_add_title).setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three shown items are handled here. The return value always comes from the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_add_from_offers:
                openOffers();
                break;
            case R.id.menu_item_add_manually:
                addProductManually();
                break;
            case R.id.menu_item_share:
                shareProducts();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void newProductSelectedInCaddy()
    {
        Spannable textArticlesAdded = new SpannableString(getString(R.string.product_articles_added));
        textArticlesAdded.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue)), 0, textArticlesAdded.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable textProductSelected = new SpannableString(selectedProductCount + "/" + products.size());
        textProductSelected.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.orange)), 0, textProductSelected.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productsCountText.setText(TextUtils.concat(textArticlesAdded, " ", textProductSelected));
    }

    private void addProductManually() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.list_add_product)
        .setMessage(R.string.list_add_product_tips)
        .setNegativeButton(R.string.coupon_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.list_add_product_hint);
        input.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        // The text field is padded 40 pixels left and right inside the dialog.
        builder.setView(input, 40, 0, 40, 0);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // An empty field closes the dialog without creating anything. Any other text
                // becomes a user-added entry with no catalog product and quantity 1, so it counts
                // toward count but adds no price.
                if (input.getText().toString().length() != 0) {
                    ShoppingProduct sp = new ShoppingProduct();
                    sp.isSelectedInCaddy = false;
                    sp.isProductAddedByUser = true;
                    sp.label = input.getText().toString();
                    sp.product = null;
                    sp.quantity = 1;

                    // The entry is saved locally first, and then the list is reloaded with the
                    // same arguments as onResume. The new entry therefore shows up through the
                    // ShoppingListLoaded handler, not by editing the adapters here.
                    CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(getActivity())).put(sp);
                    AsyncExecutor.create().execute(new GetShoppingListTask(getActivity().getApplicationContext(), Preferences.from(getActivity()).getSelectedShopId(), DeviceSpec.getDeviceId(getActivity()), true));
                }
            }
        });
        builder.show();
    }

    private void openOffers() {
        // The offers screen is opened only when the fragment is attached to a MainActivity that is
        // not finishing. Otherwise the click does nothing.
        if (getActivity() != null && !getActivity().isFinishing()
                && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openCategoriesFragment();
        }
    }

    private void showCaddy() {
        // Switches the tab indicators, icons and visible layout to grid mode, and records the mode
        // for later reloads.
        isListMode = false;

        caddyStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
        listStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_light));
        listModeButton.setImageResource(R.drawable.onglet_icone_liste_off);
        caddyModeButton.setImageResource(R.drawable.onglet_icone_caddie_on);
        listModeView.setVisibility(View.GONE);
        caddyModeView.setVisibility(View.VISIBLE);

        // Sends a page view, then a cart containing each catalog product. Entries added by the
        // user and entries with no product are left out. The reference is the entry's _id as text,
        // and univers and rayon go through string concatenation, so a null becomes the text
        // "null".
        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/memocourse|caddie").build());

        EulerianCart.Builder productBuilder = new EulerianCart.Builder("/memocourse|caddie");
        for (ShoppingProduct sp : products) {
            if (sp.isProductAddedByUser) {

            } else if (sp.product != null) {
                com.pelsanex.eulerian.models.Product ep = new com.pelsanex.eulerian.models.Product();
                ep.setName(sp.product.label);
                ep.setReference(""+sp._id);
                ep.setPrice(sp.product.price != null ? (float) sp.product.price : null);
                ep.setQuantity(sp.quantity);
                ep.setUnivers(""+sp.product.univers);
                ep.setRayon(""+sp.product.rayon);
                productBuilder.addProduct(ep);
            }
        }
        EulerianApi.getInstance().track(productBuilder.build());
    }

    private void showList() {
        // Same steps as showCaddy for list mode: indicators, visible layout, isListMode, then a
        // page view and a cart under the list page name.
        isListMode = true;

        caddyStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_light));
        listStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
        listModeButton.setImageResource(R.drawable.onglet_icone_liste_on);
        caddyModeButton.setImageResource(R.drawable.onglet_icone_caddie_off);
        listModeView.setVisibility(View.VISIBLE);
        caddyModeView.setVisibility(View.GONE);

        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/memocourse|liste").build());

        EulerianCart.Builder productBuilder = new EulerianCart.Builder("/memocourse|liste");
        for (ShoppingProduct sp : products) {
            if (sp.isProductAddedByUser) {

            } else if (sp.product != null) {
                com.pelsanex.eulerian.models.Product ep = new com.pelsanex.eulerian.models.Product();
                ep.setName(sp.product.label);
                ep.setReference(""+sp._id);
                ep.setPrice(sp.product.price != null ? (float) sp.product.price : null);
                ep.setQuantity(sp.quantity);
                ep.setUnivers(""+sp.product.univers);
                ep.setRayon(""+sp.product.rayon);
                productBuilder.addProduct(ep);
            }
        }
        EulerianApi.getInstance().track(productBuilder.build());
    }

    private void shareProducts() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Builds plain text from a header, an explanation, one block per entry and a footer.
        // User-added entries give only their label and quantity. Catalog entries also add their
        // description and mention, and entries with no product are skipped.
        String body = getString(R.string.share_header) + "\n\n" + getString(R.string.share_explanation_shoppinglist) + "\n\n";
        for (ShoppingProduct shopProd : products) {
            if (shopProd.isProductAddedByUser) {
                body += " - " + shopProd.label + " (x" + shopProd.quantity + ")\n\n";
            } else if (shopProd.product != null) {
                body += " - " + shopProd.product.label + " (x" + shopProd.quantity + ")\n   " + shopProd.product.description + "\n   " + shopProd.product.mention + "\n\n";
            }
        }
        body += "\n\n" + getString(R.string.share_footer);
        // EXTRA_TEXT gets the body plus a trailing blank line, while the sms_body extra gets the
        // body alone. The chooser lets the user pick the target app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, body + "\n\n");
        sendIntent.putExtra("sms_body", body);
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_product_to)));
    }
}
