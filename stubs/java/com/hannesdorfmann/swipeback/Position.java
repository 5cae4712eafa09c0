// Stand-in for com.hannesdorfmann.swipeback.Position of the SwipeBack library (not available here).
package com.hannesdorfmann.swipeback;

/**
 * The edge of the screen the swipe-back view is placed at.
 */
public enum Position {
	LEFT
}
