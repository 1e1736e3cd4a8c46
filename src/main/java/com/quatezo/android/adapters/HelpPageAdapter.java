/*
 * Supplies the onboarding pages. Each page is inflated from view_pager_help and filled with a
 * banner, a title and a scrollable text, all taken at the same index. getCount uses
 * banners.length, so titles and texts must have at least as many entries, in matching order.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatezo.android.R;

/**
 * Adapter for the ViewPager containing the different pages at the first app's use
 */
public class HelpPageAdapter extends PagerAdapter {
	// Banners for every pager
	private final static int[] banners = new int[] {
			R.drawable.aide_image1,
			R.drawable.aide_image2,
			R.drawable.aide_image3,
			R.drawable.aide_image4,
			R.drawable.aide_image5
		};
		
	// Titles
	private final static int [] titles = new int[] {
			R.string.start_yourshop_title,
			R.string.start_prospectus_title,
			R.string.start_list_title,
			R.string.start_promos_title,
			R.string.start_videos_title
		};
	
	// Texts
	private final static int[] texts = new int[] {
			R.string.start_yourshop_text,
			R.string.start_prospectus_text,
			R.string.start_list_text,
			R.string.start_promos_text,
			R.string.start_videos_text
	};
	
	private final Context context;
	
	public HelpPageAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return banners.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching, so the view gets the container's layout params and is then
		// added explicitly.
		View view = LayoutInflater.from(context).inflate(R.layout.view_pager_help, container, false);
		((ImageView)view.findViewById(R.id.banner_image)).setImageResource(banners[position]);
		((TextView)view.findViewById(R.id.title_text)).setText(titles[position]);
		
		TextView explanationText = (TextView)view.findViewById(R.id.explanation_text);
		explanationText.setText(texts[position]);
		// Lets long explanation text scroll inside its TextView instead of being cut off.
		explanationText.setMovementMethod(new ScrollingMovementMethod());
		
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem.
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys, so a plain identity check matches them.
		return view == object;
	}

}
