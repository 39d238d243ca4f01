/*
 * Reduces strings to upper-case letters only and scores how alike two strings are by counting
 * characters that agree position by position, either directly or after a commons-codec
 * StringEncoder encodes both.
 */
package app.phonetic;

import java.util.Locale;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

public final class StringComparator {
	// Keeps only letters and upper-cases the result
	public static String normalizeLetters(String str) {
		// Null and empty input come back unchanged.
		if(str != null && str.length() != 0) {
			char[] out = new char[str.length()];
			int len = 0;

			for(int i = 0; i < out.length; i++) {
				if(Character.isLetter(str.charAt(i))) {
					out[len++] = str.charAt(i);
				}
			}

			// When no character was dropped, the original string is upper-cased directly, skipping
			// the copy.
			if(len == out.length)
				return str.toUpperCase(Locale.ENGLISH);

			return new String(out, 0, len).toUpperCase(Locale.ENGLISH);
		}

		return str;
	}

	public static int compareEncoded(StringEncoder encoder, String s1, String s2) throws EncoderException {
		return countMatchingChars(encoder.encode(s1), encoder.encode(s2));
	}

	public static int countMatchingChars(String s1, String s2) {
		if(s1 == null || s2 == null)
			return 0;

		int same = 0;
		// Only the shorter length is compared, so extra trailing characters never count; for
		// example, ABCD against ABXDE gives 3.
		for(int i = 0, len = Math.min(s1.length(), s2.length()); i < len; i++) {
			if(s1.charAt(i) == s2.charAt(i))
				same++;
		}

		return same;
	}
}
