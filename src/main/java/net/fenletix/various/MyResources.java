package net.fenletix.various;

import android.content.Context;

/**
 * Looks resources up by name (the code does not use R): each method returns the identifier of the
 * named resource of the app's package, 0 when there is no such resource.
 */
public final class MyResources {

	private MyResources() {}

	private static int get(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * @return R.id.name, 0 when unknown
	 */
	public static int getId(String name, Context context) {
		return get(name, "id", context);
	}

	/**
	 * @return the text of R.string.name
	 */
	public static String getString(String name, Context context) {
		return context.getString(get(name, "string", context));
	}

	public static int getLayout(String name, Context context) {
		return get(name, "layout", context);
	}

	public static int getDrawable(String name, Context context) {
		return get(name, "drawable", context);
	}

	public static int getMenu(String name, Context context) {
		return get(name, "menu", context);
	}

	public static int getAttr(String name, Context context) {
		return get(name, "attr", context);
	}

	/**
	 * @return R.style.themeName
	 */
	public static int getTheme(String themeName, Context context) {
		return get(themeName, "style", context);
	}
}
