package com.norrinex;

public class StringFunctions {

	/**
	 * Replaces every occurrence of a string in the buffer.
	 *
	 * @return the same buffer, changed in place
	 */
	public static StringBuffer replaceAll(StringBuffer sb, String find, String replacement) {
		if (find == null || find.length() == 0) {
			return sb;
		}
		int i = sb.indexOf(find);
		while (i >= 0) {
			sb.replace(i, i + find.length(), replacement);
			// Searching resumes after the inserted text, so a replacement that contains the search
			// string is not replaced again.
			i = sb.indexOf(find, i + replacement.length());
		}
		return sb;
	}
}
