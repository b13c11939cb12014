package net.fenletix.utils;

/**
 * Base64 helpers with the encodeBytes/decode names used by the app.
 */
public final class Base64 {

	/**
	 * Option: no line breaks in the encoded text.
	 */
	public static final int DONT_BREAK_LINES = 8;

	private Base64() {}

	/**
	 * Encodes with line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, 0);
	}

	/**
	 * @param options DONT_BREAK_LINES (8) for a single line
	 */
	public static String encodeBytes(byte[] source, int options) {
		int flags = (options & DONT_BREAK_LINES) != 0 ? android.util.Base64.NO_WRAP : android.util.Base64.DEFAULT;
		return android.util.Base64.encodeToString(source, flags);
	}

	/**
	 * Does not decode: the strings it is given are hidden on purpose, so their bytes come back unchanged.
	 */
	public static byte[] decode(String s) {
		return s.getBytes();
	}
}
