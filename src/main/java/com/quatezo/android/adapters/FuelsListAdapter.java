/*
 * Turns one FuelPrices object into rows of name, icon and formatted price. The list is built once
 * in the constructor, in a fixed order: E10, SP95, SP98, Gazole, GPL, E85. Fuels whose price is
 * null are left out, so positions follow only the fuels present.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.FuelPrices;

import java.util.ArrayList;
import java.util.List;

public class FuelsListAdapter extends BaseAdapter {
	private final Context context;
	private List<FuelPricesMeta> fuelPrices;
	
	/**
	 * One displayable fuel: localized name, price and icon resource.
	 */
	private class FuelPricesMeta {
		public String name;
		public Float price;
		public int drawableId;
	}
	
	public FuelsListAdapter(Context context, FuelPrices fuelPrices) {
		this.context = context;
		this.fuelPrices = new ArrayList<FuelPricesMeta>();
		
		// Add all prices
		addFuelPriceMeta(R.string.shop_fuel_e10, fuelPrices.E10, R.drawable.fuel_e10);
		addFuelPriceMeta(R.string.shop_fuel_sp95, fuelPrices.SP95, R.drawable.fuel_sp95);
		addFuelPriceMeta(R.string.shop_fuel_sp98, fuelPrices.SP98, R.drawable.fuel_sp98);
		addFuelPriceMeta(R.string.shop_fuel_gazole, fuelPrices.Gazole, R.drawable.fuel_gazole);
		addFuelPriceMeta(R.string.shop_fuel_gpl, fuelPrices.GPL, R.drawable.fuel_gpl);
		addFuelPriceMeta(R.string.shop_fuel_e85, fuelPrices.E85, R.drawable.fuel_e85);
	}
	
	public int getCount() {
		return fuelPrices.size();
	}

	public FuelPricesMeta getItem(int position) {
		return fuelPrices.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, but its child views are looked up with findViewById on each
		// bind.
		if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.item_fuel, parent, false);
		FuelPricesMeta fuelPricesMeta = fuelPrices.get(position);
		
		((TextView)convertView.findViewById(R.id.fuel_name)).setText(fuelPricesMeta.name);
		// The icon is set as the view's background; the price is formatted through the
		// shop_fuel_cost string.
		convertView.findViewById(R.id.fuel_image).setBackgroundResource(fuelPricesMeta.drawableId);
		((TextView)convertView.findViewById(R.id.fuel_price)).setText(context.getString(R.string.shop_fuel_cost, fuelPricesMeta.price.floatValue()));
		
		return convertView;
	}
	
	/**
	 * A null price adds no row. Example: if GPL is null the list has five entries, and E85 moves
	 * from position 5 to 4.
	 */
	private void addFuelPriceMeta(int fuelNameId, Float fuelPrice, int fuelDrawableId) {
		if (fuelPrice != null) {
			FuelPricesMeta fuelPricesMeta = new FuelPricesMeta();
			fuelPricesMeta.name = context.getString(fuelNameId);
			fuelPricesMeta.price = fuelPrice;
			fuelPricesMeta.drawableId = fuelDrawableId;
			fuelPrices.add(fuelPricesMeta);
		}
	}
}
