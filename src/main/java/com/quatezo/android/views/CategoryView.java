/*
 * Shows a category's pictogram and name. The pictogram is not referenced directly but found by
 * resource name built from the category id.
 */
package com.quatezo.android.views;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Category;

public class CategoryView extends RelativeLayout {

	private final ImageView photoImage;
	private final TextView titleText;

	public CategoryView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.item_category, this);
		photoImage = (ImageView) findViewById(R.id.photo_image);
		titleText = (TextView) findViewById(R.id.title_text);
	}

	public void setCategory(Category category) {
		// Get the category logo
		int photo = getResources().getIdentifier(
				"picto_" + category._id.toString(), "drawable", getContext().getPackageName());
		// The drawable is resolved at runtime as "picto_" plus the id, so id 12 looks up picto_12;
		// getIdentifier returns 0 when no drawable has that name.
		photoImage.setImageResource(photo);
		
		// Set the transition name, if available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// The per-category transition name lets a shared-element transition match this image,
			// and that API exists only from Lollipop on.
			photoImage.setTransitionName("category_"+category._id.toString());
		}
		
		titleText.setText(category.name);
	}
}
