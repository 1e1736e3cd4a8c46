/*
 * Holds a list of shops and narrows it for a search query or a set of city coordinates.
 * originalShops keeps the full list given to the constructor, while shops is what the list view
 * shows. Each filter builds a new list from originalShops, assigns it to shops and calls
 * notifyDataSetChanged, so filters never stack and never modify originalShops. Both filter methods
 * return the resulting row count.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.CityCoordinates;
import com.quatezo.android.models.pojos.Shop;
import com.quatezo.android.views.ShopView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShopsListAdapter extends BaseAdapter {
  private final Context context;
  private List<Shop> shops;
  /**
   * The unfiltered list every filter starts from; it begins as the same list object as shops.
   */
  private List<Shop> originalShops;

  public ShopsListAdapter(Context context, List<Shop> shops) {
    this.context = context;
    this.shops = shops;
    this.originalShops = shops;
  }

  @Override
  public int getCount() {
    return shops.size();
  }

  @Override
  public Shop getItem(int pos) {
    return shops.get(pos);
  }

  @Override
  public long getItemId(int pos) {
    return pos;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    ShopView shopView;
    if (view == null) {
      shopView = new ShopView(context);
    } else {
      shopView = (ShopView) view;
    }

    shopView.setShop(getItem(i));
    return shopView;
  }

  /**
   * Tries each case in turn. An empty query restores all shops, and the phrase "test shop" in any
   * case shows only the test shop. An integer query filters by zip code prefix, and anything else
   * is a text match on label and city. An integer query with no zip match falls through to the
   * text match.
   */
  @SuppressWarnings("deprecation")
  public int filterByQuery(String query) {
    if (TextUtils.isEmpty(query)) {
      shops = originalShops;
      notifyDataSetChanged();
      return getCount();
    } else if (query.toLowerCase().equals("test shop")) {
      ArrayList<Shop> shops = new ArrayList<>();
      shops.add(Shop.getTestShop());
      this.shops = shops;
      notifyDataSetChanged();
      return getCount();
    }
    try {
      // Serves only as a digit check. A non-number, or a digit string too long for an int such as
      // "12345678901", throws and goes to the text search.
      Integer.parseInt(query);
      ArrayList<Shop> filteredShops = new ArrayList<>(originalShops.size());

      for (Shop shop : originalShops) {
        if (shop.zipcode != null && shop.zipcode.startsWith(query)) {
          filteredShops.add(shop);
        }
      }

      if (filteredShops.size() > 0) {
        shops = filteredShops;
        notifyDataSetChanged();
        return getCount();
      }
    } catch (NumberFormatException e) {
      // do nothing, not # so we just continue
    }

    // The French locale keeps lower-casing the same for the query and for each shop's label and
    // city.
    final String constraintString = query.toLowerCase(Locale.FRANCE);
    ArrayList<Shop> filteredShops = new ArrayList<>(originalShops.size());

    for (Shop shop : originalShops) {
      // For example, the query "paris nord" fails as a whole against "hyper nord paris". It still
      // matches below, because each word is found somewhere.
      String searchThrough = (shop.label + " " + shop.city).toLowerCase(Locale.FRANCE);

      if (searchThrough.indexOf(constraintString) >= 0) {
        filteredShops.add(shop);
      } else if (constraintString.contains(" ")) {
        // Runs of spaces split into empty words, and indexOf of an empty string is 0, so those
        // never reject a shop.
        String[] words = constraintString.split(" ");
        boolean allWordsFound = true;

        for (String word : words) {
          if (searchThrough.indexOf(word) < 0) {
            allWordsFound = false;
            break;
          }
        }
        if (allWordsFound) {
          filteredShops.add(shop);
        }
      }
    }

    if (filteredShops.size() > 0) {
      shops = filteredShops;
      notifyDataSetChanged();
      return getCount();
    } else {
      // When nothing matches, an empty list is shown rather than leaving the previous results on
      // screen.
      shops = new ArrayList<>();
      notifyDataSetChanged();
    }

    return 0;
  }

  public int filterByCoordinates(List<CityCoordinates> geocoordinates) {
    // Keeps only shops within 50 km of at least one given point, sorted nearest first; an empty
    // coordinate list leaves no shops.
    shops = new ArrayList<>();
    Location[] locations = new Location[geocoordinates.size()];
    for (int i = 0; i < geocoordinates.size(); i++) {
      locations[i] = new Location("");
      locations[i].setLatitude(geocoordinates.get(i).latitude);
      locations[i].setLongitude(geocoordinates.get(i).longitude);
    }
    for (Shop shop : originalShops) {
      for (Location loc : locations) {
        Location shopLoc = new Location("");
        shopLoc.setLatitude(shop.latitude);
        shopLoc.setLongitude(shop.longitude);
        float distance = loc.distanceTo(shopLoc);
        // distanceTo returns metres, so 50000 is 50 km. The first point in range, in list order,
        // sets the distance and ends the inner loop, so each shop is added at most once.
        if (distance < 50000) {
          Shop item = shop.copy();
          // Stored in kilometres, so 12345 m becomes 12.345. It is set on the value returned by
          // copy(), not on the originalShops entry.
          item.setDistance(distance / 1000);
          shops.add(item);
          break;
        }
      }
    }
    Collections.sort(shops, new Comparator<Shop>() {
      @Override
      public int compare(Shop lhs, Shop rhs) {
        return Double.compare(lhs.getDistance().floatValue(), rhs.getDistance().floatValue());
      }
    });
    notifyDataSetChanged();
    return getCount();
  }
}
