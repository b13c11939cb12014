package net.fenletix.text;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.fenletix.utils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TextUtils {

	/**
	 * Returns the text after startMarker and before the next endMarker, or null when a marker is
	 * not found. Example: "a[b]c" with "[" and "]" gives "b". A null startMarker means from the
	 * beginning; a null endMarker means up to the end.
	 */
	public static String getSubstring(String text, String startMarker, String endMarker) {

		String retVal = null;

		if (startMarker != null) {

			int start = text.indexOf(startMarker);

			if (start != -1) {

				if (endMarker != null) {

					// Searches for the end marker only after the start marker, so equal markers
					// such as "|" and "|" still find a closing one.
					int end = text.indexOf(endMarker, start + startMarker.length());

					if (end != -1) {
						retVal = text.substring(start + startMarker.length(), end);
					}

				} else {
					retVal = text.substring(start + startMarker.length());
				}

			}

		} else if (endMarker != null) {

			int end = text.indexOf(endMarker);

			if (end != -1) {
				retVal = text.substring(0, end);
			}

		}

		return retVal;

	}

	/**
	 * Formats a duration as HH:MM:SS from one hour up, otherwise MM:SS. Example: 3725000 ms gives
	 * 01:02:05 and 65000 ms gives 01:05. Each field subtracts the whole larger units already
	 * shown.
	 */
	public static String getTime(long millis) {

		String urlstring = "";

		if (millis >= 3600000) {

			urlstring = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
			                          TimeUnit.MILLISECONDS.toMinutes(millis) -
			                          TimeUnit.HOURS.toMinutes(
					                          TimeUnit.MILLISECONDS.toHours(millis)),
			                          TimeUnit.MILLISECONDS.toSeconds(millis) -
			                          TimeUnit.MINUTES.toSeconds(
					                          TimeUnit.MILLISECONDS.toMinutes(millis))
			);

		} else {

			urlstring = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
			                          TimeUnit.MILLISECONDS.toSeconds(millis) -
			                          TimeUnit.MINUTES.toSeconds(
					                          TimeUnit.MILLISECONDS.toMinutes(millis))
			);

		}

		return urlstring;

	}

	public static ArrayList<HashMap> getRSSItems(String data) throws Exception {

		int i;
		int s;
		int j;
		int k;
		Document doc;
		NodeList list = null;
		Node nodeChannel;
		Node nodeItem;
		NodeList listItem;
		NodeList listChannel;
		Node nodeAtom;
		HashMap<String, String> values;

		ArrayList<HashMap> items = new ArrayList<HashMap>();

		if (data != null) {

			doc = XmlUtils.getXMLDocument(data, null);

			// Picks the first of at most 100 top-level nodes that has children, normally the rss
			// root; if none has any, list ends up empty and no items are returned.
			for (i = 0; i < 100 && i < doc.getChildNodes().getLength(); i++) {

				list = doc.getChildNodes().item(i).getChildNodes();

				if (list == null || list.getLength() != 0) {
					break;
				}

			}

			if (list != null) {

				s = list.getLength();

				for (i = 0; i < s; i++) {

					nodeChannel = list.item(i);

					if (nodeChannel.getNodeName().equals("channel")) {

						listChannel = nodeChannel.getChildNodes();

						for (j = 0; j < listChannel.getLength(); j++) {

							nodeItem = listChannel.item(j);

							if (nodeItem.getNodeName().equals("item")) {

								// The map is created only when an item has a child element, so
								// items with nothing but text nodes add no entry. A repeated child
								// name keeps the last value.
								values = null;

								listItem = nodeItem.getChildNodes();

								for (k = 0; k < listItem.getLength(); k++) {

									nodeAtom = listItem.item(k);

									String nodeName = nodeAtom.getNodeName();

									if (!nodeName.equals("#text")) {

										if (values == null) {
											values = new HashMap<String, String>();
											items.add(values);
										}

										values.put(nodeName, nodeAtom.getTextContent());

									}

								}


							}

						}

					}

				}

			}

		}

		return items;

	}

	public static Date getRSSDate(String sDate) throws Exception {

		// Parses RFC 822 style dates such as "Mon, 02 Jan 2006 15:04:05 GMT"; Locale.ENGLISH lets
		// day and month names parse whatever the device language. A mismatch throws
		// ParseException.
		return (new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH)).parse(
				sDate);

	}

	/**
	 * A null text gives "". A longer text is cut to length and given "...", so the result can be
	 * up to length + 3 chars: "abcdef" with 3 gives "abc...".
	 */
	public static String shortText(String text, int length) {

		if (text == null) {
			text = "";
		} else if (text.length() > length) {
			text = text.substring(0, length) + "...";
		}

		return text;

	}

	public static String trimText(String text) {

		if (text != null) {
			text = text.trim();
		}

		return text;

	}

	/**
	 * A null text gives "", because ReplaceText.replace blanks nulls.
	 */
	public static String cleanText(String text) {

		String str = text;

		str = ReplaceText.replace(str, "&#8211;", "");
		str = ReplaceText.replace(str, "&#8230;", "");
		str = ReplaceText.replace(str, "&#160;", "");

		return str;

	}

	/**
	 * Drops any fraction and returns 0 for anything that fails to parse, null included: "3.9"
	 * gives 3.0 and "abc" gives 0.
	 */
	public static double getNumber(String s) {

		double dbl = 0;

		try {
			dbl = new Double(s).longValue();
		} catch (Throwable e) {
		}

		return dbl;

	}

	public static String unicode2String(String str) {

		int match;
		int hexMatch;
		int end;
		int char2Add;
		int pos = 0;

		String hex;
		StringBuilder s = new StringBuilder();

		while ((match = str.indexOf("\\u", pos)) != -1) {

			if (pos != match) {
				s.append(str.substring(pos, match));
			}

			hexMatch = match + 2;
			end = match + 6;
			hex = str.substring(hexMatch, end);
			char2Add = Integer.parseInt(hex, 16);
			char ch = (char)char2Add;
			s.append(ch);

			pos = end;

		}

		// pos stays 0 only when no escape was found, so the input is copied whole; otherwise only
		// the text after the last escape is appended.
		if (pos == 0) {
			s.append(str);
		} else if (pos != -1 && str.length() > pos) {
			s.append(str.substring(pos));
		}

		return s.toString();

	}

	public static Spannable linkifyHtml(String html, int linkifyMask) {

		Spanned text = Html.fromHtml(html);
		// Keeps the links produced by the HTML before Linkify.addLinks runs, because addLinks
		// removes URLSpans already on the Spannable; the loop then puts them back at their old
		// ranges.
		URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

		SpannableString buffer = new SpannableString(text);
		Linkify.addLinks(buffer, linkifyMask);

		for (URLSpan span : currentSpans) {

			int end = text.getSpanEnd(span);
			int start = text.getSpanStart(span);
			buffer.setSpan(span, start, end, 0);

		}

		return buffer;

	}

}
