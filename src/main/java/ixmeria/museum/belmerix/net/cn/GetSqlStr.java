/*
 * Reads trimmed text from the cursor's current row, falling back from one column to another when
 * the first is blank.
 */
package ixmeria.museum.belmerix.net.cn;

import android.database.Cursor;

public class GetSqlStr {
    /**
     * get information(database),:
     */
    public static String getSqlNameEn(Cursor cursor, String str) {
        // The cursor must already be on a row, and the column must exist and hold non-null text,
        // since the value is trimmed directly.
        String s = cursor.getString(cursor.getColumnIndex(str)).trim();
        if (s.equals("")) {
            s = "";
        }
        return s;
    }

    public static String getSqlName(Cursor cursor) {
        // A whitespace-only "chinese" value is empty after trim, so the "english" column is used
        // instead. If both are blank, the result is an empty string.
        String s = cursor.getString(cursor.getColumnIndex("chinese")).trim();
        if (s.equals("")) {
            s = cursor.getString(cursor.getColumnIndex("english")).trim();
            if (s.equals("")) {
                s = "";
            }
        }
        return s;
    }

    /**
     * Same fallback as above, with caller-chosen column names.
     */
    public static String getSqlName(Cursor cursor, String chinese, String english) {
        String s = cursor.getString(cursor.getColumnIndex(chinese)).trim();
        if (s.equals("")) {
            s = cursor.getString(cursor.getColumnIndex(english)).trim();
            if (s.equals("")) {
                s = "";
            }
        }
        return s;
    }
}
