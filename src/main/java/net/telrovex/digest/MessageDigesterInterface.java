/*
 * Common entry point each digester implements to handle one incoming request.
 */
package net.telrovex.digest;

import java.net.InetAddress;

public interface MessageDigesterInterface {

	public void digest(String request, byte[] requestBytes, InetAddress ip) throws Exception;
	
}
