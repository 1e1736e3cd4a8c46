/*
 * Robolectric tests of the shopping list screen. Lists are filled by running
 * ModifyShoppingListTask synchronously with the device id before MainActivity opens on
 * "shoppinglist". The main test checks the totals, ticks a product in caddy mode, raises a
 * quantity, adds products by hand, shares the list and clears it. At each step it checks the local
 * database and the remote list as read back by the test. The other tests check that a product
 * without a price counts but adds no amount, and that the hand-entry field shows plain text.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.ShoppingProduct;
import com.quatezo.android.tasks.ModifyShoppingListTask;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.Preferences;
import com.quatezo.standin.StandIn;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShoppingFragmentTest extends AppTestBase {

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none,
     * and leaf views skip the loop.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void addManually(MainActivity main, String text) {
        shadowOf(main).clickMenuItem(R.id.menu_item_add_manually);
        // The latest dialog is the one the menu click has just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by walking the dialog's view tree rather than by an id.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theListShowsTotalsTicksChangesSharesAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String udid = DeviceSpec.getDeviceId(app);
        Preferences.from(app).setSelectedShop(1);
        // 2 units of 1001 and 1 of 1003 give the "3 articles" and the totals checked below.
        new ModifyShoppingListTask(app, 1, udid, 1001, 2).run();
        new ModifyShoppingListTask(app, 1, udid, 1003, 1).run();
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "shoppinglist");
        DatabaseCompartment db = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app));
        TextView amount = await(main, R.id.amounteuro_text);
        // Totals are computed asynchronously; the expected text comes from the same format
        // resource, here with 19.97.
        idleUntil(() -> amount.getText().toString().equals(app.getString(R.string.list_price_amount, 19.97f)));
        assertEquals("3 articles", ((TextView) main.findViewById(R.id.count_text)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.saved_amount_text)).getText().toString().startsWith(app.getString(R.string.list_price_amount, 5.8f)));

        main.findViewById(R.id.caddy_mode_button).performClick();
        GridView caddy = await(main, R.id.caddy_grid);
        // Ticking the first product shows 1 of 2 selected and stores the flag on product 1001.
        caddy.performItemClick(caddy.getAdapter().getView(0, null, caddy), 0, 0);
        assertTrue(((TextView) main.findViewById(R.id.products_count_text)).getText().toString().endsWith("1/2"));
        assertTrue(db.get(ShoppingProduct.class, 1001L).isSelectedInCaddy);

        main.findViewById(R.id.list_mode_button).performClick();
        ListView list = await(main, R.id.shopping_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.plus_button).performClick();
        // Plus on the first row takes product 1001 from 2 to 3 units on the remote list and the
        // count from 3 to 4 articles.
        idleUntil(() -> StandIn.shoppingList(udid, 1).get(1001L) == 3 && "4 articles".equals(((TextView) main.findViewById(R.id.count_text)).getText().toString()));

        // Confirming an empty entry adds nothing, so the table still holds two products.
        addManually(main, "");
        assertEquals(2, db.query(ShoppingProduct.class).list().size());
        // A typed name adds one unit, raising the count to 5 articles.
        addManually(main, "Piles");
        idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("5 articles", ((TextView) main.findViewById(R.id.count_text)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        // Sharing starts a chooser, so the text is read from the wrapped intent's EXTRA_TEXT.
        String text = shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Each shared line holds a product label and its quantity in parentheses.
        assertTrue(text.contains(" - Café moulu pur arabica (x3)") && text.contains(" - Piles (x1)"));

        // The clear button sits on the last row of the list.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.clear_button).performClick();
        await(main, R.id.empty_wrapper);
        // Clearing must empty both the remote list and the local table.
        assertTrue(StandIn.shoppingList(udid, 1).isEmpty());
        assertEquals(0, db.query(ShoppingProduct.class).list().size());
    }

    @Test
    public void aProductWithoutPriceCountsButAddsNoAmount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String udid = DeviceSpec.getDeviceId(app);
        Product unpriced = new Product();
        unpriced._id = 9001L;
        unpriced.label = "Sans prix";
        // Id, label and image are set but no price.
        unpriced.image = "9001.jpg";
        CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(app)).put(unpriced);
        new ModifyShoppingListTask(app, 1, udid, 1001, 2).run();
        new ModifyShoppingListTask(app, 1, udid, 9001, 1).run();
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "shoppinglist");
        TextView amount = await(main, R.id.amounteuro_text);
        idleUntil(() -> "3 articles".equals(((TextView) main.findViewById(R.id.count_text)).getText().toString()));
        // Both products count toward 3 articles, but only the 2 priced units of 1001 make up the
        // 10.98 amount.
        assertEquals(app.getString(R.string.list_price_amount, 10.98f), amount.getText().toString());
    }

    @Test
    public void aProductAddedByHandShowsWhatIsTyped() throws Exception {
        MainActivity main = openMain(MainActivity.EXTRA_START_FRAGMENT, "shoppinglist");
        await(main, R.id.empty_wrapper);
        shadowOf(main).clickMenuItem(R.id.menu_item_add_manually);
        EditText input = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Hand-entered names must be shown as typed, not masked like a password.
        assertFalse(input.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
