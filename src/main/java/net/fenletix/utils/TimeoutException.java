/*
 * Checked exception with an optional message; adds nothing beyond Exception.
 */
package net.fenletix.utils;

public class TimeoutException extends Exception {

	public TimeoutException() {
		super();
	}

	public TimeoutException(String s) {
		super(s);
	}
}
