package ixmeria.museum.belmerix.net.cn;

/**
 * Evens out a description before a TextView wraps it.
 */
public class TxtAdjust {

	/**
	 * Full-width letters, digits and signs (U+FF01 to U+FF5E) become their half-width ASCII
	 * forms, and the ideographic space U+3000 a plain space.
	 *
	 * @param input text, may be null
	 * @return the converted text, "" for null
	 */
	public static String ToDBC(String input) {
		if (input == null) {
			return "";
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}

	/**
	 * The Chinese square brackets, which ToDBC leaves alone, become ASCII ones; carriage
	 * returns are dropped, so a Windows line end wraps as one line break.
	 *
	 * @param str text, may be null
	 * @return the filtered text, "" for null
	 */
	public static String stringFilter(String str) {
		if (str == null) {
			return "";
		}
		return str.replace('【', '[').replace('】', ']').replace("\r", "").trim();
	}
}
