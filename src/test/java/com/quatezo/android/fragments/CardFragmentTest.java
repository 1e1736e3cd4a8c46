/*
 * Checks the loyalty card screen for a card already saved in Preferences. The screen shows the
 * holder name, balance and barcode fetched for that card, keeps the balance in Preferences, and
 * hands over to the scan screen when the card is changed. Values arrive from background loading,
 * so each check first waits with idleUntil until its view or preference is filled.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.util.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CardFragmentTest extends AppTestBase {

    @Test
    public void showsBarcodeNameAndBalanceThenChangesCard() throws Exception {
        // Storing the card before the screen opens makes the card route land on CardFragment
        // instead of the scan screen.
        Preferences.from(RuntimeEnvironment.getApplication()).setLoyatyCard("9130000000012", "1234");
        MainActivity main = Screens.open("card", 1);
        assertTrue(Screens.screen(main) instanceof CardFragment);

        TextView name = main.findViewById(R.id.name_text);
        idleUntil(() -> name.getText().length() > 0);
        assertEquals("Martin Claire", name.getText().toString());
        // The balance appears as 12.5 through the card_amount string and is stored as 1250, so the
        // preference holds cents.
        assertEquals(main.getString(R.string.card_amount, 12.5f), ((TextView) main.findViewById(R.id.balance_text)).getText().toString());
        assertTrue(shown(main, R.id.date_text));
        assertEquals(Integer.valueOf(1250), Preferences.from(main).getLoyaltyCardBalance());

        TextView barcode = main.findViewById(R.id.barcode_image);
        idleUntil(() -> barcode.getText().length() > 0);
        assertEquals("9130000000012", barcode.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, the barcode picture drawn above its
        // number.
        assertNotNull(barcode.getCompoundDrawables()[1]);

        shadowOf(main).clickMenuItem(R.id.menu_change);
        // The change menu item replaces the card screen with the scan screen.
        idleUntil(() -> Screens.screen(main) instanceof CardScanFragment);
    }

    @Test
    public void storesTheBalanceToTheCent() throws Exception {
        // Card 50 carries a balance that must be stored as exactly 235 cents.
        Preferences.from(RuntimeEnvironment.getApplication()).setLoyatyCard("9130000000050", "2222");
        MainActivity main = Screens.open("card", 1);
        idleUntil(() -> Preferences.from(main).getLoyaltyCardBalance() != null);
        assertEquals(Integer.valueOf(235), Preferences.from(main).getLoyaltyCardBalance());
    }
}
