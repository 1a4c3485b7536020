/*
 * Writes a collect value into the place table for one placeid, then shows a toast built from the
 * given string resource.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.util.ArrayList;

public class SetCollect {
    public static void setCollect(String cancel, Context cxt, ContentValues values, SQLiteDatabase db,
                                  ArrayList<String> arrId, ArrayList<String> arrCollect, int position, int strId) {
        ContentValues values2 = new ContentValues();
        values2.put("collect", cancel);
        // Only the collect column changes. Every row whose placeid equals the id is updated.
        db.update("place", values2, "placeid=?", new String[]{arrId.get(position)});
        // The in-memory list is updated at the same position, so a list built from arrId and
        // arrCollect matches the database without a reload. position must be valid in both lists.
        arrCollect.set(position, cancel);
        Toast.makeText(cxt, cxt.getResources().getString(strId), Toast.LENGTH_SHORT).show();
    }

    public static void setCollect(String cancel, Context cxt, ContentValues values, SQLiteDatabase db, String id, int strId) {
        ContentValues values2 = new ContentValues();
        values2.put("collect", cancel);
        db.update("place", values2, "placeid=?", new String[]{id});
        Toast.makeText(cxt, cxt.getResources().getString(strId), Toast.LENGTH_SHORT).show();
    }
}
