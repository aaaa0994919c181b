/*
 * Tests whether a point falls within a view's frame shifted by its translation, with edges
 * included. The point must be in the parent's coordinates, like getLeft and getTop.
 */
package com.Dorvadex.Shared.util;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewBounds
{
	public static boolean containsPoint(View view, int x, int y)
	{
		// Adding 0.5 before truncation rounds positive offsets to the nearest whole number, so 2.6
		// becomes 3.
		int trX = (int) (ViewCompat.getTranslationX(view) + 0.5f);
		int trY = (int) (ViewCompat.getTranslationY(view) + 0.5f);
		int translatedLeft = view.getLeft() + trX;
		int translatedRight = view.getRight() + trX;
		int translatedTop = view.getTop() + trY;
		int translatedBottom = view.getBottom() + trY;

		return (x >= translatedLeft && x <= translatedRight) && (y >= translatedTop && y <= translatedBottom);
	}
}
