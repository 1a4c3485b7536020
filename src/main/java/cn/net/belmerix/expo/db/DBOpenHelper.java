/*
 * Creates the app's local SQLite schema and rebuilds it on a version change, using Android's
 * SQLiteOpenHelper. On a fresh database file the framework calls onCreate, which passes to
 * createTables; that method runs one CREATE TABLE statement per table. A higher version makes
 * onUpgrade drop those same tables and call onCreate again, so the tables come back empty. The two
 * getMy...Database methods are synchronized accessors: they return the static db handle while it
 * is open and otherwise open the file through the helper. The file name and version are read from
 * MyConst when the class loads.
 */
package cn.net.belmerix.expo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.net.belmerix.expo.constant.MyConst;

public class DBOpenHelper extends SQLiteOpenHelper{
    /**
     * Static, so every helper instance shares it; the accessors use it only while it is non-null
     * and open, and otherwise go to the helper's own connection.
     */
    public static SQLiteDatabase db;
    /**
     * Passed to super in the constructor; it is public, static and not final, so a new value only
     * affects helpers constructed after the change.
     */
    public static String dbName = MyConst.databaseName;

    /**
     * Compared by the framework with the version stored in the file: a higher value runs
     * onUpgrade, and a lower one runs onDowngrade, which SQLiteOpenHelper by default answers by
     * throwing.
     */
    private static int VERSION = MyConst.DATABASE_VERSION;
    Context context;
	private final String TAG = "DBOpenHelper";

    public DBOpenHelper(Context context){
        // The super constructor does not open the file; opening, and with it onCreate or
        // onUpgrade, is deferred to the first getWritableDatabase or getReadableDatabase call.
        super(context, dbName, null, VERSION);
        this.context = context;
    }

    /**
     * synchronized on this helper, so two threads calling it on the same instance do not both open
     * the file at once.
     */
    public synchronized SQLiteDatabase getMyWritableDatabase(){
        if (db!=null && db.isOpen())
            return db;
        else
            return getWritableDatabase();
    }

    /**
     * Same reuse rule as the writable accessor; getReadableDatabase normally returns a writable
     * connection and falls back to read-only only when the file cannot be opened for writing.
     */
    public synchronized SQLiteDatabase getMyReadableDatabase(){
        if (db!=null && db.isOpen())
            return db;
        else
            return getReadableDatabase();
    }

	@Override
	public void onCreate(SQLiteDatabase db){
		// The framework runs onCreate inside a transaction and records the version only on
		// success, so if one CREATE fails, none of the tables are kept.
		createTables(db);
	}

	/**
	 * Every statement is a plain CREATE TABLE without IF NOT EXISTS, so running this against a
	 * file that already holds any of these tables throws. This list must stay in step with the
	 * DROP list in onUpgrade, or an upgrade fails on a table that still exists.
	 */
	public void createTables(SQLiteDatabase db){
		Log.i(TAG, "create tables");
		createServerTable(db);
		createImageTable(db);	
		createCategoryTable(db);
		createFeedBack(db);
		createFileTable(db);
		createHotline(db);
		createMapTable(db);
		createMessageTable(db);
		createPanorama(db);
		createPlaceTable(db);
		createPlaceCategory(db);
		createPlaceType(db);
		createQuestion(db);
		createTour(db);
		createTourStop(db);
		createTranslateTable(db);
		createUploadQuestion(db);
		createMapSlice(db);

        createAR(db);
        createBeacon(db);
        createBeaconPosition(db);
	}

    private void createBeaconPosition(SQLiteDatabase db){
        // The table name is spelled beacon_postion here and in onUpgrade's drop list, so queries
        // must use the same spelling. Both time columns default to CURRENT_TIMESTAMP, a UTC text
        // value filled in when an insert leaves them out.
        String sql="CREATE TABLE 'beacon_postion' ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'uuid' TEXT,'meter' DOUBLE, 'timestamp' DATETIME DEFAULT CURRENT_TIMESTAMP, 'lasttime' DATETIME DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);
    }

    private void createBeacon(SQLiteDatabase db) {
        //beaconid,uuid,placeid,dbcorrection,major,minor,mapid,x,y,r

        String sql = "CREATE TABLE 'beacon' ('beaconid' INTEGER PRIMARY KEY  NOT NULL , 'uuid' TEXT, 'placeid' INTEGER, 'dbcorrection' BOOL,'major' INTEGER,'minor' INTEGER,'mapid' INTEGER, 'x' INTEGER,'y' INTEGER,'r' INTEGER)";
        // beaconid is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and
        // keeps whatever id the insert supplies; the columns match DatabaseTable.beacon in name
        // and order.
        db.execSQL(sql);
    }

    private void createAR(SQLiteDatabase db){
        String sql = "CREATE TABLE `ar` (`arid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, `title` TEXT, `hostplaceid` INTEGER, `targetplaceid` INTEGER," +
                "'tagimageid1' INTEGER," +
                "'tagimageid2' INTEGER," +
                "'tagimageid3' INTEGER," +
                "'tagimageid4' INTEGER," +
                "'showimageid' INTEGER," +
                "'treasure' INTEGER," +
                "'success' INTEGER DEFAULT 0)";
        // success starts at 0 and is the one ar column missing from DatabaseTable.ar.
        db.execSQL(sql);
    }

    private void createUploadQuestion(SQLiteDatabase db){
        String sql = "CREATE TABLE `upload_question` (`questionid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, `reply` TEXT, `correct` TEXT, `created` DATETIME)";
        db.execSQL(sql);
    }

	private void createTourStop(SQLiteDatabase db){
		// The key is the pair (tourstopid, sequence), so one tourstopid may appear on several rows
		// that differ in sequence. INT(11) gets integer affinity, and SQLite ignores the width.
		String sql = "CREATE TABLE `tourstop` (`tourstopid` INT(11) NOT NULL,"
				+ "`tourid` INT(11),"
				+ "`placeid` INT(11),"
				+ "`sequence` INT(11),"
				+ "PRIMARY KEY (`tourstopid`,`sequence`))";
		db.execSQL(sql);
	}

	/**
	 * tourid is declared INT(11), not INTEGER, so the primary key is a separate unique index
	 * rather than a rowid alias; the same holds for panorama and tourstop.
	 */
	private void createTour(SQLiteDatabase db){
		//tourid, title, description, imageid
		String sql = "CREATE TABLE `tour` (`tourid` INT(11) NOT NULL,"
				+ "`title` VARCHAR(255),"
				+ "`description` TEXT,"
				+ "`imageid` INT(11),"
				+ "PRIMARY KEY (`tourid`))";
		db.execSQL(sql);
	}

	private void createPlaceType(SQLiteDatabase db) {
		String sql = "CREATE TABLE `placetype` (`placetypeid` INTEGER PRIMARY KEY NOT NULL,"
				+ "`placetype` VARCHAR(255),"
				+ "`mapicon_imageid` INT(11))";
		db.execSQL(sql);
	}


	private void createPlaceCategory(SQLiteDatabase db) {
		// Has no key or UNIQUE constraint, so the same (placeid, categoryid) pair can be inserted
		// twice.
		String sql = "CREATE TABLE `placecategory`(`placeid` int(11) NOT NULL, `categoryid` INT(11))";
		db.execSQL(sql);
	}

	private void createPanorama(SQLiteDatabase db){
		String sql = "CREATE TABLE `panorama` (panoramaid int(11) NOT NULL,"
				+ " placeid INT(11),"
				+ " title VARCHAR(255) ,"
				+ "title_eng VARCHAR(255) ,"
				+ "imageid_equirect INT(11),"
				+ " `sequence` INT(11),"
				+ " PRIMARY KEY(panoramaid))";
		db.execSQL(sql);
	}

	private void createHotline(SQLiteDatabase db) {
		// lat and lon are text columns, so coordinates are stored as strings and any numeric
		// comparison needs a cast.
		String sql = "CREATE TABLE `hotline` (`hotlineid` INTEGER PRIMARY KEY NOT NULL,"
				+ "`name` VARCHAR(255),"
				+ "`phone1` VARCHAR(50),"
				+ "`phone2` VARCHAR(50),"
				+ "`email` VARCHAR(255),"
				+ "`address` VARCHAR(255),"
				+ "`website` VARCHAR(255),"
                + " lat varchar(30),"
                + " lon varchar(30),"
                + "'info' TEXT)";
		db.execSQL(sql);
	}

	private void createFeedBack(SQLiteDatabase db){
		String sql = "CREATE TABLE `feedback` (`feedbackid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, "
				+ "`placeid` INT(11), `feedback` TEXT, "
				+ "`created` DATETIME)";
		db.execSQL(sql);
	}

	private void createUploadCollect(SQLiteDatabase db){
		// UNIQUE(type,typeid) makes a second row for the same pair fail, unless the insert names a
		// conflict rule such as OR REPLACE.
		String sql = "CREATE TABLE 'upload_collect' ('collect_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , 'timestamp' TEXT, 'collect' INTEGER, 'type' TEXT, 'typeid' INTEGER, UNIQUE(type,typeid))";
		db.execSQL(sql);
	}

	private void createUploadUserAction(SQLiteDatabase db){
		String sql = "CREATE TABLE 'upload_user_action' ('user_action_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , 'page_name' TEXT, 'begin_time' TEXT, 'end_time' TEXT)";
		db.execSQL(sql);
	}

	private void createUploadShare(SQLiteDatabase db){
		String sql = "CREATE TABLE 'upload_share' ('share_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , 'title' TEXT, 'content' TEXT, 'receiver' TEXT, 'timestamp' TEXT, 'pin' TEXT)";
		db.execSQL(sql);
	}

	private void createVersion(SQLiteDatabase db) {
        // versionid,title,description,icon_imageid,os,versiontype,friendlyname,appstorelink, playlink
		String sql = "CREATE  TABLE 'version' ('versionid' INTEGER PRIMARY KEY  NOT NULL , 'title' TEXT, "
				+ "'description' TEXT, 'icon_imageid' TEXT, 'os' TEXT, 'versiontype' TEXT, 'friendlyname' TEXT,'appstorelink' TEXT,'playlink' TEXT)";
		db.execSQL(sql);
	}

	
	private void createCard(SQLiteDatabase db) {
		String sql = "CREATE  TABLE 'card' ('cardid' INTEGER PRIMARY KEY  NOT NULL , 'imageid' TEXT, "
				+ "'cardtext' TEXT, 'cardtype' TEXT, 'position' TEXT, 'sequence' TEXT, 'expoid' TEXT,"
				+ "'width' TEXT,'height' TEXT,'language' TEXT,'versionid' TEXT)";
		db.execSQL(sql);
	}

	private void createQuestion(SQLiteDatabase db) {
		String sql = "CREATE TABLE `question` (`questionid` INTEGER PRIMARY KEY NOT NULL ,`placeid` INT(11),`sequence` INT(11),"
				+ "`question` TEXT,`type` VARCHAR(255),`reply` VARCHAR(255),`reply1` VARCHAR(255),"
				+ "`reply2` VARCHAR(255),`reply3` VARCHAR(255),`reply4` VARCHAR(255),"
				+ " `reply5` VARCHAR(255),`reply6` VARCHAR(255),`reply7` VARCHAR(255),`reply8` VARCHAR(255))";
		db.execSQL(sql);
	}

	private void createExhibitorBooth(SQLiteDatabase db){
		String sql = "CREATE TABLE 'exhibitorbooth' ('exhibitorid' INTEGER, 'boothid' INTEGER)";
		db.execSQL(sql);
	}

	private void createBooth(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'booth' ('boothid' INTEGER PRIMARY KEY  NOT NULL , 'mapid' INTEGER, "
				+ "'x1' INTEGER, 'y1' INTEGER, 'x2' INTEGER, 'y2' INTEGER,'label' TEXT)";
		db.execSQL(sql);
	}

	private void createTreasure(SQLiteDatabase db) {
		// fined starts at 0 on insert.
		String sql = "CREATE TABLE 'treasure' ('treasureid' INTEGER PRIMARY KEY  NOT NULL ,"
				+ "'title' TEXT, 'showimageid' INTEGER, 'code' TEXT, 'expoid' INTEGER,'fined' INTEGER DEFAULT 0)";
		db.execSQL(sql);
	}

	private void createBanner(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'banner' ('expobannerid' INTEGER PRIMARY KEY  NOT NULL , 'expoid' INTEGER ,'title' TEXT, 'imageid' INTEGER, 'language' TEXT,'position' TEXT,'exhibitorid' INTEGER, 'type' TEXT)";
		db.execSQL(sql);
	}

	private void createProductCategory(SQLiteDatabase db){
		//productid  categoryid
		String sql = "CREATE TABLE 'productcategory' ('productid' INTEGER  ,"
				+ " 'categoryid' INTEGER)";
		db.execSQL(sql);
	}

	private void createExpo(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'expo' ('expoid' INTEGER PRIMARY KEY  NOT NULL , 'exponame' TEXT, "
				+ "'start' DATETIME, 'end' DATETIME, 'websiteurl' TEXT,'about_int' TEXT,'logo_imageid' TEXT,"
				+ "'mobile_sharing' TEXT,'mobile_sharing_code' TEXT)";
		db.execSQL(sql);
	}

	private void createPlaceTable(SQLiteDatabase db) {
		// The UNIQUE constraint spans five columns. SQLite treats NULLs as distinct in it, so two
		// rows that share a title but both have a NULL vote never conflict. simple_page and
		// collect default to '0', which boolean numeric affinity stores as integer 0.
		String sql = "CREATE TABLE `place` (`placeid` INTEGER PRIMARY KEY NOT NULL,`parentid` INT(11),`placetypeid` INT(11),`title` VARCHAR(255),"
				+ "`subtitle` VARCHAR(255),`description` TEXT,`description2` TEXT,`icon_imageid` INT(11),`imageid1` INT(11),"
				+ "`imageid2` INT(11), `provider` VARCHAR( 255 )," +
				"`simple_page` BOOLEAN NOT NULL DEFAULT '0' ,`vote` FLOAT," +
				"`mapid` INT(11),`x` INT(11),`y` INT(11),`r` INT(11),"
				+ "'realx' INTEGER,'realy' INTEGER,'realx1' INTEGER,'realx2' INTEGER,'realy1' INTEGER,'realy2' INTEGER,"
				+ " `collect` BOOLEAN NOT NULL DEFAULT '0', `sequence` INT(11), `symbol` VARCHAR( 255 ), UNIQUE(`title`,`mapid`,`vote`,`simple_page`,`provider`))";
		db.execSQL(sql);
	}

	private void createNote(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'note' ('noteid' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'expoid' INTEGER,"
				+ "'exhibitorid' INTEGER, 'note' TEXT)";
		db.execSQL(sql);
	}
	private void createMapSlice(SQLiteDatabase db){
		// UNIQUE(mapid,col,row,level) allows one tile per grid cell per zoom level. For example, a
		// second insert for map 3, col 0, row 0, level 1 fails.
		String sql = "CREATE TABLE 'mapslice' ('mapid' INTEGER  NOT NULL , 'imageid' INTEGER, 'col' INTEGER,"
				+ " 'row' INTEGER, 'level' INTEGER,'width' INTEGER,'height' INTEGER,UNIQUE(mapid,col,row,level))";
		// Logs the full statement before running it, so a syntax error can be matched to the SQL
		// in the log.
		Log.i("DBOpenHelper", sql);
		db.execSQL(sql);
	}

	private void createPersonTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE 'person' ('personid' INTEGER PRIMARY KEY    NOT NULL , 'title' VARCHAR, " +
				"'familyname' VARCHAR, 'firstname' VARCHAR, 'organization' VARCHAR, 'occupation' VARCHAR, " +
				"'note' VARCHAR," +
				"'mobile' TEXT,'email' TEXT,'imageid' TEXT,'expoid' INTEGER,'pinyinFamilyname' TEXT,'pinyinFirstname' TEXT)";
		db.execSQL(sql);
	}

	private void createImageTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'image' ('imageid' INTEGER PRIMARY KEY    NOT NULL , 'width' INTEGER,   'size' INTEGER, 'size_thumbnail' INTEGER, 'image_type' TEXT)";
		db.execSQL(sql);
	}

	private void createCategoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'category' ('categoryid' INTEGER PRIMARY KEY   NOT NULL , 'category' VARCHAR, 'created' DATETIME)";
		db.execSQL(sql);
	}

	private void createExhibitorCategoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'exhibitorcategory' ('exhibitorid' INTEGER    NOT NULL , 'categoryid' INTEGER, 'created' DATETIME)";
		db.execSQL(sql);
	}

	private void createProductTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'product' ('productid' INTEGER PRIMARY KEY    NOT NULL , " +
				"'liked' DEFAULT 0,'product' VARCHAR, 'description' TEXT check(typeof('description') = 'text') ,'producttype' VARCHAR, " +
				"'imageid' INTEGER, 'exhibitorid' INTEGER, 'created' DATETIME,'titlePinyin' VARCHAR," +
				"'updatetime' datetime default CURRENT_TIMESTAMP)";
		db.execSQL(sql);
	}
	
	private void createEventCategoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'eventcategory' ('eventcategoryid' INTEGER PRIMARY KEY   NOT NULL , 'eventcategory' VARCHAR, 'created' DATETIME)";
		db.execSQL(sql);
	}

	private void createEventTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'event' ('eventid' INTEGER PRIMARY KEY   NOT NULL, 'expoid' INTEGER," +
				"'event' VARCHAR, 'description' TEXT check(typeof('description') = 'text') , 'eventtype' VARCHAR, " +
				"'eventcategoryid' INTEGER, 'start' DATETIME, 'end' DATETIME, 'location' VARCHAR, " +
				"'imageid' INTEGER, 'placeid' INTEGER,'liked' INTEGER DEFAULT 0, " +
				"'created' DATETIME,'updatetime' datetime default CURRENT_TIMESTAMP )";
		db.execSQL(sql);
	}

	private void createEventContactTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'eventcontact' ('contactid' INTEGER PRIMARY KEY   NOT NULL , 'eventid' INTEGER, 'created' DATETIME,'expoid' INTEGER)";
		db.execSQL(sql);
	}

	private void createAttachmentTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'attachment' ('attachmentid' INTEGER PRIMARY KEY   NOT NULL , " +
				"'messageid' INTEGER, 'placeid' INTEGER, 'eventid' INTEGER, 'contactid' INTEGER, " +
				"'productid' INTEGER, 'fileid' INTEGER, 'created' DATETIME)";
		db.execSQL(sql);
	}
	private void createSocialTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'social' ('socialid' INTEGER PRIMARY KEY  NOT NULL ,'expoid' INTEGER , 'social' VARCHAR, 'link' VARCHAR, " +
				"'imageid' INTEGER, 'buildingid' INTEGER, 'created' DATETIME)";
		db.execSQL(sql);
	}

	private void createMessageTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'message' ('messageid' INTEGER PRIMARY KEY   NOT NULL , " +
				"'read' DEFAULT 0,'messagetype' VARCHAR, 'sender' VARCHAR, 'title' VARCHAR, 'message' TEXT " +
				"check(typeof('message') = 'text') , 'created' DATETIME,'expoid' INTEGER," +
				"'imageid' TEXT, 'announce' DATETIME, 'domainid' INTEGER,'sequence' TEXT," +
				"'updatetime' datetime default CURRENT_TIMESTAMP )";
		db.execSQL(sql);
	}

	private void createTranslateTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'translation' ('id' INTEGER PRIMARY KEY   NOT NULL , 'original' VARCHAR, " +
				"'english' TEXT check(typeof('english') = 'text') , " +
				"'chinese' TEXT check(typeof('chinese') = 'text') , " +
				"'hungarian' TEXT check(typeof('hungarian') = 'text') )";
		db.execSQL(sql);
	}

	private void createFileTable(SQLiteDatabase db){
		String sql = "CREATE TABLE `file` (`fileid` INTEGER PRIMARY KEY NOT NULL,`placeid` INT(11),`title` VARCHAR(255)," +
				"`file_type` VARCHAR( 255 ),`parameter` VARCHAR( 255 ))";
		db.execSQL(sql);
	}
	private void createMapTable(SQLiteDatabase db) {
		// parent_mapid has no declared type, so it takes no affinity and keeps each value in the
		// storage class it was inserted with.
		String sql = "CREATE TABLE 'map' ('mapid' INTEGER PRIMARY KEY  NOT NULL ,'bgcolor' TEXT, 'parent_mapid' , " +
				"'floorid' INTEGER, 'map_imageid' INTEGER, 'heatmap_imageid' INTEGER, 'angle' FLOAT, 'width' INTEGER," +
				"'height' INTEGER, 'width_mobile' INTEGER, 'height_mobile' INTEGER, " +
				"'distance' DOUBLE, 'shrinktimes' double,'created' DATETIME," +
				"'floorname' TEXT,'floor' TEXT,'expoid' TEXT,'buildingname' TEXT,'sequence' Integer)";
		db.execSQL(sql);
	}

	private void createExhibitorTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE 'exhibitor' ('exhibitorid' INTEGER PRIMARY KEY  NOT NULL ,'expoid' INTEGER , 'featured' BOOL, " +
				"'exhibitorname' TEXT, 'titlePinyin' TEXT,'booth' TEXT,'liked' INTEGER DEFAULT 0,'imageid' INTEGER, " +
				"'address1' TEXT, 'address2' TEXT, 'address3' TEXT, 'postcode' INTEGER, 'subregion' TEXT, 'city' TEXT, " +
				"'country_name' TEXT, 'companyname' TEXT, 'description' TEXT, 'email' TEXT, 'websiteurl' TEXT, 'fax' TEXT, " +
				"'phone' TEXT, 'mobile' TEXT, 'placeid' INTEGER,'updatetime' datetime default CURRENT_TIMESTAMP )";
		db.execSQL(sql);
	}

	/**
	 * The framework only calls this when the stored version is below VERSION, so the guard always
	 * passes there. The tables of createTables are dropped first, as in DbHelper, so onCreate
	 * rebuilds them empty and their content is fetched again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		if(oldVersion < newVersion){
			// IF EXISTS lets the loop finish even when an older file lacked some of these tables.
			// The 21 names are the tables createTables builds, so none of them survives to make a
			// CREATE fail.
			for (String table : new String[] { "server", "image", "category", "feedback", "file", "hotline",
					"map", "message", "panorama", "place", "placecategory", "placetype", "question", "tour",
					"tourstop", "translation", "upload_question", "mapslice", "ar", "beacon", "beacon_postion" })
				db.execSQL("DROP TABLE IF EXISTS " + table);
			// Rebuilds through the same createTables path inside the upgrade's transaction, so a
			// failure leaves the old version recorded.
			onCreate(db);
		}
		
	}

	private void createServerTable(SQLiteDatabase db){
		// The four timestamp columns have text affinity, so the numeric default 1000000000 is
		// stored as the text '1000000000'. port defaults to 443 and ssl to 1 when an insert leaves
		// them out.
		String sql = "CREATE TABLE 'server' ('serverid' INTEGER PRIMARY KEY  NOT NULL , "
				+ "'servername' VARCHAR DEFAULT null, "
				+ "'hostname' VARCHAR DEFAULT null, "
				+ "'port' INTEGER DEFAULT 443, "
				+ "'ssl' BOOL NOT NULL  DEFAULT 1,"
				+ "'timestampdelete' VARCHAR DEFAULT 1000000000, "
				+ "'timestamp_upload_collect' VARCHAR DEFAULT 1000000000,"
				+ "'timestampupdate' VARCHAR DEFAULT 1000000000,"
				+ "'timestampupload' VARCHAR DEFAULT 1000000000,"
				+ "'priority' INTEGER DEFAULT null)";
		db.execSQL(sql);
	}

}
