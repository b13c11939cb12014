/*
 * Callback contract: one method takes an Object argument, one takes none.
 */
package net.fenletix.utils;

public interface Refresh {

	public void doRefresh(Object arg0);
	public void refreshFinished();
}
