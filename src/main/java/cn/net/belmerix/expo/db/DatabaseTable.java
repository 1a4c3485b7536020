/*
 * Keeps a column-name list for each table kept in step with the server, plus a static map from
 * table name to that list. tables holds the same 18 names that initHashMap registers, so after
 * that call every entry of tables has an entry in hashmap. Each array is a subset of the columns
 * DBOpenHelper creates, in its own order; for example, image leaves out width, and translation
 * leaves out hungarian.
 */
package cn.net.belmerix.expo.db;

import java.util.HashMap;

public class DatabaseTable {
	/**
	 * Leaves out feedback, upload_question and beacon_postion, three tables that DBOpenHelper also
	 * creates and drops.
	 */
	public final static String[] tables = {"ar","category","server","hotline","file","image","map","message","panorama","place","placecategory","placetype","question","tour", "tourstop","translation","mapslice", "beacon"};

	public final static String[] category = { "categoryid", "category"};

	public final static String[] translation = {"id", "original", "english", "chinese"};

	public final static String[] file = {"fileid", "placeid", "title", "file_type", "parameter"};
	public final static String[] hotline = {"hotlineid","name", "phone1", "phone2", "email", "address", "website", "lat", "lon", "info"};
	public final static String[] image = {"imageid", "size", "size_thumbnail","image_type"};
	public final static String[] map = {"mapid", "buildingname", "width", "expoid","map_imageid","width_mobile", "angle", "bgcolor","distance", "height", "floor","floorname", "sequence","height_mobile"};
	/**
	 * Leaves out read, created, expoid, imageid, domainid, sequence and updatetime from the
	 * message table's columns.
	 */
	public final static String[] message = {"messageid", "messagetype", "sender","title", "message", "announce"};
	public final static String[] panorama = {"panoramaid", "placeid", "title", "title_eng", "sequence", "imageid_equirect"};

	public final static String[] place = {"placeid","parentid","placetypeid","title","subtitle","description","description2","icon_imageid","imageid1","imageid2", "provider","simple_page","vote","mapid","x","y","r", "realx","realy","realx1","realx2", "realy1", "realy2","sequence", "symbol"};
	public final static String[] placecategory = {"placeid","categoryid"};
	public final static String[] placetype = {"placetypeid","placetype","mapicon_imageid"};
	public final static String[] question = {"questionid", "placeid", "sequence", "question", "type", "reply", "reply1","reply2","reply3","reply4","reply5","reply6","reply6","reply7"};
	/**
	 * The four timestamp columns of server are not listed, so they are left out of this column
	 * list.
	 */
	public final static String[] server = {"serverid","servername","hostname","port","ssl", "priority"};
	public final static String[] tour = {"tourid","title","description","imageid"};
	public final static String[] tourstop = {"tourstopid","tourid","placeid","sequence"};
	public final static String[] mapslice = {"mapid", "imageid", "col", "row", "level", "width", "height"};
	public final static String[] ar = {"arid", "title", "hostplaceid", "targetplaceid", "tagimageid1", "tagimageid2", "tagimageid3", "tagimageid4", "showimageid","treasure"};
	public final static String[] beacon = {"beaconid", "uuid", "placeid", "dbcorrection", "major","minor", "mapid", "x", "y", "r"};

	/**
	 * Mutable and empty until initHashMap runs; a get before that returns null for every table
	 * name.
	 */
	public static HashMap<String,String[]> hashmap = new HashMap<String,String[]>();
	
	/**
	 * put replaces the value for an existing key, so calling this again leaves the same 18
	 * entries. The map holds the same array objects as the static fields, so a change to an
	 * element is seen through both.
	 */
	public static void initHashMap(){
		hashmap.put("hotline", hotline);
		hashmap.put("category", category);
		hashmap.put("translation", translation);
		hashmap.put("file", file);
		hashmap.put("image", image);
		hashmap.put("message", message);
		hashmap.put("panorama", panorama);
		hashmap.put("place", place);
		hashmap.put("placecategory", placecategory);
		hashmap.put("placetype", placetype);
		hashmap.put("question", question);
		hashmap.put("server", server);
		hashmap.put("tour", tour);
		hashmap.put("tourstop", tourstop);
		hashmap.put("map", map);
		hashmap.put("mapslice", mapslice);
		hashmap.put("ar",ar);
        hashmap.put("beacon", beacon);
	}

}
