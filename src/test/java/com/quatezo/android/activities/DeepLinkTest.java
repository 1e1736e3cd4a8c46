/*
 * Tests how LaunchActivity routes view intents. open launches it on a link and renders the next
 * started activity as its short class name followed by its extras sorted by key, so each expected
 * string pins both the target screen and its exact parameters. resolved checks through the package
 * manager that outside links reach LaunchActivity, and one test follows such a link all the way
 * into MainActivity. screen starts MainActivity directly with a start_fragment extra and reports
 * which fragment fills the content frame.
 */
package com.quatezo.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quatezo.android.AppTestBase;
import com.quatezo.android.R;
import com.quatezo.android.fragments.CouponsFragment;
import com.quatezo.android.fragments.GasStationFragment;
import com.quatezo.android.fragments.HomeFragment;
import com.quatezo.android.fragments.ShopFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

public class DeepLinkTest extends AppTestBase {

    // The screen the link starts with its extras, "" when none.
    private static String open(String link) {
        // Both location permissions are granted before every launch, so each link is routed with
        // location access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LaunchActivity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // This is read before the finish() below, which would otherwise make every launch look
        // finished. Finishing without starting anything is what separates a rejected known host
        // from an unhandled link.
        boolean finished = launch.isFinishing();
        launch.finish();
        // "" marks a link that was consumed without opening a screen; "not handled" marks one that
        // left the launch running untouched.
        if (started == null) return finished ? "" : "not handled";
        // The TreeMap orders extras by key so the result does not depend on Bundle ordering; for
        // example, rayon_id prints before start_fragment, which prints before univers_id.
        Map<String, Object> extras = new TreeMap<>();
        // Every expected target carries extras; a started intent with none would give a null
        // bundle here.
        Bundle bundle = started.getExtras();
        for (String key : bundle.keySet()) extras.put(key, bundle.get(key));
        // For example, .activities.ProductActivity becomes ProductActivity, and the map then
        // prints as {product_id=42}.
        return started.getComponent().getShortClassName().replace(".activities.", "") + extras;
    }

    @Test
    public void eachKnownHostStartsItsScreenWithItsExtras() {
        assertEquals("ProductActivity{product_id=42}", open("quatezo://product?product_id=42"));
        assertEquals("MainActivity{start_fragment=scan}", open("quatezo://scan"));
        assertEquals("MainActivity{start_fragment=home}", open("quatezo://home"));
        // rayon_id alone still opens promos, univers_id alone opens rayon, and both together open
        // products with both ids passed along.
        assertEquals("MainActivity{start_fragment=promos}", open("quatezo://promos?rayon_id=7"));
        assertEquals("MainActivity{start_fragment=rayon, univers_id=4}", open("quatezo://promos?univers_id=4"));
        assertEquals("MainActivity{rayon_id=7, start_fragment=products, univers_id=4}", open("quatezo://promos?univers_id=4&rayon_id=7"));
        // The prospectus id is handed to CatalogActivity as a catalog_label string, not as a
        // numeric catalog id.
        assertEquals("CatalogActivity{catalog_label=printemps}", open("quatezo://prospectus?prospectus_id=printemps"));
        assertEquals("MainActivity{start_fragment=prospectus}", open("quatezo://prospectus"));
        assertEquals("MainActivity{shop_id=2, start_fragment=shop}", open("quatezo://shop?shop_id=2"));
        assertEquals("MainActivity{start_fragment=shop}", open("quatezo://shop"));
        assertEquals("MainActivity{start_fragment=fuelprices, station_id=3}", open("quatezo://fuelprices?station_id=3"));
        assertEquals("MainActivity{start_fragment=fuelprices}", open("quatezo://fuelprices"));
        assertEquals("MainActivity{start_fragment=videos}", open("quatezo://videos"));
        assertEquals("MainActivity{start_fragment=card}", open("quatezo://card"));
        assertEquals("MainActivity{start_fragment=coupons}", open("quatezo://coupons"));
        assertEquals("ConceptActivity{concept_id=21, shop_id=2}", open("quatezo://concept?shop_id=2&concept_id=21"));
        assertEquals("MainActivity{start_onlinepurchase_site=drive}", open("quatezo://onlinepurchase/drive/"));
        // A link wrapped, URL-encoded, in another URL's query parameter is unwrapped and routed
        // exactly like the plain shop link above.
        assertEquals("MainActivity{shop_id=2, start_fragment=shop}",
                open("https://deeplink.yozio.com/promo?yozio_android_deeplink_url=" + Uri.encode("quatezo://shop?shop_id=2")));
    }

    private static Intent resolved(String link) {
        // CATEGORY_BROWSABLE matches what a browser adds when following a link, so only activities
        // whose filters accept browsable view intents resolve.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // With no match the intent is returned unresolved, so its component stays null and the
        // caller's getComponent() check fails.
        return info == null ? view : view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void linksFromOutsideReachLaunchActivityWhichOpensTheirScreen() throws Exception {
        assertEquals(LaunchActivity.class.getName(), resolved("https://deeplink.yozio.com/promo").getComponent().getClassName());
        Intent coupons = resolved("quatezo://coupons");
        assertEquals(LaunchActivity.class.getName(), coupons.getComponent().getClassName());

        // With a shop selected, the launch goes on to MainActivity, and startNextActivity turns
        // that started intent into a live activity.
        selectShop(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start(LaunchActivity.class, coupons);
        MainActivity main = (MainActivity) startNextActivity();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CouponsFragment);
    }

    @Test
    public void aKnownHostWithBadParametersStartsNothingAndAnUnknownOneIsLeftToTheLaunch() {
        // Known hosts with a missing required parameter, a non-numeric id or an unlisted
        // online-purchase site finish the launch without starting anything.
        assertEquals("", open("quatezo://product"));
        assertEquals("", open("quatezo://concept?shop_id=x&concept_id=21"));
        assertEquals("", open("quatezo://onlinepurchase/sport"));
        // An unknown host, or the wrapper URL with no inner link, leaves the launch running
        // without starting a screen.
        assertEquals("not handled", open("quatezo://unknown?shop_id=2"));
        assertEquals("not handled", open("https://deeplink.yozio.com/promo"));
    }

    @Test
    public void mainActivityOpensTheScreenTheLinkNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        selectShop(1);
        assertTrue(screen("fuelprices", "station_id", "1") instanceof GasStationFragment);
        // The ids are passed as String extras; a value that parses opens the named screen.
        assertTrue(screen("shop", "shop_id", "1") instanceof ShopFragment);
        // An id that does not parse falls back to the home screen.
        assertTrue(screen("rayon", "univers_id", "x") instanceof HomeFragment);
    }

    private static Fragment screen(String startFragment, String key, String value) {
        MainActivity main = start(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_START_FRAGMENT, startFragment).putExtra(key, value));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Each MainActivity is finished after its fragment is read, so repeated calls do not pile
        // activities up.
        main.finish();
        return shown;
    }
}
