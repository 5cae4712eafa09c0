// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps (not available here).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An image for a marker: a drawable resource or a bitmap. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	Drawable toDrawable(Context context) {
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : context.getDrawable(resourceId);
	}
}
