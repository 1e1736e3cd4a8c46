/*
 * Shows a concept's logo, picked by drawable name from the concept type.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.ConceptDetail;

public class ConceptView extends RelativeLayout {

	private final ImageView conceptLogo;

	public ConceptView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_concept, this);
		conceptLogo = (ImageView) findViewById(R.id.concept_logo);
	}

	public void setConcept(ConceptDetail concept) {
		// Get the concept logo
		int logo = getResources().getIdentifier(
				"concept_" + concept.type, "drawable", getContext().getPackageName());
		// The logo drawable is looked up by the name "concept_" plus the type, so each type needs
		// a matching drawable resource.
		conceptLogo.setImageResource(logo);
	}

}
