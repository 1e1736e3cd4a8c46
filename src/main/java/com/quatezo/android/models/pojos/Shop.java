/*
 * Holds one shop row persisted through Cupboard, plus a distance and exception lists that are kept
 * out of the table. The address and name helpers format the stored fields. getExceptionStrings and
 * getOpeningHoursForToday query the OpeningException and ClosureException rows whose shopId
 * matches _id, and turn them into display text through string resources. Per-day hours live in
 * four string fields per weekday and are read by name through reflection. Both query methods need
 * _id set and a Context whose database connection can be obtained.
 */
package com.quatezo.android.models.pojos;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.quatezo.android.R;
import com.quatezo.android.db.CupboardDBHelper;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.annotation.Ignore;

/**
 * POJO for Shops
 */
public class Shop {

    @Ignore
    private Float distance;

    /**
     * Row id used as the shopId filter in both exception queries, so it must be non-null before
     * those methods are called.
     */
    public Long _id;

    public String label;

    public String centrale;

    public double latitude;

    public double longitude;

    public String addressLine1;

    public String addressLine2;

    public String zipcode;

    public String city;

    public String telephone;

    public String concepts;

    public String services;

    public String url;

    /**
     * Four fields per weekday, 0 for Monday through 6 for Sunday, matching the sDay mapping in
     * getOpeningHoursForToday; the names must keep the _<day><suffix> pattern because they are
     * looked up by reflection.
     */
    public String _0o;
    public String _0f;
    public String _0om;
    public String _0fm;
    public String _1o;
    public String _1f;
    public String _1om;
    public String _1fm;
    public String _2o;
    public String _2f;
    public String _2om;
    public String _2fm;
    public String _3o;
    public String _3f;
    public String _3om;
    public String _3fm;
    public String _4o;
    public String _4f;
    public String _4om;
    public String _4fm;
    public String _5o;
    public String _5f;
    public String _5om;
    public String _5fm;
    public String _6o;
    public String _6f;
    public String _6om;
    public String _6fm;

    /**
     * Not persisted; the query methods below read exceptions from the database rather than from
     * these lists.
     */
    @Ignore
    public List<ClosureException> closureExceptions;
    @Ignore
    public List<OpeningException> openingExceptions;

    @Ignore
    public List<ConceptDetail> conceptDetails;

    public Shop() {
        super();
    }


    public Long getId() {
        return _id;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public Float getDistance() {
        return distance;
    }

    /**
     * Joins the two address lines with a newline and trims, so a missing line leaves no blank
     * edge, then adds the zipcode with a trailing space and the city on a new line. For example,
     * lines "1 rue X" and null, zipcode "75001" and city "Paris" give "1 rue X\n75001 Paris".
     */
    public String getCombinedAddress() {
        String addressComplete = (addressLine1 == null ? "" : addressLine1) + "\n" + (addressLine2 == null ? "" : addressLine2);
        addressComplete = addressComplete.trim();
        return addressComplete + "\n" + (zipcode == null ? "" : zipcode + " ") + city;
    }

    /**
     * Builds one message per exception whose window contains the current time, with closure
     * messages first and opening messages after, closing each cursor once its loop ends.
     */
    public List<String> getExceptionStrings(Context c) {
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(c));
        QueryResultIterable<OpeningException> openingExceptions = dbc.query(OpeningException.class).withSelection("shopId = ?", _id.toString()).query();
        QueryResultIterable<ClosureException> closureExceptions = dbc.query(ClosureException.class).withSelection("shopId = ?", _id.toString()).query();
        List<String> exceptions = new ArrayList<>();

        long now = System.currentTimeMillis();
        // Keeps the first character as stored and lowercases the rest, so "TEST SHOP" becomes
        // "Test shop"; label needs at least one character.
        String shopName = label.substring(0, 1) + label.toLowerCase(Locale.getDefault()).substring(1);
        String opened = c.getString(R.string.shop_opened);
        String closed = c.getString(R.string.shop_closed);
        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(c);

        for (ClosureException closureException : closureExceptions) {
            // Timestamps are in seconds and are scaled to milliseconds. The window runs from ddate
            // up to one day (86400 s) after date, so with date 1000000 it ends at 1086400000 ms.
            long ddateStart = closureException.ddate * 1000L;
            long ddateEnd = (closureException.date + (24 * 60 * 60L)) * 1000L;
            String closeDate = longDateFormat.format(new Date(closureException.date * 1000L));
            if (ddateStart <= now && ddateEnd > now) {
                exceptions.add(c.getString(R.string.shop_exception, shopName, closed, closeDate));
            }
        }
        closureExceptions.close();

        for (OpeningException openingException : openingExceptions) {
            String openingText;
            long ddateStart = openingException.ddate * 1000L;
            long ddateEnd = (openingException.date + (24 * 60 * 60L)) * 1000L;
            String openingDate = longDateFormat.format(new Date(openingException.date * 1000L));
            // Picks the text by which hour fields are filled. If fm and f are both empty, only the
            // date is shown. If fm and om are both set, all four values are shown. Otherwise a
            // two-value range is drawn from the filled fields.
            if (TextUtils.isEmpty(openingException.fm) && TextUtils.isEmpty(openingException.f)) {
                openingText = c.getString(R.string.shop_opentimes1, openingDate);
            } else if (!TextUtils.isEmpty(openingException.fm) && !TextUtils.isEmpty(openingException.om)) {
                openingText = c.getString(R.string.shop_opentimes3, openingDate, openingException.o, openingException.fm, openingException.om, openingException.f);
            } else if (!TextUtils.isEmpty(openingException.fm)) {
                openingText = c.getString(R.string.shop_opentimes2, openingDate, openingException.o, openingException.fm);
            } else if (!TextUtils.isEmpty(openingException.om)) {
                openingText = c.getString(R.string.shop_opentimes2, openingDate, openingException.om, openingException.f);
            } else {
                openingText = c.getString(R.string.shop_opentimes2, openingDate, openingException.o, openingException.f);
            }
            // The opened or closed word comes from isOpen, not from which hours are set.
            if (ddateStart <= now && ddateEnd > now) {
                exceptions.add(c.getString(R.string.shop_exception, shopName, openingException.isOpen ? opened : closed, openingText));
            }
        }
        openingExceptions.close();

        return exceptions;
    }

    /**
     * Returns "closed", today's formatted hours, or null when a day field cannot be read. A
     * closure dated today takes precedence; otherwise an opening exception dated today replaces
     * the regular day fields.
     */
    public String getOpeningHoursForToday(Context c) {
        Calendar calendar = Calendar.getInstance();
        OpeningException openingException = null;
        // Maps Calendar's Sunday-first numbering to the field prefix, 0 for Monday up to 6 for
        // Sunday.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        String sDay;
        switch (day) {
            case Calendar.MONDAY:
                sDay = "0";break;
            case Calendar.TUESDAY:
                sDay = "1";break;
            case Calendar.WEDNESDAY:
                sDay = "2";break;
            case Calendar.THURSDAY:
                sDay = "3";break;
            case Calendar.FRIDAY:
                sDay = "4";break;
            case Calendar.SATURDAY:
                sDay = "5";break;
            case Calendar.SUNDAY:
                sDay = "6";break;
            default:
                return null;
        }

        // Both cursors are opened here, so every return path below closes both before leaving.
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(c));
        QueryResultIterable<OpeningException> openingExceptions = dbc.query(OpeningException.class).withSelection("shopId = ?", _id.toString()).query();
        QueryResultIterable<ClosureException> closureExceptions = dbc.query(ClosureException.class).withSelection("shopId = ?", _id.toString()).query();
        Iterator<ClosureException> it = closureExceptions.iterator();

        while(it.hasNext()){
            ClosureException closureException = it.next();
            if(DateUtils.isToday((closureException.date * 1000L))){
                Log.d("Shop", "Today closing exception"+new Date(closureException.date * 1000L));
                // The opening cursor is already open, so it is closed too before this early
                // return.
                closureExceptions.close();
                openingExceptions.close();
                return "closed";
            }
        }
        closureExceptions.close();

        // There is no break, so when several opening exceptions fall today, the last one iterated
        // is used.
        for (OpeningException oe : openingExceptions) {
            if (DateUtils.isToday((oe.date * 1000L))) {
                Log.d("Shop", "Today opening exception" + new Date(oe.date * 1000L));
                openingException = oe;
            }
        }
        openingExceptions.close();

        Class<?> cls = getClass();
        try {
            String o = "", fm = "", om = "", f = "";
            if (openingException == null) {
                // Day fields are named _<day>o, _<day>fm, _<day>om, _<day>f
                Field o_field = cls.getDeclaredField("_" + sDay + "o");
                o = (String) o_field.get(this);
                Field fm_field = cls.getDeclaredField("_" + sDay + "fm");
                fm = (String) fm_field.get(this);
                Field om_field = cls.getDeclaredField("_" + sDay + "om");
                om = (String) om_field.get(this);
                Field f_field = cls.getDeclaredField("_" + sDay + "f");
                f = (String) f_field.get(this);
            } else {
                o = openingException.o;
                fm = openingException.fm;
                om = openingException.om;
                f = openingException.f;
            }
            // Each colon becomes h, so "09:30" is shown as "09h30". All four empty means closed. o
            // and fm without om gives o to fm, and only om and f gives om to f. om and fm both set
            // gives all four; anything else gives o to f.
            if (TextUtils.isEmpty(o) && TextUtils.isEmpty(fm) && TextUtils.isEmpty(om) && TextUtils.isEmpty(f)) {
                return "closed";
            } else if (!TextUtils.isEmpty(o) && !TextUtils.isEmpty(fm) && TextUtils.isEmpty(om)) {
                return String.format(c.getString(R.string.shop_hours_time1), o.replace(":", "h"), fm.replace(":", "h"));
			} else if (TextUtils.isEmpty(o) && !TextUtils.isEmpty(om) && TextUtils.isEmpty(fm) && !TextUtils.isEmpty(f)) {
				return String.format(c.getString(R.string.shop_hours_time1), om.replace(":", "h"), f.replace(":", "h"));
			} else if (!TextUtils.isEmpty(om) && !TextUtils.isEmpty(fm)) {
                return String.format(c.getString(R.string.shop_hours_time2), o.replace(":", "h"), fm.replace(":", "h"), om.replace(":", "h"), f.replace(":", "h"));
            } else {
                return String.format(c.getString(R.string.shop_hours_time1), o.replace(":", "h"), f.replace(":", "h"));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Reached when a day field name cannot be found or read by reflection; callers then
            // get null.
            return null;
        }
    }

    /**
     * Copies the identity, location, address and contact fields only; the per-day hours, distance
     * and exception lists stay at their defaults in the copy.
     */
    public Shop copy() {
        Shop s = new Shop();
        s._id = this._id;
        s.label = this.label;
        s.centrale = this.centrale;
        s.latitude = this.latitude;
        s.longitude = this.longitude;
        s.addressLine1 = this.addressLine1;
        s.addressLine2 = this.addressLine2;
        s.zipcode = this.zipcode;
        s.city = this.city;
        s.telephone = this.telephone;
        s.concepts = this.concepts;
        s.services = this.services;
        s.url = this.url;
        return s;
    }

    @Override
    public String toString(){
        // Uppercases the first character and lowercases the rest with French rules, so "TEST SHOP"
        // gives "Test shop".
        return label.substring(0, 1).toUpperCase(Locale.FRENCH) + label.substring(1).toLowerCase(Locale.FRENCH);
    }

    /**
     * Builds an unsaved shop with fixed values and id 9999; coordinates and hours stay at their
     * defaults.
     */
    public static Shop getTestShop() {
        Shop testShop = new Shop();
        testShop._id = 9999L;
        testShop.label = "TEST SHOP";
        testShop.telephone = "000000000";
        testShop.city = "city";
        testShop.centrale = "centrale";
        return testShop;
    }

}
