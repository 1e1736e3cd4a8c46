/*
 * Binds a list of ConceptDetail to ConceptView rows, reusing recycled views. The list is stored as
 * passed in, not copied.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quatezo.android.models.pojos.ConceptDetail;
import com.quatezo.android.views.ConceptView;

import java.util.List;

public class ConceptsListAdapter extends BaseAdapter {
	private final List<ConceptDetail> concepts;
	private final Context context;
	
	public ConceptsListAdapter(Context context, List<ConceptDetail> concepts) {
		this.context = context;
		this.concepts = concepts;
	}
	
	public int getCount() {
		return concepts.size();
	}

	public ConceptDetail getItem(int position) {
		return concepts.get(position);
	}

	/**
	 * The row position serves as the id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ConceptView item;
		// A recycled row is cast back to ConceptView and only rebound.
		if (convertView == null) item = new ConceptView(context);
		else item = (ConceptView)convertView;

		item.setConcept(concepts.get(position));
		return item;
	}

}
