/*
 * Hosts the main screen: a toolbar, a four-tab bar and a navigation drawer whose choices all swap
 * one fragment in the content frame. Tab selection, drawer rows and launch-intent extras all lead
 * to the same routes. The tab listener clears the back stack and opens a tab's root screen,
 * navigateTo dispatches on the tag of a drawer row, and handleIntent maps string extras onto those
 * routes. openFragment is the common sink for almost every screen, and the selected tab is carried
 * across configuration changes. Drawer counters are updated from EventBus events, which arrive
 * only while the activity is resumed.
 */
package com.quatezo.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelsanex.appwheel.AppsWheelFragment;
import com.pelsanex.eulerian.models.EulerianProperties;
import com.pelsanex.eulerian.network.EulerianApi;
import com.quatezo.android.R;
import com.quatezo.android.adapters.NavigationDrawerAdapter;
import com.quatezo.android.fragments.AlloFragment;
import com.quatezo.android.fragments.CardFragment;
import com.quatezo.android.fragments.CardScanFragment;
import com.quatezo.android.fragments.CategoriesFragment;
import com.quatezo.android.fragments.CouponsFragment;
import com.quatezo.android.fragments.GasStationFragment;
import com.quatezo.android.fragments.HomeFragment;
import com.quatezo.android.fragments.InfoFragment;
import com.quatezo.android.fragments.OnlinePurchaseFragment;
import com.quatezo.android.fragments.ProductsFragment;
import com.quatezo.android.fragments.ProspectusFragment;
import com.quatezo.android.fragments.ScanFragment;
import com.quatezo.android.fragments.SearchFragment;
import com.quatezo.android.fragments.SectionsFragment;
import com.quatezo.android.fragments.ShopFragment;
import com.quatezo.android.fragments.ShoppingFragment;
import com.quatezo.android.fragments.VideosFragment;
import com.quatezo.android.util.Preferences;

import de.greenrobot.event.EventBus;

public class MainActivity extends ELeclercActivity {

    /**
     * Intent extra naming the screen to open on launch or in onNewIntent. handleIntent accepts
     * values such as "home", "scan", "card" or "fuelprices"; any other value is ignored.
     */
    public final static String EXTRA_START_FRAGMENT = "start_fragment";
    /**
     * Intent extra naming an online-purchase section. handleIntent reads it only when
     * EXTRA_START_FRAGMENT is absent.
     */
    public final static String EXTRA_START_ONLINEPURCHASE = "start_onlinepurchase_site";
    /**
     * These indices must follow the order of the addTab calls in setupTabLayout, because the tab
     * listener switches on tab.getPosition().
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_CATEGORIES = 1;
    private static final int TAB_CARD = 2;
    private static final int TAB_COUPONS = 3;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private ListView drawerList;
    /**
     * Turns drawer menu tags into list positions through getPosition, so screens can check the
     * drawer row that matches them.
     */
    private NavigationDrawerAdapter drawerAdapter;
    /**
     * Links the toolbar's navigation button to the drawer; it is synced in onPostCreate and told
     * about configuration changes.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters here. The drawer toggle built in setupNavigationDrawer takes the toolbar,
        // and setupTabLayout may restore a tab whose listener uses drawerList and drawerAdapter.
        // So the toolbar is set up first and the tabs last.
        setupToolbar();
        setupNavigationDrawer();
        setupTabLayout();

        // On a fresh start the intent picks the first screen, and Home is the fallback when
        // handleIntent returns false. That happens with no extra, an unknown value, or a "rayon"
        // intent whose univers_id doesn't parse. On recreation nothing is opened here and the
        // fragment manager keeps the content.
        if (savedInstanceState == null && !handleIntent(getIntent())) {
                openFragment(HomeFragment.build(), false);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored, so an unrecognised extra leaves the current screen as it is.
        handleIntent(intent);
    }

    /**
     * Maps launch extras onto screens and returns true only when a route was taken.
     * EXTRA_START_FRAGMENT wins over EXTRA_START_ONLINEPURCHASE. A value matching no case in
     * either switch falls through and leaves the result false.
     */
    private boolean handleIntent(Intent intent) {
        boolean hasHandledIntent = false;

        if (intent != null) {
            if(intent.hasExtra(EXTRA_START_FRAGMENT)) {
                String valueExtra = intent.getStringExtra(EXTRA_START_FRAGMENT);
                switch (valueExtra) {
                    case "shoppinglist":
                        // Each case calls the same open* helper as the matching drawer row or tab,
                        // so the drawer check state and back stack behave as if the user had
                        // tapped it.
                        openShoppingFragment();
                        hasHandledIntent = true;
                        break;
                    case "scan":
                        openScanFragment();
                        hasHandledIntent = true;
                        break;
                    case "home":
                        openFragment(HomeFragment.build(), false);
                        hasHandledIntent = true;
                        break;
                    // "card", "promos" and "coupons" go through tab selection. The tab bar
                    // therefore moves too, and its listener clears the back stack before opening
                    // the screen.
                    case "card":
                        openCardFragment();
                        hasHandledIntent = true;
                        break;
                    case "promos":
                        openCategoriesFragment();
                        hasHandledIntent = true;
                        break;
                    case "prospectus":
                        openFragment(ProspectusFragment.build(), false);
                        hasHandledIntent = true;
                        break;
                    case "videos":
                        openFragment(VideosFragment.build(), false);
                        hasHandledIntent = true;
                        break;
                    case "shop":
                        // With a shop_id extra that shop is opened directly, with no drawer row
                        // checked. Without it, the general shop-info screen opens and its drawer
                        // row is checked.
                        if (intent.hasExtra("shop_id")) {
                            openFragment(ShopFragment.build(intent.getStringExtra("shop_id")), false);
                        } else {
                            openShopInfoFragment();
                        }
                        hasHandledIntent = true;
                        break;
                    case "coupons":
                        openCouponsFragment();
                        hasHandledIntent = true;
                        break;
                    case "fuelprices":
                        // The fuel-price row is checked before parsing, so it stays checked
                        // whichever branch runs. A missing or non-numeric station_id makes
                        // parseLong throw, and the broad catch opens the station screen with no
                        // station chosen. Both branches count as handled.
                        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_FUEL_PRICES), true);
                        try {
                            Long stationId = Long.parseLong(intent.getStringExtra("station_id"));
                            openFragment(GasStationFragment.build(stationId), false);
                        } catch (Exception e ) {
                            openFragment(GasStationFragment.build(), false);
                        }

                        hasHandledIntent = true;
                        break;
                    case "rayon":
                        // Unlike fuelprices, a failed parse leaves hasHandledIntent false, so at
                        // launch onCreate falls back to Home. Long.parseLong(null) also throws
                        // NumberFormatException, so a missing univers_id is treated like a
                        // malformed one.
                        try {
                            Long universId = Long.parseLong(intent.getStringExtra("univers_id"));
                            openSectionFragment(universId);
                            hasHandledIntent = true;
                        } catch (NumberFormatException e) {
                        }

                        break;
                    case "products":
                        // Both ids must parse. If either one fails, nothing is opened and false is
                        // returned; the products screen is pushed onto the back stack when both
                        // succeed.
                        try {
                            Long universId = Long.parseLong(intent.getStringExtra("univers_id"));
                            Long rayonId = Long.parseLong(intent.getStringExtra("rayon_id"));
                            openProductsFragment(universId, rayonId);
                            hasHandledIntent = true;
                        } catch (NumberFormatException e) {
                        }
                        break;
                }
            } else if(intent.hasExtra(EXTRA_START_ONLINEPURCHASE)) {
                // Each value becomes a drawer position and goes to navigateTo. It therefore gets
                // the same tracking call, address and row check as a tap on that drawer row.
                String valueExtra = intent.getStringExtra(EXTRA_START_ONLINEPURCHASE);
                switch (valueExtra) {
                    case "drive":
                        // The tags passed to getPosition are resolved to list positions by
                        // NavigationDrawerAdapter. navigateTo then dispatches on the tag of the
                        // view found at that list position, so this table must follow the
                        // adapter's item order.
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_DRIVE));
                        hasHandledIntent = true;
                        break;
                    case "parapharmacie":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_DRUGSTORE));
                        hasHandledIntent = true;
                        break;
                    case "voyages":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_TRAVELS));
                        hasHandledIntent = true;
                        break;
                    case "location":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_RENTALS));
                        hasHandledIntent = true;
                        break;
                    case "optique":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_OPTICAL));
                        hasHandledIntent = true;
                        break;
                    case "billetterie":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_TICKETS));
                        hasHandledIntent = true;
                        break;
                    case "sport":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SPORT));
                        hasHandledIntent = true;
                        break;
                    case "lemanegeabijoux":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_JEWELRY));
                        hasHandledIntent = true;
                        break;
                    case "vins":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_WINES));
                        hasHandledIntent = true;
                        break;
                    case "traiteur":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_TAKEAWAY));
                        hasHandledIntent = true;
                        break;
                    case "reglomusique":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_REGLO_MUSIC));
                        hasHandledIntent = true;
                        break;
                    case "culturel":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_CULTURAL));
                        hasHandledIntent = true;
                        break;
                    case "hightech":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_HIGH_TECH));
                        hasHandledIntent = true;
                        break;
                    case "ebooks":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_EBOOKS));
                        hasHandledIntent = true;
                        break;
                    case "maison":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_HOUSE));
                        hasHandledIntent = true;
                        break;
                    case "photomoinscher":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_PHOTO));
                        hasHandledIntent = true;
                        break;
                    case "ecartecadeau":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_ECARD));
                        hasHandledIntent = true;
                        break;
                    case "reglomobile":
                        navigateTo(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_REGLO_MOBILE));
                        hasHandledIntent = true;
                        break;
                }
            }
        }

        return  hasHandledIntent;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after onRestoreInstanceState, so the toggle icon matches a drawer restored either
        // open or closed.
        drawerToggle.syncState();
    }

    // Keeps the selected tab across configuration changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The boxed Integer returned here is read back in setupTabLayout through
        // getLastCustomNonConfigurationInstance. selectTabByPosition skips any value for which
        // getTabAt returns null.
        return tabLayout.getSelectedTabPosition();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwarded so the drawer toggle can update itself for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar. The home button is enabled only when
        // getSupportActionBar returns non-null, and the drawer toggle draws its icon in that
        // button.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Kept so openFragment can expand the app bar again for each new screen.
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
    }

    private void setupTabLayout() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // The order of these four calls defines TAB_HOME to TAB_COUPONS.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_home)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_offers)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_my_card)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_my_discount_coupons)));

        // The listener is attached only after all tabs are added, so selections made while adding
        // tabs open nothing. On a fresh start, Home comes from onCreate instead.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab screen is a root. All back-stack entries are popped (queued, not
                // immediate) before the replace, so Back from a tab reaches onBackPressed's Home
                // rule rather than an earlier pushed screen.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                switch (tab.getPosition()) {
                    case TAB_HOME:
                        // Home has no drawer row, so the currently checked row is unchecked
                        // instead.
                        drawerList.setItemChecked(drawerList.getCheckedItemPosition(), false);
                        openFragment(HomeFragment.build(), false);
                        break;
                    case TAB_CATEGORIES:
                        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS), true);
                        openFragment(CategoriesFragment.build(), false);
                        break;
                    case TAB_CARD:
                        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_CARD), true);
                        // Without a stored loyalty-card EAN the scan screen opens so one can be
                        // captured; otherwise the card itself is shown.
                        if (Preferences.from(getApplicationContext()).getLoyatyCardEan() == null) {
                            openCardScanFragment();
                        } else {
                            openFragment(CardFragment.build(), false);
                        }
                        break;
                    case TAB_COUPONS:
                        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_DISCOUNT_COUPONS), true);
                        openFragment(CouponsFragment.build(), false);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting runs the full selection again. So select() on the tab already shown,
                // for example openCardFragment while on the card tab, still clears the back stack
                // and reopens its root screen.
                onTabSelected(tab);
            }
        });

        // Present only after a configuration change. Selecting the saved index fires the listener
        // above (through onTabReselected if that tab is already selected), which replaces the
        // restored content with that tab's root screen.
        Integer lastTabSelected = (Integer) getLastCustomNonConfigurationInstance();
        if (lastTabSelected != null) {
            selectTabByPosition(lastTabSelected);
        }
    }

    private void setupNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        // The toggle binds the toolbar's navigation button to drawerLayout. The two overrides only
        // delegate to super.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.menu_open_drawer, R.string.menu_close_drawer) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registered as the drawer listener so the toggle icon follows the drawer as it slides.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerAdapter = new NavigationDrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks pass only the list position; navigateTo turns it into a menu tag.
                navigateTo(position);
            }
        });
    }

    /**
     * Opens the screen for a drawer row. The back stack is popped synchronously first, so the new
     * screen replaces a root instead of stacking on a pushed one. If the row's item View or its
     * Integer tag is null, nothing else runs: the stack stays cleared, no row is checked and the
     * drawer stays open.
     */
    private void navigateTo(int position) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        View menuItemView = (View)drawerList.getItemAtPosition(position);
        if (menuItemView != null) {
            Integer menuTag = (Integer) menuItemView.getTag();
            if (menuTag != null) {
                // The row is checked before dispatch. Rows that hand off to another app are
                // therefore checked too, even though the content frame doesn't change.
                drawerList.setItemChecked(position, true);
                switch (menuTag) {
                    case NavigationDrawerAdapter.ITEM_SHOPPINGLIST:
                        openShoppingFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_SCAN:
                        openScanFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS:
                        openCategoriesFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_PROSPECTUS:
                        openFragment(ProspectusFragment.build(), false);
                        break;
                    case NavigationDrawerAdapter.ITEM_VIDEOS:
                        openFragment(VideosFragment.build(), false);
                        break;
                    case NavigationDrawerAdapter.ITEM_CARD:
                        openCardFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_SHOPINFO:
                        openShopInfoFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_INFO:
                        openFragment(InfoFragment.build(), false);
                        break;
                    case NavigationDrawerAdapter.ITEM_DISCOUNT_COUPONS:
                        openCouponsFragment();
                        break;
                    case NavigationDrawerAdapter.ITEM_FUEL_PRICES:
                        openFragment(GasStationFragment.build(), false);
                        break;
                    case NavigationDrawerAdapter.ITEM_DRIVE: {
                        // Tracks the tap, then launches the external app if its package is
                        // installed. getPackageInfo throws NameNotFoundException for a missing
                        // package, which opens the store listing for that package instead. No
                        // fragment is opened, so the drawer is not closed here.
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|drive").build());
                        String leclercDriveAppID = "com.infomil.leclercdrive";
                        try
                        {
                            getPackageManager().getPackageInfo(leclercDriveAppID, PackageManager.GET_ACTIVITIES);
                            Intent intent = getPackageManager().getLaunchIntentForPackage(leclercDriveAppID);
                            startActivity(intent);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.infomil.leclercdrive")));
                        }
                        break;
                    }
                    // The web sections share one pattern: track a page name, then open
                    // OnlinePurchaseFragment with the section's address and a title resource used
                    // by setTitle.
                    case NavigationDrawerAdapter.ITEM_DRUGSTORE:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|parapharmacie").build());
                        openOnlinePurchaseFragment("https://www.parapharmacie.example/", R.string.menu_drugstore);
                        break;
                    case NavigationDrawerAdapter.ITEM_TRAVELS:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|voyages").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/9WEzt.Ng_QO_E_jZbX9jNdsvqwMUkQoRiA--/", R.string.menu_travels);
                        break;
                    case NavigationDrawerAdapter.ITEM_RENTALS:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|location").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a7WWS..cC9xAMj06MfxwPGI-/", R.string.menu_rentals);
                        break;
                    case NavigationDrawerAdapter.ITEM_OPTICAL:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|optique").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/9WEzt.Ng_QO_QV4ND0BlLLU8gg7EeS2S4w--/", R.string.menu_optical);
                        break;
                    case NavigationDrawerAdapter.ITEM_TICKETS:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|billetterie").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a8tBzvYpunvAfqW3bPxMsxw-/", R.string.menu_tickets);
                        break;
                    case NavigationDrawerAdapter.ITEM_SPORT:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|sport").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/EMfNwnYS.kZtdivW2ZWzOUO.1ZrZ.eCp9_YOUvg-/", R.string.menu_sport);
                        break;
                    // Same installed-or-store logic as ITEM_DRIVE, with the store link built from
                    // the package id variable.
                    case NavigationDrawerAdapter.ITEM_JEWELRY: {
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|lemanegeabijoux").build());
                        String leclercManegeABijouxAppID = "com.manege.bijoux";
                        try
                        {
                            getPackageManager().getPackageInfo(leclercManegeABijouxAppID, PackageManager.GET_ACTIVITIES);
                            Intent intent = getPackageManager().getLaunchIntentForPackage(leclercManegeABijouxAppID);
                            startActivity(intent);
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + leclercManegeABijouxAppID)));
                        }
                        break;
                    }
                    case NavigationDrawerAdapter.ITEM_WINES:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|vins").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a2aUDvYn2mIyK5Az452Y.t4-/ ", R.string.menu_wines);
                        break;
                    case NavigationDrawerAdapter.ITEM_TAKEAWAY:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|traiteur").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a4h2cUCSc9Bs7exHor89b7I-/", R.string.menu_takeaway);
                        break;
                    case NavigationDrawerAdapter.ITEM_REGLO_MUSIC:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|reglomusique").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a5KUp3ZTDwFCMKvTASbsdOA-/", R.string.menu_reglo_music);
                        break;
                    case NavigationDrawerAdapter.ITEM_CULTURAL:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|culturel").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a3bnUq8WLdlSo_FUMrcV4ag-/", R.string.menu_cultural);
                        break;
                    case NavigationDrawerAdapter.ITEM_HIGH_TECH:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|hightech").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a.NkSxpdY9Y.ooq7KXddVA0-/", R.string.menu_high_tech);
                        break;
                    case NavigationDrawerAdapter.ITEM_EBOOKS:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|ebooks").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1awyVnvIyrblSEnsodHA4AyY-/", R.string.menu_ebooks);
                        break;
                    case NavigationDrawerAdapter.ITEM_HOUSE:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|maison").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1axpu5YZisNdCnvlYfkCNACs-/", R.string.menu_house);
                        break;
                    case NavigationDrawerAdapter.ITEM_PHOTO:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|photomoinscher").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1ay2mtDeF5kyBLJM7mpsYZ.c-/", R.string.menu_photo);
                        break;
                    case NavigationDrawerAdapter.ITEM_ECARD:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|ecartecadeau").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a6NGIn3SIWlUvX3aMP3fOxg-/", R.string.menu_ecards);
                        break;
                    case NavigationDrawerAdapter.ITEM_REGLO_MOBILE:
                        EulerianApi.getInstance().track(new EulerianProperties.Builder<>("/achatenligne|reglomobile").build());
                        openOnlinePurchaseFragment("http://links.retailer.example/justclick/retailer-com/SmMvxkqDL6S1a6kQkqqdLEroYhDoxR2o4mI-/", R.string.menu_reglo_mobile);
                        break;
                    case NavigationDrawerAdapter.ITEM_APPS:
                        // These two rows open in-app screens and make no tracking call.
                        openFragment(AppsWheelFragment.build(), false);
                        break;
                    case NavigationDrawerAdapter.ITEM_HELP:
                        openFragment(AlloFragment.build(), false);
                        break;
                    // A tag with no case leaves the row checked and the current screen shown,
                    // after the back stack has already been cleared.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Common sink for most screens. Every fragment except CardFragment requests portrait;
     * CardFragment keeps whatever orientation is currently requested.
     */
    private void openFragment(Fragment fragment, boolean addToBackstack) {
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && (fragment instanceof CardFragment) == false) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Expands the app bar so a toolbar the previous screen scrolled away is visible again.
        appBarLayout.setExpanded(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        // With addToBackstack true, Back returns to the replaced screen. With false, the replaced
        // screen is dropped, and tab and drawer routes clear the stack beforehand.
        if (addToBackstack) {
            ft.addToBackStack(null);
        }
        // The commit is asynchronous, so the new fragment is not yet attached when this method
        // returns.
        ft.commit();
        // The drawer is closed on every call, including when the screen was opened from a tab or
        // an intent.
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only while resumed. EventBus delivers onEventMainThread on the main thread,
        // and events posted while paused don't reach this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise a non-Home screen with an empty back stack
        // leads to the Home tab instead of leaving the app.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // For example, on the coupons tab root Back selects Home. On Home, or with a pushed
            // screen such as products, default handling pops that screen or finishes the activity.
            if (f != null && !(f instanceof HomeFragment) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                selectTabByPosition(TAB_HOME);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void onEventMainThread(Events.ContentCountChanged event) {
        // The event's menu tag is passed as is, together with the count, which may be null.
        drawerAdapter.setCountForPosition(event.getMenuTag(), event.getNewCount());
    }

    /**
     * Pushes the sections screen with an empty transition name and checks the special-offers row.
     * Because it uses the back stack, Back returns to the previous screen.
     */
    public void openSectionFragment(Long rayonId) {
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS), true);
        openFragment(SectionsFragment.build(rayonId, ""), true);
    }

    /**
     * Opens sections with a shared-element animation from imageView when the platform supports it.
     * The same transitionName is given to SectionsFragment.build and to addSharedElement.
     */
    public void openSectionFragment(Long rayonId, ImageView imageView, String transitionName) {
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS), true);
        Fragment sectionFragment = SectionsFragment.build(rayonId, transitionName);

        // Fragment transitions need Lollipop or later; older devices take the plain push at the
        // bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The category transitions are set only when leaving the categories screen. From any
            // other screen the transaction still adds the shared element, but with no transitions
            // configured here.
            if( previousFragment instanceof CategoriesFragment) {
                previousFragment.setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.category));
                sectionFragment.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.category));
                Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.slide_bottom);
                // Slides the sections screen in from the bottom over 500 milliseconds.
                transition.setDuration(500);
                sectionFragment.setEnterTransition(transition);
            }
            // Repeats openFragment's portrait request because this branch bypasses openFragment.
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Unlike openFragment, this transaction doesn't expand the app bar. It always adds to
            // the back stack, and the drawer is closed afterwards.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, sectionFragment)
                    .addSharedElement(imageView, transitionName)
                    .addToBackStack(null)
                    .commit();
            drawerLayout.closeDrawer(drawerList);
        } else {
            // Same push as the first overload, without animation.
            openFragment(sectionFragment, true);
        }
    }

    public void openProductsFragment(Long universId, Long rayonId) {
        // Pushed onto the back stack, so Back returns to the sections screen it was opened from.
        openFragment(ProductsFragment.build(universId, rayonId), true);
    }

    public void openCategoriesFragment() {
        // Goes through the tab bar so its listener clears the stack, checks the special-offers row
        // and opens categories.
        selectTabByPosition(TAB_CATEGORIES);
    }

    public void openSearchFragment() {
        // Pushed onto the back stack so Back returns to the screen the search started from.
        openFragment(SearchFragment.build(), true);
    }

    public void openCardScanFragment() {
        // Also reached from the card tab when no loyalty-card EAN is stored, where the card row is
        // already checked.
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_CARD), true);
        openFragment(CardScanFragment.build(), false);
    }

    public void openShoppingFragment() {
        // Clears the back stack synchronously before the replace, as navigateTo does, because this
        // screen is not tied to a tab.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SHOPPINGLIST), true);
        openFragment(ShoppingFragment.build(), false);
    }

    public void openCardFragment() {
        // Through the tab bar, whose listener chooses between the scan screen and the card screen.
        selectTabByPosition(TAB_CARD);
    }

    public void openCouponsFragment() {
        // Through the tab bar, so the coupons tab is highlighted and the stack cleared.
        selectTabByPosition(TAB_COUPONS);
    }

    public void openOnlinePurchaseFragment(String url, @StringRes int titleResId) {
        // Not added to the back stack. The title is set right after the replace is queued.
        openFragment(OnlinePurchaseFragment.build(url), false);
        setTitle(getString(titleResId));
    }

    public void openScanFragment() {
        // Checks the scan row and opens the scan screen as a root, without touching the back
        // stack.
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SCAN), true);
        openFragment(ScanFragment.build(), false);
    }

    public void openShopInfoFragment() {
        drawerList.setItemChecked(drawerAdapter.getPosition(NavigationDrawerAdapter.ITEM_SHOPINFO), true);
        // The shop screen built without a shop id; the "shop" intent uses the id overload instead.
        openFragment(ShopFragment.build(), false);
    }

    private void selectTabByPosition(int tabPosition) {
        // Guards against a missing tab layout or an out-of-range index. Calling select() then
        // fires the tab listener, or onTabReselected if that tab is already selected.
        if (tabLayout != null && tabLayout.getTabAt(tabPosition) != null) {
            tabLayout.getTabAt(tabPosition).select();
        }
    }

    /**
     * EventBus event types handled by this activity.
     */
    public static class Events {
        /**
         * Immutable event pairing a drawer menu tag with a new count, handled by onEventMainThread
         * while the activity is resumed.
         */
        public static class ContentCountChanged {
            private final int menuTag;
            /**
             * Boxed, so a null count can be sent and is passed on to the drawer adapter unchanged.
             */
            private final Integer newCount;

            public ContentCountChanged(int menuTag, Integer newCount) {
                this.menuTag = menuTag;
                this.newCount = newCount;
            }

            public int getMenuTag() {
                return menuTag;
            }

            public Integer getNewCount() {
                return newCount;
            }
        }
    }
}
