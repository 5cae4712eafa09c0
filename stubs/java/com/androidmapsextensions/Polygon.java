// Stand-in for com.androidmapsextensions.Polygon of android-maps-extensions (its served build needs the full Google Maps, which is not available here).
package com.androidmapsextensions;

public interface Polygon {

	<T> T getData();

	void remove();
}
