/*
 * Eagerly created singleton returning three distinct, never-modified objects, the same ones on
 * every call, so separate callers can synchronize on a shared monitor.
 */
package net.fenletix.utils;

public final class Synchronize {

	private final static Synchronize instance = new Synchronize();
	private final StringBuilder sync1 = new StringBuilder(0);
	private final StringBuilder sync2 = new StringBuilder(0);
	private final StringBuilder sync3 = new StringBuilder(0);

	private Synchronize() {
	}

	public static Synchronize getInstance() {
		return instance;
	}

	public synchronized Object sync1() {
		return sync1;
	}

	public synchronized Object sync2() {
		return sync2;
	}

	public synchronized Object sync3() {
		return sync3;
	}
}
