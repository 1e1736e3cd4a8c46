/*
 * Shows each catalog page in a ViewPager as a zoomable PhotoView and opens ProductActivity when a
 * tap lands inside one of the page's zones. instantiateItem reads the zones and products from the
 * Cupboard database into a PageDataHolder, stores it as the view's tag and starts loading the
 * low-resolution image. onPageSelected later reads those tags from the pager's children: it asks
 * for the medium or high image for the selected page and sends the pages on either side back to
 * the low one. The tap listener reads the same tag to find the zone and the product.
 * onPageSelected only runs if this adapter is also registered as the pager's page change listener.
 */
package com.quatezo.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.quatezo.android.R;
import com.quatezo.android.activities.ProductActivity;
import com.quatezo.android.db.CupboardDBHelper;
import com.quatezo.android.models.pojos.Page;
import com.quatezo.android.models.pojos.Product;
import com.quatezo.android.models.pojos.Zone;
import com.quatezo.android.util.DeviceSpec;
import com.quatezo.android.util.ImageUrls;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CatalogPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	/**
	 * Per-page state, kept as the PhotoView's tag and shared by instantiateItem, the tap listener
	 * and onPageSelected.
	 */
	private static class PageDataHolder {
		public Page page;
		public List<Zone> zones;
		public List<Product> products;
		
		public String photoShowing; // URL of the photo showing
		public String lowUrl;
		public String mediumUrl;
		public String highUrl;
		
		/**
		 * Index in pages; onPageSelected compares it with the selected position.
		 */
		public int position;
	}
	
	private final DisplayImageOptions imageOptions;
    private final ImageLoader imageLoader;
	/**
	 * Fixed in the constructor; it decides whether the selected page gets highUrl or mediumUrl.
	 */
	private final boolean showHighResImages;
	
	private final Context context;
	private final Long catalogId;
	private final String catalogPath;
	private final List<Page> pages;
	private final ViewPager pager;
	
	/**
	 * x and y arrive as fractions (0 to 1) of the displayed image, so a zoomed or panned page
	 * still maps to the same zone.
	 */
	public PhotoViewAttacher.OnPhotoTapListener onPageTapped = new PhotoViewAttacher.OnPhotoTapListener() {
	    @Override
	    public void onPhotoTap(View view, float x, float y) {
	    	// Tap detected on a view
	    	PageDataHolder page = (PageDataHolder)view.getTag();
	    	
	    	// Now, check if it is on a zone
	    	Zone clickedZone = null;
	    	for (Zone zone: page.zones) {
	    		// Example: zone.x = 5200 and zone.w = 300 give left 200 and right 500, so a tap at
	    		// x = 0.07 (350) is inside horizontally; x values use a 5000 scale and y values a
	    		// 10000 scale.
	    		int zoneLeft = zone.x > 5000 ? zone.x - 5000 : zone.x;
	    		int zoneRight = zoneLeft + (zone.w > 5000 ? zone.w - 5000 : zone.w);
	    		int zoneTop = zone.y;
	    		int zoneBottom = zoneTop + zone.h;
	    		
	    		// The comparisons are strict, so a tap exactly on an edge misses; the first
	    		// matching zone in list order wins.
	    		if (x*5000 > zoneLeft && x*5000 < zoneRight && y*10000 > zoneTop && y*10000 < zoneBottom) {
	    			clickedZone = zone;
	    			break;
	    		}
	    	}
	    	
	    	if (clickedZone != null) {
	    		int productPosition = -1;
	    		for (int a = 0; a < page.products.size(); a++) {
	    			// The zone is linked to a product by comparing the product's _id with
	    			// productCrc; if nothing matches, the tap does nothing.
	    			if (page.products.get(a)._id.longValue() == clickedZone.productCrc) {
	    				productPosition = a;
	    				break;
	    			}
	    		}
	    		
	    		if (productPosition >= 0) {
		    		// The activity gets the whole catalog product list plus the index of the
		    		// product to highlight.
		    		context.startActivity(new Intent(context, ProductActivity.class)
		    			.putParcelableArrayListExtra("products", new ArrayList<Product>(page.products))
		    			.putExtra("product_highlight", productPosition));
	    		}
	    	}
	    }
	};
	
	public CatalogPageAdapter(Context context, Long catalogId, String catalogPath, List<Page> pages, ViewPager pager) {
		// Disk cache only, no scaling, and RGB_565 (2 bytes per pixel instead of 4) to keep large
		// page bitmaps smaller.
		imageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.cacheInMemory(false)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		imageLoader = ImageLoader.getInstance();
		
		this.catalogId = catalogId;
		this.pager = pager;
		this.catalogPath = catalogPath;
		this.pages = pages;
		this.context = context;
		this.showHighResImages = DeviceSpec.hasHighResScreen(context);
	}
	
	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		
		PageDataHolder data = new PageDataHolder();
		data.position = position;
		data.page = pages.get(position);
		
		// Retrieve zones
		DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(CupboardDBHelper.getConnection(context));
		data.zones = new ArrayList<Zone>();
		// Zones are filtered by both catalog and page, but products are filtered only by catalog,
		// so each page holds its own copy of the full product list.
		QueryResultIterable<Zone> zones = dbc.query(Zone.class).withSelection("catalogId = ? AND pageId = ?",
				Long.toString(catalogId),
				Long.toString(data.page._id))
			.query();
		for (Zone zone: zones) {
			
			data.zones.add(zone);
		}
		// Closing the iterable releases its database cursor; the list built above stays usable.
		zones.close();
		
		// Retrieve all products
		data.products = new ArrayList<Product>();
		QueryResultIterable<Product> products = dbc.query(Product.class).withSelection("catalogId = ?", Long.toString(catalogId)).query();
		for (Product product: products) {
			data.products.add(product);
		}
		products.close();
		
		// Load low resolution page
		if (!TextUtils.isEmpty(data.page.image)) {
			data.lowUrl = ImageUrls.getPageUrl(catalogPath, data.page.image, false, true);
			data.mediumUrl = ImageUrls.getPageUrl(catalogPath, data.page.image, false, false);
			data.highUrl = ImageUrls.getPageUrl(catalogPath, data.page.image, true, false);
			
			// Shows a placeholder while the low image is not yet in the disk cache.
			if (!this.imageLoader.getDiskCache().get(data.lowUrl).exists()) {
				photoView.setImageResource(R.drawable.ic_nopicto);
			}
			
			imageLoader.displayImage(data.lowUrl, photoView, imageOptions);
			// Set when the request is made, not when the bitmap arrives.
			data.photoShowing = data.lowUrl;
		}
		
		photoView.setTag(data);
		photoView.setOnPhotoTapListener(this.onPageTapped);
		
		// The page fills the pager in both width and height.
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return photoView;
	}

	@Override 
	public void destroyItem(ViewGroup container, int position, Object object) {
		PhotoView photoView = (PhotoView)object;
		container.removeView(photoView);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the PhotoView itself as the page key.
		return view == object;
	}
	
	// Page change listener
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Only children the pager currently holds are visited; pages not attached are left alone.
		for (int a = 0; a < pager.getChildCount(); a++) {
			final PageDataHolder data = (PageDataHolder)pager.getChildAt(a).getTag();
			final PhotoView photoView = (PhotoView)pager.getChildAt(a);
			
			// Example: selecting page 3 reverts pages 2 and 4 to low and upgrades page 3; any
			// other attached page is unchanged.
			if (data.position == position-1 || data.position == position+1) {
				// Just unload the HD images
				if (!TextUtils.isEmpty(data.page.image)) {
					if (!data.photoShowing.equals(data.lowUrl)) {
						// Load low resolution page and move on
						imageLoader.loadImage(data.lowUrl, imageOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Checked again in the callback because photoShowing may have
								// changed while loading; an unused bitmap is recycled.
								if (!data.photoShowing.equals(data.lowUrl)) {
									photoView.setImageBitmap(loadedImage);
									data.photoShowing = data.lowUrl;
								} else loadedImage.recycle();
							}
						});
					}
				}
			} else if (data.position == position) {
				// Load the best image possible
				if (!TextUtils.isEmpty(data.page.image)) {
					imageLoader.loadImage(this.showHighResImages ? data.highUrl : data.mediumUrl, imageOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Skips the swap if the target image is already showing, and recycles
							// the duplicate bitmap.
							if (!data.photoShowing.equals(showHighResImages ? data.highUrl : data.mediumUrl)) {
								photoView.setImageBitmap(loadedImage);
								data.photoShowing = showHighResImages ? data.highUrl : data.mediumUrl;
							} else loadedImage.recycle();
						}
					});
				}
			}
		}
	}
}
