package net.fenletix.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.fenletix.file.ReadFile;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {

	private static String className = new XmlUtils().getClass().getName();

	/**
	 * Return {@link Document} parsed <code>xml</code> element and the
	 * <code>xsd</code> file
	 * 
	 * @param paramXml
	 * @param paramXsd
	 *            - null if no schema validation is wanted
	 */
	public static Document getXMLDocument(String paramXml, File paramXsd)
			throws Exception {
		ByteArrayInputStream inStream = null;
		Document docValue = null;
		try {
			byte[] bytes;
			// Any "UTF-8" in the text, not only in the declaration, selects UTF-8 bytes; otherwise
			// the platform default charset is used.
			if (paramXml.indexOf("UTF-8") != -1) {
				bytes = paramXml.getBytes("UTF8");
			} else {
				bytes = paramXml.getBytes();
			}
			inStream = new ByteArrayInputStream(bytes);

			Schema xsdDocument = null;
			if (paramXsd != null) {
				final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
				SchemaFactory fa = SchemaFactory.newInstance(W3C_XML_SCHEMA);
				xsdDocument = fa.newSchema(paramXsd);
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// DTD validation is off; when paramXsd is given, the schema set below validates
			// instead.
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			// keep external entities and DTDs from being loaded
			for (String feature : new String[] {
					"http://xml.org/sax/features/external-general-entities",
					"http://xml.org/sax/features/external-parameter-entities",
					"http://apache.org/xml/features/nonvalidating/load-external-dtd" }) {
				try {
					factory.setFeature(feature, false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
			}
			if (paramXsd != null) {
				factory.setSchema(xsdDocument);
			}

			DocumentBuilder builder = factory.newDocumentBuilder();

			docValue = builder.parse(inStream);

		} catch (Throwable e) {
			// Every failure, including schema loading, becomes a GenericException carrying only
			// the message.
			MyLog.e(className, "getXMLDocument", e.getMessage(), e);
			throw new GenericException(e.getMessage());
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}

		return docValue;
	}

	/**
	 * Return {@link Document} parsed the <code>file</code> and the
	 * <code>xsd</code> file
	 * 
	 * @param folder
	 * @param file
	 * @param xsd
	 *            - null if no schema validation is wanted
	 */
	public static Document getXMLDocument(String folder, String file, File xsd)
			throws Exception {
		ReadFile rfxml = new ReadFile(folder, file);

		String xml = rfxml.readTextFile();
		return getXMLDocument(xml, xsd);
	}

	/**
	 * return the values of <code>elementName</code> in <code>doc</code>
	 * 
	 * @param doc
	 * @param elementName
	 */
	public static ArrayList getElementValues(Document doc, String elementName) {
		ArrayList values = new ArrayList();
		NodeList list = doc.getElementsByTagName(elementName);
		int len = list.getLength();
		Node temp = null;
		String value = null;
		for (int i = 0; i < len; i++) {
			temp = list.item(i);
			// Elements have a null node value, so the first child's value is taken: <a>x<b/>y</a>
			// gives "x". An empty element has no child and gives an empty string.
			value = temp.getNodeValue();
			if (value == null) {
				Node firstChild = temp.getFirstChild();
				value = firstChild != null ? firstChild.getNodeValue() : "";
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * return the values of each of <code>elements</code> in <code>doc</code>,
	 * keyed by element name
	 */
	public static HashMap getElementsValues(Document doc, ArrayList elements) {
		HashMap values = new HashMap();
		String element = null;
		int len = elements.size();
		for (int i = 0; i < len; i++) {
			element = (String) elements.get(i);
			values.put(element, getElementValues(doc, element));
		}
		return values;
	}

	/**
	 * return an ArrayList (String) from text with element initiate with
	 * <code>principalElement</code>
	 * 
	 * @param principalElement
	 * @param text
	 */
	public static ArrayList getElementText(String principalElement, String text) {
		ArrayList result = new ArrayList();
		int elementLength = principalElement.length();
		int next = 0;
		int nearLt = 0;
		while ((next = text.indexOf(principalElement, next)) != -1) {
			int temp = text.indexOf(principalElement, next + 1);
			if (temp == -1) {
				break;
			}
			nearLt = temp + elementLength + 1;
			result.add(text.substring(next - 1, nearLt));
			next = nearLt;
		}
		return result;
	}

	public static ArrayList getElements(Document doc, String parent) {
		ArrayList result = new ArrayList();
		// The document element is taken as root.
		Node nodeRoot = doc.getDocumentElement();
		NodeList nodeList = nodeRoot.getChildNodes();
		Node first = null;
		NodeList child = null;
		Node secondChild = null;
		HashMap mapResult = null;
		int len = nodeList.getLength();
		int childLen = 0;
		for (int i = 0; i < len; i++) {
			first = nodeList.item(i);
			if (first.getNodeName().equals(parent)) {
				mapResult = null;
				child = first.getChildNodes();
				childLen = child.getLength();
				for (int j = 0; j < childLen; j++) {
					secondChild = child.item(j);
					String keyElement = secondChild.getNodeName();
					if (!keyElement.equals("#text")) {
						if (mapResult == null) {
							mapResult = new HashMap();
							result.add(mapResult);
						}
						String value = secondChild.getTextContent();
						// Keys are upper-cased element names; text nodes are skipped.
						mapResult.put(keyElement.toUpperCase(), value);

					}
				}
			}
		}
		return result;
	}

	/**
	 * return the get first value of <code>elementName</code> in <code>doc</code>
	 * as string
	 * 
	 * @param doc
	 * @param elementName
	 */
	public static String getFirstValueOfTag(Document doc, String elementName) {
		ArrayList aLResult = getElementValues(doc, elementName);
		String result = "";
		// Empty string when the tag is absent.
		if (aLResult.size() > 0) {
			result = (String) aLResult.get(0);
		}
		return result;
	}

	/**
	 * return true if <code>xml</code> has no "UTF-8" declaration or if
	 * decoding its bytes as UTF-8 changes their length
	 * 
	 * @param xml
	 */
	public static boolean isUTF8(String xml) throws Exception {
		// Pure ASCII text containing "UTF-8" round-trips to the same byte count, so the result is
		// false.
		String encodeString = new String(xml.getBytes(), "UTF-8");

		boolean isUTF8 = true;

		if (xml.indexOf("UTF-8") != -1) {
			if (xml.getBytes().length == encodeString.getBytes().length) {
				isUTF8 = false;
			}
		}
		return isUTF8;

	}

	/**
	 * Replaces the first quoted value after "encoding": encoding="ISO-8859-1" with "UTF-8" becomes
	 * encoding="UTF-8". Without "encoding", indexOf gives -1, the search starts at 0, and the
	 * first quoted value in the text is replaced.
	 */
	public static String changeEncode(String xml, String newEncoding) {
		int firstQuote = xml.indexOf("\"", xml.indexOf("encoding")) + 1;
		int secondQuote = xml.indexOf("\"", firstQuote);
		String first = xml.substring(0, firstQuote);
		String second = xml.substring(secondQuote);
		first += newEncoding;
		first += second;
		return first;
	}

}
