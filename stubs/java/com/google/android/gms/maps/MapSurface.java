// Part of the stand-in for Google Play services maps (not available here): the map view of the
// stand-in SupportMapFragment, which replaces the real map renderer.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.List;

/**
 * A plain background without tiles. It draws the map's polygons, places the marker views (tagged
 * with their Marker) with their bottom centre on the marker position and the open info window
 * above its marker. The camera target is at the centre of the view; at zoom z the world is
 * 256 * 2^z dp wide (Web Mercator).
 */
final class MapSurface extends FrameLayout {

	GoogleMap map;

	MapSurface(Context context) {
		super(context);
		setBackgroundColor(0xffe8e4dc);
		setWillNotDraw(false);
	}

	/** Longitude as a share of the world width, 0 at -180. */
	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a share of the world height, 0 at the north edge (Mercator). */
	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}

	PointF toScreen(LatLng point) {
		CameraPosition camera = map.getCameraPosition();
		double scale = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
		double dx = worldX(point.longitude) - worldX(camera.target.longitude);
		dx -= Math.floor(dx + 0.5); // the nearest copy of the world
		double dy = worldY(point.latitude) - worldY(camera.target.latitude);
		return new PointF((float) (getWidth() / 2.0 + dx * scale), (float) (getHeight() / 2.0 + dy * scale));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View anchor = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTag() instanceof Marker) {
				PointF point = toScreen(((Marker) child.getTag()).getPosition());
				placeAt(child, point.x, point.y);
				if (child.getTag() == map.infoWindowMarker)
					anchor = child;
			}
		}
		if (map.infoWindow != null && anchor != null)
			placeAt(map.infoWindow, (anchor.getLeft() + anchor.getRight()) / 2f, anchor.getTop());
	}

	/** Lays the child out with its bottom centre at (x, y). */
	private static void placeAt(View child, float x, float y) {
		int left = Math.round(x - child.getMeasuredWidth() / 2f);
		int top = Math.round(y) - child.getMeasuredHeight();
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Polygon polygon : map.polygons) {
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			addRing(path, polygon.getPoints());
			for (List<LatLng> hole : polygon.getHoles())
				addRing(path, hole);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(polygon.getFillColor());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(polygon.getStrokeWidth());
			paint.setColor(polygon.getStrokeColor());
			canvas.drawPath(path, paint);
		}
	}

	private void addRing(Path path, List<LatLng> ring) {
		for (int i = 0; i < ring.size(); i++) {
			PointF point = toScreen(ring.get(i));
			if (i == 0)
				path.moveTo(point.x, point.y);
			else
				path.lineTo(point.x, point.y);
		}
		path.close();
	}
}
