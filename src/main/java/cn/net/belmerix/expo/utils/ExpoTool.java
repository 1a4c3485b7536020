/*
 * Reads stored data for one expo, fixed by the expoid given to the constructor, from the database
 * returned by MyDatabase.getInstance. getMapBeans collects the expo's floor maps in sequence
 * order. The other getters each query the expo row and return one column: names, about text and
 * share text pass through TranslateTool.translate, while the web URL and logo image id come back
 * unchanged. A missing expo row gives the empty string, whereas an expo with no maps gives null
 * rather than an empty list.
 */
package cn.net.belmerix.expo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.net.belmerix.expo.db.MapBean;
import cn.net.belmerix.expo.db.MyDatabase;
import cn.net.belmerix.expo.db.TranslateTool;

import java.util.ArrayList;
import java.util.List;

public class ExpoTool {
	public Context context;
	public int expoid;
    String TAG ="ExpoTool";
	public ExpoTool(Context context,int expoid){
		this.context = context;
		this.expoid =expoid;
	}
	/**
	 * Callers must check for null, because an expo with no map rows returns null, not an empty
	 * list.
	 */
	public List<MapBean> getMapBeans(){
		List<MapBean> mapBeans = new ArrayList<MapBean>();
		SQLiteDatabase db = MyDatabase.getInstance(context);
		String sql = "select * from map where expoid="+expoid+" order by sequence";
		Cursor cursor = db.rawQuery(sql,null);
		if(cursor.getCount()==0){
			cursor.close();
			mapBeans = null;
		}else{
            // Walks every row from first to last, building one MapBean per row from the id,
            // building name, image id, mobile width and height, and floor columns.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                MapBean bean = new MapBean();
                bean.setMapid(cursor.getInt(cursor.getColumnIndexOrThrow("mapid")));
                bean.setBuildingName(cursor.getString(cursor.getColumnIndexOrThrow("buildingname")));
                bean.setMap_imageid(cursor.getInt(cursor.getColumnIndexOrThrow("map_imageid")));
                bean.setMobile_width(cursor.getInt(cursor.getColumnIndexOrThrow("width_mobile")));
                bean.setMobile_height(cursor.getInt(cursor.getColumnIndexOrThrow("height_mobile")));
                bean.setFloor(cursor.getString(cursor.getColumnIndexOrThrow("floor")));
                bean.setFloorName(cursor.getString(cursor.getColumnIndexOrThrow("floorname")));
                mapBeans.add(bean);
                Log.i(TAG, bean.getFloorName());
                cursor.moveToNext();
            }

			cursor.close();

		}
		return mapBeans;
	}
    public String getExpoWebURL(){
        // This lookup passes the id as a bound argument, and it returns "" when the expo has no
        // row.
        String sql = "SELECT * FROM expo where expoid=?";
        SQLiteDatabase db = MyDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(sql,new String[]{""+expoid});
        String expourl ="";
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            expourl = cursor.getString(cursor.getColumnIndexOrThrow("websiteurl"));
            Log.i(TAG, "expourl:" + expourl);
            cursor.close();
        }
        return expourl;
    }
    /**
     * Both columns are read and the cursor is closed before translating. Every "%CODE" in the
     * translated text is replaced by the code, so "Enter %CODE" with code "A1" becomes "Enter A1";
     * a null code leaves the placeholder in place.
     */
    public String getShareContent(){
        String shareContent = "";
        String sql = "select * from expo where expoid="+expoid;
        SQLiteDatabase db = MyDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            String mobile_sharing = cursor.getString(cursor.getColumnIndexOrThrow("mobile_sharing"));
            String mobile_sharing_code = cursor.getString(cursor.getColumnIndexOrThrow("mobile_sharing_code"));
            cursor.close();
            TranslateTool translateTool = new TranslateTool(context);
            shareContent = translateTool.translate(mobile_sharing);
            if(mobile_sharing_code != null){
                shareContent = shareContent.replace("%CODE",mobile_sharing_code);
            }
        }else{
            cursor.close();
        }
        return shareContent;
    }
    public String getExpoName(){
        String sql = "select * from expo where expoid="+expoid;
        SQLiteDatabase db = MyDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(sql,null);
        String expoName ="";
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            String expoNameTemp = cursor.getString(cursor.getColumnIndexOrThrow("exponame"));
            Log.i(TAG,"expoNameTemp:"+ expoNameTemp);
            cursor.close();
            TranslateTool translateTool = new TranslateTool(context);
            expoName = translateTool.translate(expoNameTemp);
        }else{
            cursor.close();
        }
        return expoName;
    }
    /**
     * Returns the logo_imageid column as text, without translation.
     */
    public String getExpoLogoImageid(){
        String sql = "select * from expo where expoid="+expoid;
        SQLiteDatabase db = MyDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(sql,null);
        String logoImageid ="";
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            logoImageid = cursor.getString(cursor.getColumnIndexOrThrow("logo_imageid"));
            cursor.close();

        }else{
            cursor.close();
        }
        return logoImageid;
    }
    public String getExpoAbout(){
        String sql = "select * from expo where expoid="+expoid;
        SQLiteDatabase db = MyDatabase.getInstance(context);
        Cursor cursor = db.rawQuery(sql,null);
        String about ="";
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            // The about_int value is passed to translate, and that result is what the method
            // returns.
            String about_int = cursor.getString(cursor.getColumnIndexOrThrow("about_int"));
            cursor.close();
            TranslateTool translateTool = new TranslateTool(context);
            about = translateTool.translate(about_int);

        }else{
            cursor.close();
        }
        return about;
    }
}
