/*
 * Shows one criterion: an icon picked from its name, the name as title, and its info lines as an
 * HTML bullet list. setCriteria returns the view itself so the caller can chain it.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.WinchCriteria;

public class WinchCriteriaView extends RelativeLayout {

	private final ImageView criteriaImage;
	private final TextView criteriaTitle;
	private final TextView criteriaText;

	public WinchCriteriaView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_winchcriteria, this);

		criteriaImage = (ImageView) findViewById(R.id.criteria_icon);
		criteriaTitle = (TextView) findViewById(R.id.criteria_title);
		criteriaText = (TextView) findViewById(R.id.criteria_text);

	}

	public WinchCriteriaView setCriteria(WinchCriteria criteria) {
		// Names are compared ignoring case; any name other than the four listed falls back to the
		// composition icon.
		if (criteria.name.equalsIgnoreCase("Composition"))
			criteriaImage.setImageResource(R.drawable.conso_composition);
		else if (criteria.name.equalsIgnoreCase("Emballage"))
			criteriaImage.setImageResource(R.drawable.conso_emballage);
		else if (criteria.name.equalsIgnoreCase("Fabrication et Transport"))
			criteriaImage.setImageResource(R.drawable.conso_fabrication);
		else if (criteria.name.equalsIgnoreCase("Utilisation et Fin de vie"))
			criteriaImage.setImageResource(R.drawable.conso_utilisation);
		else
			criteriaImage.setImageResource(R.drawable.conso_composition);

		criteriaTitle.setText(criteria.name);

		String infos = "";
		// Each info gets the HTML bullet entity in front and a line break after.
		for (String info: criteria.infos) {
			infos = infos + "&#8226; " + info + "<br />";
		}
		// Drops the last break, which is 6 characters, e.g. infos "a" and "b" give "&#8226; a<br
		// />&#8226; b". With no infos the string stays empty and so does the text.
		if(infos.endsWith("<br />"))
			infos = infos.substring(0, infos.length()-6);

		criteriaText.setText(Html.fromHtml(infos));

		return this;
	}

}
