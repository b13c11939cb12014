/*
 * Base for views, providing pixel sizes for common dp values and list helpers that tolerate
 * indexes beyond the end of the list. The static block converts each dp size once, when the class
 * is first loaded, through ViewUtils.getPixels.
 */
package net.telrovex.view;

import java.util.List;

import net.fenletix.web.ViewUtils;

public abstract class MyView {

	public static int size2dp;
	public static int size3dp;
	public static int size5dp;
	public static int size6dp;
	public static int size10dp;
	public static int size24dp;
	
	static {
		size2dp = ViewUtils.getPixels(2);
		size3dp = ViewUtils.getPixels(3);
		size5dp = ViewUtils.getPixels(5);
		size6dp = ViewUtils.getPixels(6);
		size10dp = ViewUtils.getPixels(10);
		size24dp = ViewUtils.getPixels(24);
	}
	
	/**
	 * Pads the list with nulls until location is a valid index, then replaces that slot. Example:
	 * size 2 and location 4 adds 3 nulls, making the size 5, then sets index 4.
	 */
	protected static final void addToList(List v, int location, Object object) {
		if (v.size() <= location) {
			int amount = location - v.size() + 1;
			for (int i = 0; i < amount; i++) {
				v.add(null);
			}
		}
		v.set(location, object);
	}
	
	protected static final void addToList(List v, Object object) {
		v.add(object);
	}
	
	/**
	 * Returns null for a null list or a location past the end instead of throwing; a negative
	 * location still throws from get.
	 */
	protected static final Object getFromList(List v, int location) {
		if ((v != null) && (v.size() > location)) {
			return v.get(location);
		} else {
			return null;
		}
	}
	
}
