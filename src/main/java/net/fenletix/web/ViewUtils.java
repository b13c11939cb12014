package net.fenletix.web;

import android.content.res.Resources;
import android.util.TypedValue;

public final class ViewUtils {

	private ViewUtils() {}

	/**
	 * Converts density-independent pixels to pixels with the screen's display metrics.
	 * @param dp the size in dp
	 * @return the size in pixels
	 */
	public static int getPixels(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
	}
}
