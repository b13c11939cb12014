package net.fenletix.web;

/**
 * Receives the bytes downloaded by ExecuteUrlAsync when it is created with DownloadAsync.class as
 * class type.
 */
public interface DownloadAsync {

	/**
	 * @param data the downloaded bytes, null when the request failed
	 * @param url the requested url
	 * @param type the type given to ExecuteUrlAsync
	 * @param index the index given to ExecuteUrlAsync (-1 by default)
	 */
	void setDownloadedData(byte[] data, String url, String type, int index);
}
