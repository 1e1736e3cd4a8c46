/*
 * Shows the loyalty card screen: the holder name, a barcode drawn from the stored card EAN, and
 * the card balance with its last update date. onResume first shows any balance stored in
 * Preferences, then starts GetCardBalanceTask on a background executor. The task's
 * CardBalanceLoaded result comes back through EventBus to onEventMainThread, which updates the
 * text and stores the new balance in cents. The fragment registers with EventBus in onResume and
 * unregisters in onPause, so a result posted while paused is not delivered here.
 */
package com.quatezo.android.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quatezo.android.R;
import com.quatezo.android.activities.MainActivity;
import com.quatezo.android.tasks.GetCardBalanceTask;
import com.quatezo.android.util.Animations;
import com.quatezo.android.util.ErrorDialog;
import com.quatezo.android.util.Preferences;
import com.quatezo.android.util.Utility;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.util.Date;

public class CardFragment extends ELeclercFragment {
  /**
   * The View elements bound to this fragment.
   */
  private View loadingProgress;
  private TextView nameText;
  private TextView dateText;
  private TextView balanceText;
  /**
   * A TextView that shows the EAN as text, with the barcode bitmap set as its top compound
   * drawable.
   */
  private TextView barcodeImage;

  /**
   * The preferences manager.
   */
  private Preferences preferences;

  /**
   * Opaque ARGB colours used for the barcode pixels.
   */
  private static final int WHITE = 0xFFFFFFFF;
  private static final int BLACK = 0xFF000000;

  public static CardFragment build() {
    return new CardFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
    // Lets the screen rotate with the device, which is what allows the landscape handling in
    // onActivityCreated.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_cardview, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    View fragmentView = getView();

    // Without a view there is nothing to bind, and the later steps would fail on the null fields.
    if (fragmentView == null) {
      return;
    }

    loadingProgress = fragmentView.findViewById(R.id.loading_progress);
    nameText = (TextView) fragmentView.findViewById(R.id.name_text);
    dateText = (TextView) fragmentView.findViewById(R.id.date_text);
    balanceText = (TextView) fragmentView.findViewById(R.id.balance_text);
    barcodeImage = (TextView) fragmentView.findViewById(R.id.barcode_image);

    preferences = Preferences.from(getActivity());

    // In landscape the action bar and tabs are hidden to leave room for the card. If no action bar
    // exists, the method returns here and also skips setting the title and tracking.
    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

      if (actionBar == null) {
        return;
      }

      actionBar.setShowHideAnimationEnabled(true);
      actionBar.hide();
      getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    getActivity().setTitle(getString(R.string.menu_card));
    // Reports this screen's page path through EulerianApi each time the activity is created.
    EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/macarteeleclerc").build());
  }

  @Override
  public void onResume() {
    super.onResume();

    // This is only a warning; the screen still loads and can fall back to the stored balance.
    if (!Utility.isOnline(getActivity())) {
      ErrorDialog.showDialog(getFragmentManager(),
              getString(Utility.isAirplaneModeOn(getActivity()) ? R.string.error_noconnection_airplanetext : R.string.error_noconnectiontext),
              false);
    }

    // Registered before the task below is started, so its result event can reach
    // onEventMainThread.
    EventBus.getDefault().register(this);

    final String ean = preferences.getLoyatyCardEan();

    if (barcodeImage.getViewTreeObserver().isAlive()) {
      // The barcode needs the view's measured size, which is only known after layout, so it is
      // drawn from a layout listener.
      barcodeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
          // The listener removes itself on its first call, so the barcode is generated once per
          // onResume; the older method name is used below API 16.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            barcodeImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            barcodeImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }

          // The drawable area is the view size minus padding on each side. For example, 300 px
          // wide with 16 px padding left and right gives 268 px.
          Bitmap image = generateBarcode(ean, barcodeImage.getWidth() - barcodeImage.getPaddingLeft()
                  - barcodeImage.getPaddingRight(), barcodeImage.getHeight() - barcodeImage.getPaddingTop()
                  - barcodeImage.getPaddingBottom());

          // The callback can run after the fragment is detached, when getResources would throw.
          if (isAdded() && getResources() != null) {
            barcodeImage.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(getResources(), image), null, null);
          }

          barcodeImage.setText(ean);
        }
      });
    }

    Integer balance = preferences.getLoyaltyCardBalance();
    Date lastUpdated = preferences.getLoyaltyCardLastUpdated();

    // With no stored balance or date, only the progress indicator shows until the task reports
    // back. Otherwise the stored values show at once; a stored 1234 reads as 12.34.
    if (balance == null || lastUpdated == null) {
      loadingProgress.setVisibility(View.VISIBLE);
    } else if (dateText != null) {
      dateText.setText(getString(R.string.card_date,
              DateFormat.getDateFormat(getActivity()).format(lastUpdated)));
      dateText.setVisibility(View.VISIBLE);
      balanceText.setText(getString(R.string.card_amount, balance / 100f));
      balanceText.setVisibility(View.VISIBLE);
    }

    // The balance is fetched on every resume, even when a stored balance is already shown.
    AsyncExecutor.create().execute(new GetCardBalanceTask(ean, preferences.getLoyatyCardPin()));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_change, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_change:
        // Only a live MainActivity can open the scan fragment, but the item is reported as handled
        // either way.
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).openCardScanFragment();
        }

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(GetCardBalanceTask.CardBalanceLoaded e) {
    // The progress indicator is faded out whether or not the load worked.
    if (loadingProgress.getVisibility() == View.VISIBLE) {
      Animations.fadeOut(loadingProgress);
    }

    // A null balance means the load failed. An error is shown only when there is no stored balance
    // to fall back on.
    if (e.getCardBalance() == null) {
      // balance could not be loaded, fall back to the stored one
      Integer balance = preferences.getLoyaltyCardBalance();

      if (balance == null) {
        Log.e("CardFragmentEvent", "Balance neither stored in preferences nor could it be loaded from the server!");
        ErrorDialog.showDialog(getFragmentManager(), getString(R.string.error_noaccountbalance), false);
      }
    } else {
      // Both parts must be present. When both are empty the name line is hidden; otherwise it
      // shows surname then name.
      if (e.getCardBalance().name != null && e.getCardBalance().surname != null) {
        if (e.getCardBalance().name.isEmpty() && e.getCardBalance().surname.isEmpty()) {
          nameText.setVisibility(View.GONE);
        } else {
          nameText.setText(e.getCardBalance().surname + " " + e.getCardBalance().name);
        }
      }
      // Converts euros to cents for storage, rounded to the nearest cent.
      preferences.setLoyaltyCardBalance(Math.round(e.getCardBalance().solde * 100), new Date());

      // The stored value is in cents, so a solde of 19.99 is saved as 1999. The date shown is now,
      // matching the date just saved.
      if (dateText != null) {
        dateText.setText(getString(R.string.card_date,
                DateFormat.getDateFormat(getActivity()).format(new Date())));
        balanceText.setText(getString(R.string.card_amount, e.getCardBalance().solde));

        // Fades in only while the balance text is still GONE. If onResume already made a stored
        // balance visible, only the text changes.
        if (balanceText.getVisibility() == View.GONE) {
          Animations.fadeIn(dateText);
          Animations.fadeIn(balanceText);
        }
      }
    }
  }

  /**
   * Generates a black and white EAN-13 barcode bitmap for the given value.
   *
   * @param value  The EAN to encode
   * @param width  The requested width of the barcode
   * @param height The requested height of the barcode
   * @return An ARGB Bitmap with the barcode, or null if the value can not be encoded.
   */
  private Bitmap generateBarcode(String value, int width, int height) {
    BitMatrix matrix;

    try {
      // Contents that ZXing cannot take as EAN-13 return null here. The IllegalArgumentException
      // case returns silently, while the WriterException case logs first.
      matrix = new MultiFormatWriter().encode(value, BarcodeFormat.EAN_13, width, height);
    } catch (IllegalArgumentException iae) {
      return null;
    } catch (WriterException wex) {
      Log.w("generateBarcode",
              "Tried to show a barcode for " + value + " but that value can not be encoded as "
                      + BarcodeFormat.EAN_13);
      return null;
    }

    // The matrix can differ in size from the requested width and height, so the bitmap uses the
    // matrix's own dimensions.
    width = matrix.getWidth();
    height = matrix.getHeight();
    int image[] = new int[width * height];

    for (int y = 0; y < height; y++) {
      // Pixels are stored row by row, so pixel (x, y) sits at y * width + x, which matches the
      // stride of width passed to setPixels.
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        image[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
      }
    }

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(image, 0, width, 0, 0, width, height);

    return bitmap;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the register call in onResume.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Undoes the landscape hiding done in onActivityCreated, so the next screen gets the action
    // bar and tabs back.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

    if (actionBar != null) {
      actionBar.show();
      getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }
  }
}
