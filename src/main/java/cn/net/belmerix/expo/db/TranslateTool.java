package cn.net.belmerix.expo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.net.belmerix.expo.utils.DeviceInfo;

/**
 * Looks a text up in the translation table (original -> chinese/english) and gives it in the
 * language of DeviceInfo.language. A text with no translation row, or an empty one, is given back
 * as it is.
 */
public class TranslateTool {
	Context context;

	public TranslateTool(Context context) {
		this.context = context;
	}

	public String translate(String original) {
		if (original == null) {
			return "";
		}
		String column = DeviceInfo.language.equals("chinese") ? "chinese" : "english";
		SQLiteDatabase db = MyDatabase.getInstance(context);
		Cursor cursor = db.rawQuery("select " + column + " from translation where original=?",
				new String[] { original });
		String result = original;
		if (cursor.moveToFirst() && cursor.getString(0) != null
				&& cursor.getString(0).length() > 0) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
}
