/*
 * Replaces text in strings, either everywhere or only inside marker-delimited regions. Null
 * arguments are turned into blanks first through Miscellaneous.null2Blank.
 */
package net.fenletix.text;

import net.fenletix.utils.Miscellaneous;

public final class ReplaceText {

	// Without oldString, the text between beginsWith and endsBefore is replaced by newString;
	// otherwise oldString is replaced only inside the parts starting at beginsWith and ending before endsBefore.
	public static String replace(String str, String oldString, String newString, String beginsWith,
	                             String endsBefore) {

		str = Miscellaneous.null2Blank(str);
		oldString = Miscellaneous.null2Blank(oldString);
		newString = Miscellaneous.null2Blank(newString);
		beginsWith = Miscellaneous.null2Blank(beginsWith);
		endsBefore = Miscellaneous.null2Blank(endsBefore);

		int indexOf;
		int lastIndex;
		int endIndex;
		int loops;
		int subIndex = 0;
		int lenOldStr = oldString.length();
		int lenNewStr = newString.length();
		int lenBeginsWith = beginsWith.length();
		int lenEndsBefore = endsBefore.length();

		String subStr;
		String endStr;

		// Region mode: each region from beginsWith up to endsBefore loses its content, and
		// beginsWith and endsBefore are kept. Example: "<b>old</b>" with beginsWith "<b>",
		// endsBefore "</b>" and newString "new" becomes "<b>new</b>".
		if (oldString == null || oldString.equalsIgnoreCase("")) {

			loops = 0;

			do {

				indexOf = str.indexOf(beginsWith, loops);

				if (indexOf != -1) {
					// The end marker is searched from the region start; when it is found right
					// there (endIndex equals indexOf), for instance with an empty endsBefore, the
					// loop stops and nothing more changes.
					endIndex = str.indexOf(endsBefore, indexOf);
				} else {
					break;
				}

				if (endIndex != -1 && endIndex != indexOf) {

					lastIndex = indexOf + lenBeginsWith;

					str = str.substring(0, lastIndex) + newString + str.substring(endIndex);

					// Resumes past the inserted text and the end marker so the new text is never
					// scanned again.
					loops = lastIndex + lenNewStr + lenEndsBefore;

				} else {
					break;
				}

			} while (true);

		} else {

			loops = 0;

			do {

				indexOf = str.indexOf(beginsWith, loops);

				if (indexOf != -1) {
					endIndex = str.indexOf(endsBefore, indexOf);
				} else {
					break;
				}

				loops = endIndex;

				if (endIndex != -1 && endIndex != indexOf) {

					// subStr includes beginsWith itself, so occurrences of oldString inside the
					// start marker are replaced too.
					subStr = str.substring(indexOf, endIndex);
					endStr = str.substring(endIndex);

					do {

						subIndex = subStr.indexOf(oldString, subIndex);

						if (subIndex != -1) {
							subStr = subStr.substring(0, subIndex) + newString +
							         subStr.substring(subIndex + lenOldStr);
							// Skips past the inserted text so a newString containing oldString
							// does not loop forever.
							subIndex += lenNewStr;
						} else {
							break;
						}

					} while (true);

					str = str.substring(0, indexOf) + subStr + endStr;
					// Next search starts at the end marker of this region. Example: "x=1 [a=1]"
					// with "[" and "]", old "1", new "2" gives "x=1 [a=2]"; the first "1" lies
					// outside every region.
					loops = indexOf + subStr.length();

				} else {
					break;
				}

			} while (true);

		}

		return str;

	}

	/**
	 * Replaces each non-overlapping occurrence from left to right: replace("aaa", "aa", "b") gives
	 * "ba". An empty oldString leaves str unchanged because of the len > 0 guard.
	 */
	public static String replace(String str, String oldString, String newString) {

		str = Miscellaneous.null2Blank(str);
		oldString = Miscellaneous.null2Blank(oldString);
		newString = Miscellaneous.null2Blank(newString);

		StringBuilder buffer = new StringBuilder("");

		int pos = str.indexOf(oldString);
		int len = oldString.length();
		int startPos = 0;

		while (pos != -1 && len > 0) {

			buffer.append(str.substring(startPos, pos));
			buffer.append(newString);

			startPos = pos + len;
			pos = str.indexOf(oldString, startPos);

		}

		buffer.append(str.substring(startPos));

		return buffer.toString();

	}

}
