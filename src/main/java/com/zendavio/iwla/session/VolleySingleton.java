package com.zendavio.iwla.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.zendavio.iwla.entities.MapElement;
import com.zendavio.iwla.entities.ReservationOffer;
import com.zendavio.iwla.enums.EntityType;
import com.zendavio.iwla.enums.MapElementType;
import com.zendavio.iwla.tools.OkHttpStack;

public class VolleySingleton {
	
	private static VolleySingleton mInstance = null;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Support LruCache counts entries by default, so at most 10 bitmaps are kept, not 10 bytes.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

	private VolleySingleton() {}

	/**
	 * Lazily created on first use. The single instance owns the request queue and image cache for
	 * the whole app.
	 */
	public static VolleySingleton getInstance() {
		if (mInstance == null) {
			mInstance = new VolleySingleton();
		}
		return mInstance;
	}
	
	/**
	 * 
	 * @param baseURL
	 * @param entityId
	 * @param entityType the type of the entity to retrieve the image for.
	 * @param maxWidth
	 * @param maxHeight
	 * @return the url of the first image of the entity
	 */
	public static String createImageUrl(String baseURL, int entityId, EntityType entityType, int maxWidth, int maxHeight) {
		// baseURL must end with "/". For Item 7 at 200×100 this gives baseURL +
		// "Images/Item/7/first?maxWidth=200&maxHeight=100".
		return baseURL + "Images/" + entityType.name() + "/" + entityId + "/first?maxWidth=" + maxWidth + "&maxHeight=" + maxHeight;
	}

	/**
	 * Locations with other than exactly one available item use the location image,
	 * everything else uses the image of the representative item.
	 * 
	 * @param baseURL
	 * @param mapElement
	 * @param maxImageWidth
	 * @param maxImageHeight
	 * @return the image url for the map element
	 */
	public static String createImageUrl(String baseURL, MapElement mapElement, int maxImageWidth, int maxImageHeight) {
		// Same rule as loadImage(MapElement...), which keeps URLs and loaded images consistent. A
		// Location with exactly one available item shows that item's image.
		if ( mapElement.getType() == MapElementType.Location && mapElement.getNumberOfAvailableItems() != 1 ) {
			return createImageUrl(baseURL, mapElement.getId(), EntityType.Location, maxImageWidth, maxImageHeight);
		} else {
			return createImageUrl(baseURL, mapElement.getRepresentativeItem().getId(), EntityType.Item, maxImageWidth, maxImageHeight);
		}
	}
	
	public void clearImageCache() {
		mCache.evictAll();
	}
	
	/** 
	 * 
	 * @param baseURL
	 * @param entityId
	 * @param entityType the type of the entity to retrieve the image for.
	 * @param view
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @param maxWidth
	 * @param maxHeight
	 */
	public void loadImage(String baseURL, int entityId, EntityType entityType, ImageView view, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {
		loadImage(createImageUrl(baseURL, entityId, entityType, maxWidth, maxHeight), view, defaultImageResId, errorImageResId);
	}
	
	/**
	 * 
	 * @param baseURL
	 * @param mapElement
	 * @param view
	 * @param defaultItemImageResId
	 * @param errorItemImageResId
	 * @param defaultLocationImageResId
	 * @param errorLocationImageResId
	 * @param maxWidth
	 * @param maxHeight
	 */
	public void loadImage(String baseURL, MapElement mapElement, ImageView view, int defaultItemImageResId, int errorItemImageResId, int defaultLocationImageResId, int errorLocationImageResId, int maxWidth, int maxHeight) {
		// Location and Item images get separate placeholder and error resources.
		if ( mapElement.getType() == MapElementType.Location && mapElement.getNumberOfAvailableItems() != 1 ) {
			loadImage(baseURL, mapElement.getId(), EntityType.Location, view, defaultLocationImageResId, errorLocationImageResId, maxWidth, maxHeight);
		} else {
			loadImage(baseURL, mapElement.getRepresentativeItem().getId(), EntityType.Item, view, defaultItemImageResId, errorItemImageResId, maxWidth, maxHeight);
		}
	}
	
	/**
	 * Load image for a reservation offer.
	 * If the offer is class booked, the picture of the category is loaded,
	 * otherwise the image of the item is loaded.
	 * 
	 * @param baseURL
	 * @param reservationOffer
	 * @param view
	 * @param defaultImageResId
	 * @param errorImageResId
	 * @param maxWidth
	 * @param maxHeight
	 */
	public void loadImage(String baseURL, ReservationOffer reservationOffer, ImageView view, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {
		// A class-booked offer uses the category image, otherwise the item image.
		if ( reservationOffer.isClassbooked() ) {
			loadImage(baseURL, reservationOffer.getCategory().getId(), EntityType.Category, view, defaultImageResId, errorImageResId, maxWidth, maxHeight);
		} else {
			loadImage(baseURL, reservationOffer.getItem().getId(), EntityType.Item, view, defaultImageResId, errorImageResId, maxWidth, maxHeight);
		}
	}
	
	/**
	 * Fetch image with ImageLoader and display it in view.
	 * @param url
	 * @param view
	 * @param defaultImageResId
	 * @param errorImageResId
	 */
	private void loadImage(String url, ImageView view, int defaultImageResId, int errorImageResId) {
		getImageLoader(view.getContext()).get(url, 
				ImageLoader.getImageListener(view, defaultImageResId, errorImageResId));
	}
	
	/**
	 * Clear all cached items.
	 */
	public void clearCache() {
		// Clears only Volley's response cache. Bitmaps in mCache stay until clearImageCache.
		if ( mRequestQueue != null ) {
			mRequestQueue.getCache().clear();
		}
	}
	
	public void addRequestToQueue(Request<?> request, Context callingContext) {
		if (mRequestQueue == null) {
			// create after first request. Use application context as parameter.
			mRequestQueue = Volley.newRequestQueue(callingContext.getApplicationContext(), new OkHttpStack());
			mRequestQueue.start();
		}
		
		// The caller is the tag, so cancelRequests with the same Context or Fragment cancels
		// exactly these requests.
		request.setTag(callingContext);
		mRequestQueue.add(request);
	}
	
	public void addRequestToQueue(Request<?> request, Fragment callingFragment) {
		if (mRequestQueue == null) {
			// create after first request. Use application context as parameter.
			mRequestQueue = Volley.newRequestQueue(callingFragment.getActivity().getApplicationContext(), new OkHttpStack());
			mRequestQueue.start();
		}
		
		request.setTag(callingFragment);
		mRequestQueue.add(request);
	}
	
	public void cancelRequests(Context callingContext) {
		if (mRequestQueue != null) {
			// cancelAll matches by tag, so only requests queued with this same Context are
			// cancelled.
			mRequestQueue.cancelAll(callingContext);
		}
	}
	
	public void cancelRequests(Fragment callingFragment) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(callingFragment);
		}
	}
	
	public ImageLoader getImageLoader(Context context) {
		if (mRequestQueue == null) {
			// Whichever of this method or addRequestToQueue runs first creates the shared queue.
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		if (mImageLoader == null) {
			// Built once. Later calls reuse this loader and its mCache regardless of the context
			// passed.
			mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {

				@Override
				public void putBitmap(String key, Bitmap bitmap) {
					mCache.put(key, bitmap);
				}

				@Override
				public Bitmap getBitmap(String key) {
					return mCache.get(key);
				}
				
			});
		}

		return mImageLoader;
	}
}
