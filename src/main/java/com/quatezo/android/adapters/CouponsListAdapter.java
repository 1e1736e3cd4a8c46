/*
 * Lists coupons read from the CouponsFactory singleton on every call: either the offers in the
 * user's card or the offers still available, chosen once by onlyOffersInCard. Rows keep their
 * widgets in a ViewHolder tag. In the still-available mode, each row's checkbox shows
 * coupon.isSelected. While selection is enabled, toggling it reports the position, coupon and new
 * state to the listener.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatezo.android.R;
import com.quatezo.android.models.pojos.Coupon;
import com.quatezo.android.util.CouponsFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Adapter for the scrollable listview containing the coupons
 */
public class CouponsListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private OnCouponSelectedChangeListener listener;
	private boolean onlyOffersInCard;
	/**
	 * Changed by enableSelection(); rows pick up the new value only when getView binds them again.
	 */
	private boolean enableSelection;

	/**
	 * Instantiate an adapter related to a context
	 *
    * @param enableSelection indicate if we can toggle selection of offers, true to enable that feature, false to disable
	 */
	public CouponsListAdapter(final Context context, OnCouponSelectedChangeListener listener, boolean onlyOffersInCard, boolean enableSelection) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.listener = listener;
		this.onlyOffersInCard = onlyOffersInCard;
		this.enableSelection = enableSelection;
	}

	public int getCount() {
		return onlyOffersInCard ? CouponsFactory.getInstance().getOffersInCard().size() : CouponsFactory.getInstance().getOffersStillAvailables().size();
	}

	/**
	 * Returns the position itself, not a coupon; the coupon has to be looked up in CouponsFactory.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A recycled view without a ViewHolder tag is inflated again.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_coupon, parent, false);

			holder.couponTitleText = (TextView) convertView.findViewById(R.id.coupon_title_text);
			holder.couponPriceText = (TextView) convertView.findViewById(R.id.coupon_price_text);
			holder.couponValidityText = (TextView) convertView.findViewById(R.id.coupon_validity_text);
			holder.couponImageProduct = (ImageView) convertView.findViewById(R.id.coupon_product_image);
			holder.couponSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.coupon_selected_checkbox);

			convertView.setTag(holder);
		} else holder = (CouponsListAdapter.ViewHolder) convertView.getTag();


		// Offers in user's card or still available
		final Coupon coupon;
		if (onlyOffersInCard) coupon = CouponsFactory.getInstance().getOffersInCard().get(position);
		else coupon = CouponsFactory.getInstance().getOffersStillAvailables().get(position);

		holder.couponTitleText.setText(coupon.header);
		// Example: a discount of 2 is shown as "-2 €".
		holder.couponPriceText.setText("-" + coupon.discount + " \u20ac");
		// Takes the first ten characters of validityDate for card offers or of endDate otherwise;
		// the string must be at least ten characters long.
		holder.couponValidityText.setText(context.getResources().getString(R.string.coupon_expire_offer) + " " + (onlyOffersInCard ? coupon.validityDate.substring(0,10) : coupon.endDate.substring(0,10)));

		// Without media, the loader cancels the row's pending load and clears its image.
		if (!TextUtils.isEmpty(coupon.media)) ImageLoader.getInstance().displayImage(coupon.media, holder.couponImageProduct);
		else ImageLoader.getInstance().displayImage(null, holder.couponImageProduct);

		// The mode is fixed for the adapter, so card rows always hide the checkbox and available
		// rows always show it.
		if (!onlyOffersInCard) {
			// Detach the previous listener so setChecked does not trigger it
			holder.couponSelectedCheckBox.setOnCheckedChangeListener(null);
			holder.couponSelectedCheckBox.setChecked(coupon.isSelected);
			if (enableSelection) {
				holder.couponSelectedCheckBox.setEnabled(true);
				holder.couponSelectedCheckBox.setBackgroundResource(R.drawable.background_blue_rounded);

				// The new listener captures this binding's position and coupon, so a recycled
				// checkbox reports the coupon it now shows.
				holder.couponSelectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (listener != null) listener.onCouponSelectedChanged(position, coupon, isChecked);
					}
				});
			} else {
				// With selection off, the checkbox keeps its checked state but cannot be toggled
				// and is drawn grey.
				holder.couponSelectedCheckBox.setBackgroundResource(R.drawable.background_grey_rounded);
				holder.couponSelectedCheckBox.setEnabled(false);
			}
		} else holder.couponSelectedCheckBox.setVisibility(View.GONE);

		return convertView;
	}
	
	/**
	 * Does not call notifyDataSetChanged; the caller must refresh the list for visible rows to
	 * change.
	 */
	public void enableSelection(boolean enabled) {
		this.enableSelection = enabled;
	}

	private class ViewHolder {
		public TextView couponTitleText;
		public TextView couponPriceText;
		public TextView couponValidityText;
		public ImageView couponImageProduct;
		public CheckBox couponSelectedCheckBox;
	}

	/**
	 * Called only for user toggles; setChecked during binding runs while no listener is attached.
	 */
	public interface OnCouponSelectedChangeListener {
		public void onCouponSelectedChanged(int position, Coupon coupon, boolean isChecked);
	}
}
