package net.fenletix.web;

/**
 * Receives the text downloaded by ExecuteUrlAsync (its default callback type). ExecuteUrlAsync
 * recognises this type by its simple name "HtmlAsync", so the name must not change.
 */
public interface HtmlAsync {

	/**
	 * @param html the downloaded text (UTF-8), null when the request failed
	 * @param url the requested url
	 * @param type the type given to ExecuteUrlAsync
	 * @param index the index given to ExecuteUrlAsync (-1 by default)
	 */
	void setHtml(String html, String url, String type, int index);
}
