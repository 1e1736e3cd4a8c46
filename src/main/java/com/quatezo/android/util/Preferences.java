/*
 * Wraps the default SharedPreferences in a lazily created singleton that stores the selected shop,
 * shop sync time, loyalty card data, a coupons hash and one-time first-use flags. Numeric getters
 * treat -1 as absent and return null, so a stored -1 reads as unset. getSelectedShop combines the
 * stored id with the Cupboard database to return a Shop entity.
 */
package com.quatezo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Shop;

import java.util.Date;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;

public class Preferences {
    private static Preferences instance;
    private final SharedPreferences prefs;
    private final Context applicationContext;

    /**
     * The first caller's context decides which preferences are opened; contexts passed later are
     * ignored.
     */
    public static Preferences from(Context c) {
        if (instance == null) {
            instance = new Preferences(c);
        }
        return instance;
    }

    private Preferences (Context c) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Only the application context is kept, so the long-lived instance holds no activity.
        this.applicationContext = c.getApplicationContext();
    }

    public Long getSelectedShopId() {
        long selectedShopId = this.prefs.getLong("selected_shop_id", -1);
        if (selectedShopId == -1) return null;

        return selectedShopId;
    }

    public void setSelectedShop(long shopId) {
        this.prefs.edit().putLong("selected_shop_id", shopId).apply();
        // Choosing a shop clears the remembered gas station shop id; the two edits are applied
        // separately.
        this.prefs.edit().remove("selected_shop_id_with_gas_station").apply();
    }

    public Shop getSelectedShop() {
        Long selectedShopId = getSelectedShopId();
        if (selectedShopId == null)
            return null;

        // Id 9999 returns Shop.getTestShop() without opening the database.
        if (selectedShopId.equals(Long.valueOf(9999)))
            return Shop.getTestShop();
        else {
            Cupboard cp = CupboardFactory.cupboard();
            SQLiteDatabase db = CupboardDBHelper.getConnection(this.applicationContext);
            return cp.withDatabase(db).get(Shop.class, selectedShopId);
        }
    }

    public boolean shouldRunShopSync() {
        long lastUpdatedDate = this.prefs.getLong("last_shops_sync", -1);
        if (lastUpdatedDate == -1) return true;

        // Adds one day, 1000*60*60*24 = 86,400,000 ms, to the last sync; a sync at time t is due
        // only once now passes t + 86,400,000. A missing timestamp makes it due at once.
        Date lastUpdate = new Date(lastUpdatedDate + (1000 * 60 * 60 * 24));
        Date now = new Date();

        return now.after(lastUpdate);
    }

    public void setLastShopsSyncDate(Date d) {
        this.prefs.edit().putLong("last_shops_sync", d.getTime()).apply();
    }

    public String getLoyatyCardEan() {
        return prefs.getString("loyalty_card_ean", null);
    }

    /**
     * EAN and PIN are written in one edit and applied together.
     */
    public void setLoyatyCard(String ean, String pin) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("loyalty_card_ean", ean);
        edit.putString("loyalty_card_pin", pin);
        edit.apply();
    }

    public boolean isCardRegistered() {
        String cardEan = getLoyatyCardEan();
        // An empty EAN counts as no card, the same as a missing one.
        if (cardEan == null || cardEan.isEmpty()) return false;

        return true;
    }

    public Date getLoyaltyCardLastUpdated() {
        long timestamp = prefs.getLong("loyalty_card_lastupdated", -1);
        if (timestamp == -1) return null;

        return new Date(timestamp);
    }

    public String getLoyatyCardPin() {
        return prefs.getString("loyalty_card_pin", null);
    }

    public Integer getLoyaltyCardBalance() {
        int balance = prefs.getInt("loyalty_card_balance", -1);
        if (balance == -1) return null;

        return balance;
    }

    public void setLoyaltyCardBalance(int balance, Date lastUpdated) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("loyalty_card_balance", balance);
        // Balance and timestamp go in one apply so the last-updated date matches the stored
        // balance.
        edit.putLong("loyalty_card_lastupdated", lastUpdated.getTime());
        edit.apply();
    }

    public void setLoyaltyCardName(String fullname) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("loyalty_card_fullname", fullname);
        edit.apply();
    }

    public String getLoyaltyCardName() {
        return prefs.getString("loyalty_card_fullname", null);
    }

    public String getMd5Coupons() {
        return prefs.getString("md5_coupons", null);
    }

    public void setMd5Coupons(String md5) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("md5_coupons", md5);
        edit.apply();
    }

    public boolean isFirstInitializationInCouponScreen(){
        boolean res =  prefs.getBoolean("first_use_in_coupon_screen", true);
        // Read-and-clear: the first call returns true and stores false, so every later call
        // returns false.
        if (res)
            this.prefs.edit().putBoolean("first_use_in_coupon_screen", false).apply();
        return res;
    }

    public boolean isFirstInitializationInScanScreen(){
        boolean res =  prefs.getBoolean("first_use_in_scan_screen", true);
        if (res)
            this.prefs.edit().putBoolean("first_use_in_scan_screen", false).apply();
        return res;
    }

    public Long getLastShopIdSelectedWithGasStation() {
        long selectedShopId = this.prefs.getLong("selected_shop_id_with_gas_station", -1);
        if (selectedShopId == -1) return null;

        return selectedShopId;
    }

    public void setLastShopIdSelectedWithGasStation(long shopId) {
        this.prefs.edit().putLong("selected_shop_id_with_gas_station", shopId).apply();
    }
}
