/*
 * Expands a template string by replacing "<?name?>" tags with values from a Map. It also chooses a
 * <then> or <else> body for "<?if name=value?>...</if>", repeats a body once per Map in an
 * ArrayList for "<?repeat name?>...</repeat>", and copies "<?noparse?>...</noparse>" content
 * unchanged. Each public substitute method resets the shared position fields and the root map,
 * then parseString scans for "<?" and hands each tag to a handler. Every handler reads
 * startPosition and currentPosition and must leave currentPosition just past the text it consumed.
 * The if and repeat handlers recurse into parseString with currentPosition reset to 0, and set it
 * past their block only afterwards.
 */
package net.fenletix.utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public final class Parser {

	/**
	 * Used only as the tag for log entries.
	 */
	private String className = this.getClass().getName();

	/**
	 * Opening markers are compared case-insensitively against the start of each tag's text; each
	 * length is cached for those prefix checks and for offset arithmetic.
	 */
	private static final String ifElement = "<?if ";
	private static final int ifElementLength = ifElement.length();
	private static final String ifElementClose = "</if>";
	private static final int ifElementCloseLength = ifElementClose.length();

	/**
	 * The then/else markers lack the leading "<", which findTagEndInIf prepends, and their closers
	 * lack the trailing ">", so after a match the scan lands on that ">".
	 */
	private static final String thenElement = "then>";
	private static final int thenElementLength = thenElement.length();
	private static final String thenElementClose = "</then";
	private static final int thenElementLengthClose = thenElementClose
			.length();

	private static final String elseElement = "else>";
	private static final int elseElementLength = elseElement.length();
	private static final String elseElementClose = "</else";
	private static final int elseElementLengthClose = elseElementClose.length();

	private static final String noParse = "<?noparse?>";
	private static final int noParseLength = noParse.length();
	private static final String noParseClose = "</noparse>";
	private static final int noParseCloseLength = noParseClose.length();

	private static final String repeatElement = "<?repeat ";
	private static final int repeatElementLength = repeatElement.length();
	private static final String repeatElementClose = "</repeat>";
	private static final int repeatElementCloseLength = repeatElementClose
			.length();

	/**
	 * Index in the string being parsed where the next search for "<?" starts; each handler leaves
	 * it just past the text it consumed.
	 */
	private int currentPosition;

	/**
	 * Index of the "<?" of the tag being handled; -1 after the last tag, which tells parseString
	 * to copy the rest from currentPosition.
	 */
	private int startPosition;

	/**
	 * True while a repeat is being expanded; only then do lookups that miss fall back to
	 * rootVariables.
	 */
	private boolean inRepeat = false;

	/**
	 * Map given to substitute, kept so tags inside a repeat row can still read top-level values.
	 */
	private Map rootVariables;

	/**
	 * Scans source from currentPosition, copying plain text and appending each tag's expansion,
	 * and returns the whole result; callers must set currentPosition before calling.
	 */
	private String parseString(String source, Map variables)
			throws GenericException {
		StringBuilder bufferQuery = new StringBuilder();
		try {
			while (true) {

				startPosition = source.indexOf("<?", currentPosition);
				if (startPosition == -1) {
					break;
				}

				// Copies the literal text between the end of the previous tag and this "<?".
				bufferQuery.append(source.substring(currentPosition,
						startPosition));

				// currentPosition now marks the "?>" so handlers can slice the tag; if there is
				// none, the error text is appended and the loop ends with currentPosition at -1.
				currentPosition = source.indexOf("?>", startPosition);
				if (currentPosition == -1) {
					bufferQuery
							.append("\n\n***parse error: missing ?>***\n\n");
					break;
				}

				// key keeps both delimiters, e.g. "<?if a=1?>", and serves only the prefix test:
				// "<?noparse?>" must match in full, while if and repeat need their trailing space.
				String key = source.substring(startPosition,
						currentPosition + 2);
				int length = key.length();

				if (length >= ifElementLength
						&& key.substring(0, ifElementLength).equalsIgnoreCase(
								ifElement)) {
					bufferQuery.append(substituteIf(source, variables));
				} else if (length >= repeatElementLength
						&& key.substring(0, repeatElementLength)
								.equalsIgnoreCase(repeatElement)) {
					bufferQuery.append(substituteRepeat(source, variables));
				} else if (length >= noParseLength
						&& key.substring(0, noParseLength).equalsIgnoreCase(
								noParse)) {
					bufferQuery.append(noParsing(source));
				} else {
					bufferQuery.append(substituteElement(source, variables));
				}
			}

			// After a missing "?>" currentPosition is -1, so the tail is copied from the unmatched
			// "<?" instead.
			if (startPosition == -1) {
				bufferQuery.append(source.substring(currentPosition));
			} else {
				bufferQuery.append(source.substring(startPosition));
			}

		} catch (GenericException e) {
			bufferQuery.append("\n\n***parse error***\n" + e.getMessage()
					+ "\n\n");
			throw e;

		} catch (Throwable e) {
			bufferQuery.append("\n\n***parse error***\n" + e.getMessage()
					+ "\n\n");
			MyLog.e(className, "substituteRepeat",
					"error in parseString: " + e.getMessage(), e);
			// Other failures are logged and rethrown as GenericException, so callers see one
			// exception type.
			throw new GenericException("error in parseString: " + e.toString());
		}
		return bufferQuery.toString();
	}

	/**
	 * Replaces a plain tag with its value's toString; a missing key or null value gives "", e.g.
	 * "a<?x?>b" with x=1 gives "a1b".
	 */
	private String substituteElement(String source, Map variables)
			throws GenericException {
		String value = null;
		try {

			// startPosition+2 skips "<?" and currentPosition points at "?>", so the name is taken
			// untrimmed: "<? x ?>" looks up " x ".
			String key = source.substring(startPosition + 2, currentPosition);
			if (variables.containsKey(key)) {
				Object obj = variables.get(key);
				if (obj != null) {
					value = obj.toString();
				}
			} else {
				// Inside a repeat, variables is the current row, so a miss falls back to the
				// top-level map.
				if (inRepeat && this.rootVariables.containsKey(key)) {
					Object rootObj = this.rootVariables.get(key);
					if (rootObj != null) {
						value = rootObj.toString();
					}
				}
			}

			if (value == null) {
				value = "";
			}

			// Steps past "?>" so parseString resumes after the tag.
			currentPosition += 2;

		} catch (ClassCastException e) {
			value = source.substring(0, startPosition)
					+ source.substring(currentPosition + 2);
			currentPosition = startPosition;

		} catch (Throwable e) {
			MyLog.e(className, "substituteRepeat",
					"error in substitute element: " + e.getMessage(), e);
			throw new GenericException("error in substitute element: "
					+ e.toString());
		}
		return value;
	}

	/**
	 * Compares the variable's string value with the literal case-insensitively and parses the
	 * chosen body recursively; if the variable has no value, the whole block expands to "".
	 */
	private String substituteIf(String source, Map variables)
			throws GenericException {
		String value = "";
		StringBuilder nestedLevel = new StringBuilder("0");
		try {
			// end - 1 is the index just past this block's "</if>"; nested "<?if " openings are
			// counted so an inner "</if>" is not taken for this one.
			int end = findTagEnd(source, ifElementClose, ifElementCloseLength,
					startPosition, nestedLevel);

			// temp is the index of the "?" in "?>" and temp1 the index after the first "=", so
			// "<?if lang = en?>" gives variable "lang" and valueVariable "en".
			int temp = findAssign(source, startPosition + ifElementLength);
			int temp1 = findAssignElements(source, startPosition
					+ ifElementLength);
			String variable = source.substring(
					startPosition + ifElementLength, temp1 - 1).trim();
			String valueVariable = source.substring(temp1, temp).trim();

			int index = valueVariable.indexOf("<#");
			if (index != -1 && valueVariable.indexOf("#>") > index) {
				// The whole literal is treated as the reference, with two characters cut from each
				// end, so "<#k#>" reads key "k"; a miss leaves null, which selects the else body.
				String key = valueVariable.substring(2,
						valueVariable.length() - 2);
				valueVariable = (String) variables.get(key);
				if (valueVariable == null) {
					if (inRepeat) {
						valueVariable = (String) (this.rootVariables.get(key));
					}
				}
			}

			// The literal "" (two quote characters) stands for the empty string, so it matches an
			// empty or NullObject value.
			if ("\"\"".equals(valueVariable)) {
				valueVariable = "";
			}

			currentPosition = temp + 2;

			StringBuilder ifTrue = new StringBuilder("");
			StringBuilder ifFalse = new StringBuilder("");

			// end - ifElementCloseLength - 1 is the index of "</if>", so textInIf is everything
			// between "?>" and the closer.
			String textInIf = source.substring(currentPosition, end
					- ifElementCloseLength - 1);

			findTextInIf(textInIf, ifTrue, ifFalse);

			Object obj = variables.get(variable);
			String valueInHash = null;
			// A NullObject value compares as "".
			if (obj instanceof NullObject) {
				valueInHash = "";
			} else if (obj != null) {
				valueInHash = variables.get(variable).toString();
			}

			if (valueInHash == null) {
				if (inRepeat) {
					valueInHash = (String) (this.rootVariables.get(variable));
				}
			}

			// With no value at all, neither branch is output.
			if (valueInHash != null) {
				String result = "";
				if (valueVariable != null
						&& valueVariable.equalsIgnoreCase(valueInHash)) {
					result = ifTrue.toString();
				} else {
					result = ifFalse.toString();
				}

				// The recursive parse reuses the position fields, so they are reset here and
				// currentPosition is moved past "</if>" only afterwards.
				currentPosition = 0;
				value = parseString(result, variables);
			}
			currentPosition = end - 1;

		} catch (GenericException e) {
			throw e;

		} catch (Throwable e) {
			MyLog.e(className, "substituteRepeat",
					"error in if: " + e.getMessage(), e);
			throw new GenericException("error in if: " + e.toString());
		}
		return value;
	}

	/**
	 * Searches from startPosition+1 and returns one more than the index just past the matching
	 * endTag. An opening whose text after "<?" trims to the element name, e.g. "<?if " for
	 * "</if>", raises the depth so its own closer is skipped. With no closer left, indexOf gives
	 * -1 and substring throws, which callers wrap in GenericException.
	 */
	private int findTagEnd(String source, String endTag, int endTagLength,
			int startPosition, StringBuilder nestedLevel) {
		int finalPosition = startPosition;

		// For "</if>" this yields "if": the leading "</" and trailing ">" are dropped.
		String element = endTag.substring(2, endTagLength - 1);
		finalPosition++;
		boolean isEnd = false;
		int level = 0;
		while (!isEnd) {
			finalPosition = source.indexOf("<", finalPosition);
			String key = source.substring(finalPosition, finalPosition
					+ endTagLength);
			if (endTag.equalsIgnoreCase(key)) {
				finalPosition += endTagLength;
				if (level == 0) {
					isEnd = true;
				} else {
					level--;
				}
			} else {
				String value = key.substring(2).trim();
				if (value.equalsIgnoreCase(element)) {
					level++;
					nestedLevel.setLength(0);
					nestedLevel.append(String.valueOf(level));
				}
				finalPosition++;
			}
		}
		return finalPosition + 1;
	}

	/**
	 * Returns the index of the "?" of the first "?>" at or after starting; a "?" not followed by
	 * ">" is passed over with its next character.
	 */
	private int findAssign(String source, int starting) {
		int index = starting;
		boolean isLabel = false;
		while (!isLabel) {
			char current = source.charAt(index);
			if (current == '?') {
				index++;
				current = source.charAt(index);
				if (current == '>') {
					isLabel = true;
				}
			}
			index++;
		}
		return index - 2;
	}

	/**
	 * Returns the index just after the first "=" at or after starting; charAt throws if there is
	 * none.
	 */
	private int findAssignElements(String source, int starting) {
		int index = starting;
		boolean isLabel = false;
		while (!isLabel) {
			char current = source.charAt(index);
			if (current == '=') {
				isLabel = true;
			}
			index++;
		}
		return index;
	}

	/**
	 * Fills bodyThen from the first <then> block and bodyElse from the first <else> block after
	 * it; if a block is missing, the search runs out of "<" and throws.
	 */
	private void findTextInIf(String bodyIf, StringBuilder bodyThen,
			StringBuilder bodyElse) throws GenericException {
		int index = findTagEndInIf(bodyIf, bodyThen, thenElement,
				thenElementLength, thenElementClose, thenElementLengthClose, 0);
		findTagEndInIf(bodyIf, bodyElse, elseElement, elseElementLength,
				elseElementClose, elseElementLengthClose, index);
	}

	/**
	 * Scans with depth counting for "<"+startTagFirst and its matching endTag, appends the text
	 * between them and returns the index of the closer's ">". For example,
	 * "<then>A</then><else>B</else>" gives "A" and 13, and a search from 13 then gives "B".
	 */
	private int findTagEndInIf(String source, StringBuilder text,
			String startTagFirst, int startTagLength, String endTag,
			int endTagLength, int starting) {
		boolean isFinal = false;
		String startTag = "<" + startTagFirst;
		int length = startTagLength + 1;
		int finalPosition = starting;
		int level = 0;
		while (!isFinal) {
			finalPosition = source.indexOf("<", finalPosition);
			String key = source.substring(finalPosition, finalPosition
					+ endTagLength);
			if (endTag.equalsIgnoreCase(key)) {
				// length equals the closer's length here (6 for "</then"), so this lands on its
				// ">".
				finalPosition += length;
				level--;
				if (level == 0) {
					isFinal = true;
				}
			} else {
				if (key.equalsIgnoreCase(startTag)) {
					level++;
				}
				finalPosition++;
			}
		}

		// The body starts after the first opening tag at or after starting and ends just before
		// the matched closer.
		int begin = source.indexOf(startTag, starting);
		String body = source.substring(begin + length, finalPosition
				- endTagLength);
		text.append(body);
		return finalPosition;
	}

	/**
	 * For each Map in the ArrayList stored under the name, parses the body with that Map as
	 * variables and joins the outputs. It then parses the joined text once more with the enclosing
	 * variables. A missing or non-ArrayList value drops the block, and an element that is not a
	 * Map throws and is wrapped.
	 */
	@SuppressWarnings("unchecked")
	private String substituteRepeat(String bodyRepeat, Map variables)
			throws GenericException {
		String value = "";
		StringBuilder nestedLevel = new StringBuilder("0");
		currentPosition = startPosition;
		boolean wasInRepeat = this.inRepeat;
		try {
			int end = findTagEnd(bodyRepeat, repeatElementClose,
					repeatElementCloseLength, currentPosition, nestedLevel);

			int temp = findAssign(bodyRepeat, startPosition + repeatElementLength);
			// The name is taken untrimmed between "<?repeat " and "?>".
			String variable = bodyRepeat.substring(startPosition
					+ repeatElementLength, temp);

			// A space is appended and each row's output loses its last character, so the padding
			// never reaches the result: body "<?n?>," with rows n=a and n=b yields "a,b,".
			String remainder = bodyRepeat.substring(temp + 2, end
					- repeatElementCloseLength - 1)
					+ " ";
			StringBuilder sb = new StringBuilder();
			Object obj = variables.get(variable);
			if (obj != null && obj instanceof ArrayList) {
				// Set before the rows are parsed so their lookups can fall back to rootVariables;
				// it stays set for the second pass as well.
				this.inRepeat = true;
				for (Map map : (ArrayList<Map>) obj) {
					currentPosition = 0;
					String newText = parseString(remainder, map);
					sb.append(newText.substring(0, newText.length() - 1));
				}
				currentPosition = 0;
				// The joined output is parsed again with the enclosing variables, so tag text
				// produced by row values is expanded too.
				value = parseString(sb.toString(), variables);
			}
			// end - 1 is the index just past "</repeat>".
			currentPosition = end - 1;

		} catch (GenericException e) {
			throw e;
		} catch (Throwable e) {
			MyLog.e(className, "substituteRepeat",
					"error in repeat: " + e.getMessage(), e);
			throw new GenericException("error in repeat: " + e.toString());
		} finally {
			// Restored even on failure so the root fallback does not reach later tags outside a repeat.
			this.inRepeat = wasInRepeat;
		}
		return value;
	}

	/**
	 * Copies the text between the markers unchanged: for "<?noparse?>ab</noparse>z", findTagEnd
	 * returns 24, the result is "ab" and currentPosition becomes 23, the "z".
	 */
	private String noParsing(String source) throws GenericException {
		int index = startPosition;
		String result = "";
		StringBuilder nestedLevel = new StringBuilder("0");
		try {
			int finalTag = findTagEnd(source, noParseClose, noParseCloseLength,
					index, nestedLevel);
			result = source.substring(index + noParseLength, finalTag
					- noParseCloseLength - 1);
			currentPosition = finalTag - 1;
		} catch (Throwable e) {
			MyLog.e(className, "substituteRepeat",
					"error in no parsing: " + e.getMessage(), e);
			throw new GenericException("error in no parsing: " + e.toString());
		}
		return result;
	}

	/**
	 * Must run before each top-level parse, because the handlers rely on both positions starting
	 * at 0 and on the root map for the repeat fallback.
	 */
	@SuppressWarnings("unchecked")
	private void initializeVariables(Map variables) {
		currentPosition = 0;
		startPosition = 0;
		this.rootVariables = variables;
	}

	/**
	 * Returns the expanded text, or the parse-error marker if expansion fails; no exception is
	 * propagated, and only failures other than GenericException are logged here.
	 */
	@SuppressWarnings("unchecked")
	public String substitute(String source, Map variables) {
		String result = "\n\n***parse error***\n\n";
		try {
			initializeVariables(variables);
			result = parseString(source, variables);

		} catch (GenericException e) {

		} catch (Throwable e) {
			MyLog.e(className, "substitute", "error on parsing string - "
					+ e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Writes the expansion, or the error marker, to pw and flushes it.
	 */
	@SuppressWarnings("unchecked")
	public void substitute(String source, Map variables, PrintWriter pw) {
		String result = "\n\n***parse error***\n\n";
		try {
			initializeVariables(variables);
			result = parseString(source, variables);

		} catch (GenericException e) {

		} catch (Throwable e) {
			// If logging itself fails, the raw source is written instead and the logging failure
			// propagates, so the marker is never printed.
			try {
				MyLog.e(className, "substitute", "error on parsing string - "
						+ e.getMessage(), e);
			} catch (Throwable e1) {
				// logging failed: write the unparsed source
				pw.print(source);
				pw.flush();
				throw e1;
			}
		}

		pw.print(result);
		pw.flush();
	}

}
