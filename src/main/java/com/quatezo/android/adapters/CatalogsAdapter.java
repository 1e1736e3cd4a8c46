/*
 * Feeds CatalogView rows from a catalog list deduplicated by code. Both the constructor and
 * update(List) keep the first catalog for each code. update(Catalog) swaps in a newer copy of a
 * catalog already in the list.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.Catalog;
import com.quatezo.android.views.CatalogView;

import java.util.ArrayList;
import java.util.List;

/**
 * Content adapter for the catalogs
 */
public class CatalogsAdapter extends BaseAdapter {
	private List<Catalog> catalogs;
	private final Context context;

	public CatalogsAdapter(Context context, List<Catalog> catalogs) {
		this.context = context;
		this.catalogs = getUniqueCatalogs(catalogs);
	}

	@Override
	public int getCount() {
		return catalogs.size();
	}

	@Override
	public Catalog getItem(int position) {
		return catalogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogView item;
		// Reuses a recycled CatalogView when one is given and only rebinds its catalog.
		if (convertView == null) item = new CatalogView(this.context);
		else item = (CatalogView)convertView;

		item.setCatalog(getItem(position));
		return item;
	}

	public void update(List<Catalog> catalogs) {
		this.catalogs = getUniqueCatalogs(catalogs);
		notifyDataSetChanged();
	}
	
	/**
	 * Only a catalog whose code is already present is replaced; an unknown code is ignored and no
	 * refresh happens.
	 */
	public void update(Catalog catalog) {
		// Find the catalog in the adapter
		for (int a = 0; a < catalogs.size(); a++) {
			if (catalogs.get(a).code.equals(catalog.code)) {
				catalogs.set(a, catalog);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Keeps the first occurrence in input order: codes A, B, A give A (the first one), B. Every
	 * code must be non-null.
	 */
	private List<Catalog> getUniqueCatalogs(List<Catalog> array) {
		List<Catalog> uniques = new ArrayList<Catalog>();
		for (Catalog v: array) {
			boolean contains = false;
			for (int a = 0; a < uniques.size(); a++) {
				if (uniques.get(a).code.equals(v.code)) {
					contains = true;
					break;
				}
			}
			if (!contains) uniques.add(v);
		}
		return uniques;
	}
}
