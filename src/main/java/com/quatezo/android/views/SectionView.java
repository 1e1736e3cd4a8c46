/*
 * Renders a section header row with the section's name, trimmed of surrounding whitespace, and a
 * product count that the caller passes separately and that goes through a formatted string
 * resource.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Section;

public class SectionView extends RelativeLayout {

	private final TextView titleText;
	private final TextView countText;

	public SectionView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_section, this);

		titleText = (TextView) findViewById(R.id.title_text);
		countText =(TextView) findViewById(R.id.count_text);
	}

	public void setSection(Section section, int productCount) {
		titleText.setText(section.name.trim());

		countText.setText(getContext().getString(R.string.prospectus_products, productCount));
	}
}
