/*
 * Matches text using the Unicode Hangul syllable layout, where a syllable's code point is 0xAC00 +
 * (initial * 21 + medial) * 28 + final. A syllable can be matched by one lacking its final
 * consonant, or by the lone initial consonant from jamoTable.
 */
package app.display;

public class HangulUtils {
	/**
	 * Indexed by initial consonant number, with 19 entries for indexes 0 to 18.
	 */
	private static final char[] jamoTable = {
		0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
		0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 
		0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 
		0x314b, 0x314c, 0x314d, 0x314e,
	};
	
	/**
	 * Example: 0xAC01 is offset 1, giving initial 0, medial 0 and final 1.
	 */
	private static int getFinalIndex(char ch) {
		return (ch - 44032) % 28;
	}

	private static int getMedialIndex(char ch) {
		return ((ch - 44032) % 588) / 28;
	}
	
	public static int getInitialIndex(char ch) {
		return (ch - 44032) / 588;
	}
	
	public static char getInitialJamo(char ch) {
		if (isHangulSyllable(ch)) {
			int index = getInitialIndex(ch);
			return index >= 0 && index < jamoTable.length ? jamoTable[index] : ch;
		} else {
			return ch;
		}
	}
	
	public static boolean isHangulSyllable(char ch) {
		return 0xac00 <= ch && ch <= 0xd7a3;
	}
	
	public static boolean matchesChar(char ch, char q) {
		if (isHangulSyllable(ch)) {
			if (getInitialIndex(ch) != getInitialIndex(q))
				return false;
			if (getMedialIndex(ch) != getMedialIndex(q))
				return false;
			
			int ind = getFinalIndex(ch);
			// A first character with no final consonant (index 0) matches q whatever q's final is.
			return ind <= 0 || ind == getFinalIndex(q);
		} else {
			int ind = indexOfJamo(ch);
			if (ind >= 0) {
				return getInitialIndex(q) == ind;
			} else {
				return Character.toLowerCase(ch) == Character.toLowerCase(q);
			}
		}
	}
	
	/**
	 * Every character of name must match query at the same position, so name acts as the prefix.
	 * An empty name matches.
	 */
	public static boolean startsWithJamo(String name, String query) {
		if (name.length() > query.length()) {
			return false;
		} else {
			for (int i=0, l=name.length(); i < l; i++) {
				if (!matchesChar(name.charAt(i), query.charAt(i)))
					return false;
			}
		}
		return true;
	}

	private static int indexOfJamo(char ch) {
		if (ch < jamoTable[0] || ch > jamoTable[jamoTable.length - 1]) {
			return -1;
		} else {
			for (int i=0; i < jamoTable.length; i++) {
				if (jamoTable[i] == ch)
					return i;
			}
			return -1;
		}
	}

	public static char getJamoAt(int index) {
		return jamoTable[index];
	}
}
