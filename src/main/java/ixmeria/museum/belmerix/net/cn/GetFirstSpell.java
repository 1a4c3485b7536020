package ixmeria.museum.belmerix.net.cn;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * First letters of the pinyin of Chinese text, for sorting place names A-Z.
 */
public class GetFirstSpell {

	/**
	 * Each Chinese character gives the upper-case first letter of its first reading (a character
	 * with several readings takes the first one pinyin4j lists). Any other character is kept,
	 * upper-cased.
	 *
	 * @param chines text
	 * @return one letter per character
	 */
	public static String converterToFirstSpell(String chines) {
		StringBuilder pinyinName = new StringBuilder();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] nameChar = chines.toCharArray();
		for (int i = 0; i < nameChar.length; i++) {
			String[] spells = null;
			if (nameChar[i] > 128) {
				try {
					spells = PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			// null for characters that are not Chinese, such as letters, digits and signs.
			if (spells != null && spells.length > 0 && spells[0].length() > 0) {
				pinyinName.append(spells[0].charAt(0));
			} else {
				pinyinName.append(Character.toUpperCase(nameChar[i]));
			}
		}
		return pinyinName.toString();
	}
}
