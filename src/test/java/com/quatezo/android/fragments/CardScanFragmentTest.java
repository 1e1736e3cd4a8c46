/*
 * Drives the card entry screen with typed and scanned card numbers. confirm() fills the number and
 * PIN fields and presses confirm. The fragment then shows an error dialog, asks which shop the
 * card belongs to, or saves the card and switches to the card screen. error() reads back each
 * error message and closes its dialog so the next confirm starts from a clear screen. Balance
 * results posted on EventBus reach the fragment directly, which lets a test feed it codes that no
 * typed card produces.
 */
package com.quatezo.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.activities.CardScanEanActivity;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.tasks.GetCardBalanceTask;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.views.ShopConflictDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

public class CardScanFragmentTest extends AppTestBase {

    /**
     * Set by each test before confirm() or error() is used.
     */
    private MainActivity main;

    private void confirm(String number, String pin) {
        ((TextView) main.findViewById(R.id.number_text)).setText(number);
        ((TextView) main.findViewById(R.id.pin_text)).setText(pin);
        main.findViewById(R.id.confirm_button).performClick();
    }

    private String error() {
        idleUntil(() -> Screens.dialog(main, ErrorDialog.class) != null);
        DialogFragment dialog = Screens.dialog(main, ErrorDialog.class);
        // The dismissal is run through on the main looper before returning, so a following error()
        // cannot find this same dialog again.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getArguments().getString("message");
    }

    @Test
    public void typedCardIsCheckedStoredAndOpensTheCardScreen() throws Exception {
        main = Screens.open("card", 1);
        assertTrue(Screens.screen(main) instanceof CardScanFragment);

        // Eight digits are refused as a card number, while the ten used below are accepted.
        confirm("00000012", "1234");
        assertEquals(main.getString(R.string.error_nocardnumer), error());
        // A two-digit PIN is refused where four digits pass.
        confirm("0000000012", "12");
        assertEquals(main.getString(R.string.error_nocardpin), error());

        confirm("0000000012", "1234");
        idleUntil(() -> Screens.screen(main) instanceof CardFragment);
        Preferences preferences = Preferences.from(main);
        // The ten typed digits are stored behind the 913 prefix as a 13-digit EAN.
        assertEquals("9130000000012", preferences.getLoyatyCardEan());
        assertEquals("Martin Claire", preferences.getLoyaltyCardName());
        assertEquals(Integer.valueOf(1250), preferences.getLoyaltyCardBalance());
        // Card 12 raises no shop question, and shop 1 stays selected.
        assertEquals(Long.valueOf(1), preferences.getSelectedShopId());
    }

    @Test
    public void eachBalanceErrorShowsItsMessage() throws Exception {
        main = Screens.open("card", 1);
        // Each card draws its own balance error: 43 one from another country, 99 an unknown card,
        // and 12 with PIN 9999 a wrong PIN.
        confirm("0000000043", "1111");
        assertEquals(main.getString(R.string.error_nocardothercountry), error());
        confirm("0000000099", "1234");
        assertEquals(main.getString(R.string.error_nocardcardunknown), error());
        confirm("0000000012", "9999");
        assertEquals(main.getString(R.string.error_nocardpinincorrect), error());

        // With no card in the result, the code alone picks the message: 86 gives another country,
        // 5 card not found, and a null code no connection.
        EventBus.getDefault().post(new GetCardBalanceTask.CardBalanceLoaded(null, 86));
        assertEquals(main.getString(R.string.error_nocardothercountry), error());
        EventBus.getDefault().post(new GetCardBalanceTask.CardBalanceLoaded(null, 5));
        assertEquals(main.getString(R.string.error_nocardfound), error());
        EventBus.getDefault().post(new GetCardBalanceTask.CardBalanceLoaded(null, null));
        assertEquals(main.getString(R.string.error_noconnectiontext), error());
    }

    @Test
    public void cardOfAnotherShopAsksWhichShopAndResetsIt() throws Exception {
        main = Screens.open("card", 1);
        // Card 29 belongs to another shop, so a ShopConflictDialog asks which shop to keep.
        confirm("0000000029", "4321");
        idleUntil(() -> Screens.dialog(main, ShopConflictDialog.class) != null);
        AlertDialog dialog = (AlertDialog) Screens.dialog(main, ShopConflictDialog.class).getDialog();
        // The negative button moves the selected shop from 1 to 2 and saves the card, after which
        // the card screen opens.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        idleUntil(() -> Screens.screen(main) instanceof CardFragment);
        assertEquals(Long.valueOf(2), Preferences.from(main).getSelectedShopId());
        assertEquals("9130000000029", Preferences.from(main).getLoyatyCardEan());
    }

    @Test
    public void typedCardStoresItsBalanceToTheCent() throws Exception {
        main = Screens.open("card", 1);
        confirm("0000000050", "2222");
        idleUntil(() -> Screens.dialog(main, ShopConflictDialog.class) != null);
        // The balance is already stored, as 235 cents, while the shop question is still open.
        assertEquals(Integer.valueOf(235), Preferences.from(main).getLoyaltyCardBalance());
    }

    @Test
    public void scannedCardFillsTheNumber() throws Exception {
        // Granting camera permission up front lets the scan button start the scanner without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Screens.open("card", 1);
        main.findViewById(R.id.scan_button).performClick();
        // The request intent is kept so the scanner's result can be handed back to main
        // afterwards.
        Intent scanRequest = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity scan = startNextActivity();
        assertTrue(scan instanceof CardScanEanActivity);

        // The scanner has started a capture activity of its own, and its result is faked as an
        // EAN-13 code.
        Intent capture = shadowOf(scan).getNextStartedActivity();
        shadowOf(scan).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "9130000000036").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertTrue(scan.isFinishing());
        // The finished scanner's result code and data are delivered to main by hand.
        shadowOf(main).receiveResult(scanRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        // The scanned 9130000000036 appears without its 913 prefix, as the ten digits a user would
        // type.
        assertEquals("0000000036", ((TextView) main.findViewById(R.id.number_text)).getText().toString());
    }
}
