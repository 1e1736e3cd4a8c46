/*
 * Exercises ProductActivity. Opened by id after shop 1's catalogs are synced, it shows the
 * product's label upper-cased, its price and its reduction. Its add, plus and minus buttons change
 * the quantity held in StandIn.shoppingList under the device id and shop. When a refused shop is
 * selected, an error shows and the count is kept. The catalog area and the share menu start their
 * intents. A second test opens a bare Product with neither price nor id.
 */
package com.quatezo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.tasks.GetCatalogsTask;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.views.ProductAddedDialog;
import com.quatezo.standin.StandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class ProductActivityTest extends AppTestBase {

    @Test
    public void aProductByIdShowsItsBadgesAndChangesItsQuantityInTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences.from(app).setSelectedShop(1);
        // Product 1001 comes from the catalogs synced here for shop 1.
        new GetCatalogsTask(app, 1, false).run();
        // The device id, together with shop 1, keys the shopping list checked below.
        String udid = DeviceSpec.getDeviceId(app);
        ProductActivity page = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra(ProductActivity.EXTRA_PRODUCT_ID, "1001"));
        TextView label = await(page, R.id.label_text);
        // The label is shown upper-cased; the shared text at the end keeps the mixed case.
        assertEquals("CAFÉ MOULU PUR ARABICA", label.getText().toString());
        assertEquals("5", ((TextView) page.findViewById(R.id.price_euro_text)).getText().toString());
        assertEquals("-20", ((TextView) page.findViewById(R.id.reduction_amount_text)).getText().toString());
        // Only the start of the validity text is fixed, so the end date is not checked.
        assertTrue(((TextView) page.findViewById(R.id.validity_text)).getText().toString().startsWith("Du 01/03 au "));

        page.findViewById(R.id.add_button).performClick();
        TextView count = await(page, R.id.shopcount_text);
        // The first add stores quantity 1 and shows ProductAddedDialog. Plus and minus then move
        // it to 2 and back to 1, and each step waits on both the stored list and the on-screen
        // count.
        idleUntil(() -> StandIn.shoppingList(udid, 1).equals(Collections.singletonMap(1001L, 1)));
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag(ProductAddedDialog.class.getName()));
        page.findViewById(R.id.plus_button).performClick();
        idleUntil(() -> StandIn.shoppingList(udid, 1).equals(Collections.singletonMap(1001L, 2)) && "2".equals(count.getText().toString()));
        page.findViewById(R.id.min_button).performClick();
        idleUntil(() -> StandIn.shoppingList(udid, 1).equals(Collections.singletonMap(1001L, 1)) && "1".equals(count.getText().toString()));

        Preferences.from(app).setSelectedShop(-2); // a shop id the server refuses
        page.findViewById(R.id.plus_button).performClick();
        // The refused update shows ErrorDialog and leaves the count at 1 instead of 2.
        idleUntil(() -> page.getSupportFragmentManager().findFragmentByTag(ErrorDialog.class.getName()) != null && "1".equals(count.getText().toString()));

        page.findViewById(R.id.catalog_layout).performClick();
        Intent catalog = shadowOf(app).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), catalog.getComponent().getClassName());
        // Only the presence of catalog_id is checked, not its value.
        assertTrue(catalog.hasExtra("catalog_id"));

        shadowOf(page).clickMenuItem(R.id.menu_share);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the actual share intent with
        // the text.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Café moulu pur arabica"));
    }

    @Test
    public void aProductWithNoPriceNorIdIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        Product product = new Product();
        product.label = "Piles";
        // The product is passed whole under the product extra, with no id and no price set.
        ProductActivity page = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("product", product));
        assertEquals("PILES", ((TextView) await(page, R.id.label_text)).getText().toString());
        // Without a price, the price field is not shown.
        assertFalse(shown(page, R.id.price_euro_text));
    }
}
