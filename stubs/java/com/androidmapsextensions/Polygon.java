// Stand-in for com.androidmapsextensions.Polygon of android-maps-extensions (not available here).
package com.androidmapsextensions;

public interface Polygon {

	<T> T getData();

	void remove();
}
