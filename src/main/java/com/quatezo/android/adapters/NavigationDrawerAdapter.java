/*
 * Builds a fixed navigation menu for a ListView. The constructor inflates every row up front,
 * section headers included, and keeps the views in a list, so getView hands back the same row
 * object each time instead of recycling one. Selectable rows carry their menu id in the view tag,
 * and a SparseIntArray maps each id to its row position, which shifts past each header. Callers
 * turn an id into a row with getPosition, and setCountForPosition uses the same lookup to show or
 * hide a number on a row. Row backgrounds follow the ListView's checked state each time a row is
 * drawn.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatezo.android.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
    /**
     * Menu ids, stored as view tags and as keys of itemPositions; they are not row positions,
     * since header rows sit between the items.
     */
    public static final int ITEM_PROSPECTUS = 0x00;
    public static final int ITEM_SHOPINFO = 0x01;
    public static final int ITEM_SCAN = 0x02;
    public static final int ITEM_SPECIAL_OFFERS = 0x03;
    public static final int ITEM_FUEL_PRICES = 0x04;
    public static final int ITEM_VIDEOS = 0x05;
    public static final int ITEM_CARD = 0x06;
    public static final int ITEM_DISCOUNT_COUPONS = 0x07;
    public static final int ITEM_SHOPPINGLIST = 0x08;
    public static final int ITEM_DRIVE = 0x09;
    public static final int ITEM_DRUGSTORE = 0x0A;
    public static final int ITEM_TRAVELS = 0x0B;
    public static final int ITEM_RENTALS = 0x0C;
    public static final int ITEM_OPTICAL = 0x0D;
    public static final int ITEM_TICKETS = 0x0E;
    public static final int ITEM_SPORT = 0x0F;
    public static final int ITEM_JEWELRY = 0x10;
    public static final int ITEM_WINES = 0x11;
    public static final int ITEM_TAKEAWAY = 0x12;
    public static final int ITEM_REGLO_MUSIC = 0x13;
    public static final int ITEM_CULTURAL = 0x14;
    public static final int ITEM_HIGH_TECH = 0x15;
    public static final int ITEM_EBOOKS = 0x16;
    public static final int ITEM_HOUSE = 0x17;
    public static final int ITEM_PHOTO = 0x18;
    public static final int ITEM_ECARD = 0x19;
    public static final int ITEM_REGLO_MOBILE = 0x1A;
    public static final int ITEM_APPS = 0x1B;
    public static final int ITEM_HELP = 0x1C;
    public static final int ITEM_PARAMS = 0x1D;
    public static final int ITEM_INFO = 0x1E;

    /**
     * Used only to get a LayoutInflater for building rows.
     */
    private final Context context;
    /**
     * Rows in display order, headers included; getCount, getItem and getView all read this list,
     * so its index is the ListView position.
     */
    private final List<View> items;
    /**
     * Maps a menu id to its index in items, filled right after each add, so size() - 1 is the
     * index of the row just appended.
     */
    private final SparseIntArray itemPositions;

    /**
     * Builds all 33 rows at once: 30 items and 3 headers. Headers get no tag and no itemPositions
     * entry, so they can't be found by id.
     */
    public NavigationDrawerAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.itemPositions = new SparseIntArray();

        // Only this row is built from the count layout; setCountForPosition acts only on rows that
        // contain a count_text view.
        this.items.add(this.buildCountItem(R.drawable.menu_icone_prospectus, R.string.menu_prospectus, NavigationDrawerAdapter.ITEM_PROSPECTUS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_PROSPECTUS, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_magasin, R.string.menu_shop_info, NavigationDrawerAdapter.ITEM_SHOPINFO));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_SHOPINFO, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_scan, R.string.menu_scan, NavigationDrawerAdapter.ITEM_SCAN));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_SCAN, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_promo, R.string.menu_special_offers, NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_SPECIAL_OFFERS, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_carburant, R.string.menu_fuel_prices, NavigationDrawerAdapter.ITEM_FUEL_PRICES));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_FUEL_PRICES, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_leclerc_tv, R.string.menu_videos, NavigationDrawerAdapter.ITEM_VIDEOS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_VIDEOS, this.items.size() - 1);
        // A header takes a position without an id, so later ids and positions drift apart:
        // ITEM_CARD is 0x06 but lands at position 7, after the six items above and this header.
        this.items.add(this.buildHeader(R.string.menu_my_account));
        this.items.add(this.buildItem(R.drawable.menu_icone_carte, R.string.menu_card, NavigationDrawerAdapter.ITEM_CARD));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_CARD, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_bons, R.string.menu_discount_coupons, NavigationDrawerAdapter.ITEM_DISCOUNT_COUPONS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_DISCOUNT_COUPONS, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_memo, R.string.menu_shopping_list, NavigationDrawerAdapter.ITEM_SHOPPINGLIST));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_SHOPPINGLIST, this.items.size() - 1);
        this.items.add(this.buildHeader(R.string.menu_online_purchase));
        // The value -0x01 tells buildItem to leave the row without an icon, so every item in this
        // section shows text only.
        this.items.add(this.buildItem(-0x01, R.string.menu_drive, NavigationDrawerAdapter.ITEM_DRIVE));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_DRIVE, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_drugstore, NavigationDrawerAdapter.ITEM_DRUGSTORE));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_DRUGSTORE, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_travels, NavigationDrawerAdapter.ITEM_TRAVELS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_TRAVELS, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_rentals, NavigationDrawerAdapter.ITEM_RENTALS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_RENTALS, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_optical, NavigationDrawerAdapter.ITEM_OPTICAL));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_OPTICAL, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_tickets, NavigationDrawerAdapter.ITEM_TICKETS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_TICKETS, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_sport, NavigationDrawerAdapter.ITEM_SPORT));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_SPORT, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_jewelry, NavigationDrawerAdapter.ITEM_JEWELRY));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_JEWELRY, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_wines, NavigationDrawerAdapter.ITEM_WINES));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_WINES, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_takeaway, NavigationDrawerAdapter.ITEM_TAKEAWAY));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_TAKEAWAY, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_reglo_music, NavigationDrawerAdapter.ITEM_REGLO_MUSIC));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_REGLO_MUSIC, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_cultural, NavigationDrawerAdapter.ITEM_CULTURAL));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_CULTURAL, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_high_tech, NavigationDrawerAdapter.ITEM_HIGH_TECH));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_HIGH_TECH, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_ebooks, NavigationDrawerAdapter.ITEM_EBOOKS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_EBOOKS, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_house, NavigationDrawerAdapter.ITEM_HOUSE));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_HOUSE, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_photo, NavigationDrawerAdapter.ITEM_PHOTO));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_PHOTO, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_ecards, NavigationDrawerAdapter.ITEM_ECARD));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_ECARD, this.items.size() - 1);
        this.items.add(this.buildItem(-0x01, R.string.menu_reglo_mobile, NavigationDrawerAdapter.ITEM_REGLO_MOBILE));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_REGLO_MOBILE, this.items.size() - 1);
        // By this point the online section has filled positions 11 to 28, so this header is at 29
        // and the last three items at 30 to 32.
        this.items.add(this.buildHeader(R.string.menu_others));
        this.items.add(this.buildItem(R.drawable.menu_icone_app, R.string.menu_apps, NavigationDrawerAdapter.ITEM_APPS));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_APPS, this.items.size() - 1);
        this.items.add(this.buildItem(R.drawable.menu_icone_allo, R.string.menu_help, NavigationDrawerAdapter.ITEM_HELP));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_HELP, this.items.size() - 1);
        // ITEM_INFO is the last row added, so getCount returns 33.
        this.items.add(this.buildItem(R.drawable.menu_icone_info, R.string.menu_info, NavigationDrawerAdapter.ITEM_INFO));
        this.itemPositions.put(NavigationDrawerAdapter.ITEM_INFO, this.items.size() - 1);
    }

    /**
     * Inflates a header row with its title; unlike the item builders, it sets no tag, so a header
     * carries no menu id.
     */
    private View buildHeader(int headerTitleResource) {
        // Inflated with no parent, so the row is not attached to anything until the ListView takes
        // it from getView.
        LinearLayout header = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.item_navheader, null);
        TextView title = (TextView) header.findViewById(R.id.title_text);
        title.setText(headerTitleResource);
        title.setClickable(false);
        return header;
    }

    /**
     * Like buildItem, but the layout's root is a ViewGroup that holds the title, so other views
     * such as the count text can sit beside it; the icon is always set here.
     */
    private View buildCountItem(int itemIconResource, int itemTitleResource, int tag) {
        ViewGroup item = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.item_navcountitem, null);
        TextView title = (TextView) item.findViewById(R.id.title_text);
        // Puts the icon to the left of the title at its own size; the zeros leave the other three
        // sides empty.
        title.setCompoundDrawablesWithIntrinsicBounds(itemIconResource, 0, 0, 0);
        title.setText(itemTitleResource);
        // The tag is the menu id, boxed as an Integer, which lets a click handler tell which entry
        // was picked without knowing positions.
        item.setTag(tag);
        return item;
    }

    /**
     * The inflated root must be a TextView, since the icon and title are set on it directly.
     */
    private View buildItem(int itemIconResource, int itemTitleResource, int tag) {
        TextView item = (TextView) LayoutInflater.from(this.context).inflate(R.layout.item_navitem, null);
        // The value -0x01 means no icon; any other value is taken as a drawable resource.
        if(itemIconResource != -0x01) {
            item.setCompoundDrawablesWithIntrinsicBounds(itemIconResource, 0, 0, 0);
        }
        item.setText(itemTitleResource);
        item.setTag(tag);
        return item;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the prebuilt row view itself, not a data object.
     */
    @Override
    public View getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores convertView: each position always returns its own prebuilt view, which works because
     * the set of rows never changes after construction.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = this.items.get(position);

        // parent must be a ListView, or the cast fails. Checked rows get a light grey background
        // and all others white, so the highlight follows the list's choice state on every redraw.
        if(((ListView) parent).isItemChecked(position)) {
            v.setBackgroundResource(R.color.grey_light);
        } else {
            v.setBackgroundResource(android.R.color.white);
        }

        return v;
    }

    /**
     * Maps a menu id to its row position; for a key never put into itemPositions,
     * SparseIntArray.get returns 0, the first row.
     */
    public int getPosition(int itemToSelect) {
        return this.itemPositions.get(itemToSelect);
    }

    /**
     * Shows newCount as text on the row for menuItem, or hides that text when the count is null or
     * 0.
     */
    public void setCountForPosition(int menuItem, Integer newCount) {
        // Looks up the row by id, then searches it for a count_text view; a row that lacks one
        // gives null and is left alone.
        View item = this.getItem(this.getPosition(menuItem)).findViewById(R.id.count_text);
        if(item != null) {
            // Null is checked before the comparison with 0, since unboxing a null Integer would
            // throw.
            if(newCount != null && newCount != 0) {
                item.setVisibility(View.VISIBLE);
                ((TextView) item).setText(String.valueOf(newCount));
            } else {
                // GONE rather than INVISIBLE, so the hidden count also frees its space in the row.
                item.setVisibility(View.GONE);
            }
        }
    }
}
