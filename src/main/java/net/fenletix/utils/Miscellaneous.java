package net.fenletix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Small helpers for strings and arrays.
 */
public final class Miscellaneous {

	private Miscellaneous() {}

	/**
	 * @return true when s is null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return s, or "" when s is null
	 */
	public static String null2Blank(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return value when it is neither null nor empty text, otherwise fallback
	 */
	public static Object getNotEmpty(Object value, Object fallback) {
		return (value == null || value.toString().length() == 0) ? fallback : value;
	}

	/**
	 * @return value, or fallback when value is null
	 */
	public static String getNotNullString(String value, String fallback) {
		return value != null ? value : fallback;
	}

	/**
	 * Joins the items with "|" ("" for a null list).
	 */
	public static String arrayList2String(ArrayList<String> list) {
		return list == null ? "" : String.join("|", list);
	}

	/**
	 * Joins the items with "|" ("" for a null array, e.g. the File.list() of an unreadable folder).
	 */
	public static String arrayString2String(String[] array) {
		return array == null ? "" : String.join("|", array);
	}

	/**
	 * @return the stack trace of t as text
	 */
	public static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
