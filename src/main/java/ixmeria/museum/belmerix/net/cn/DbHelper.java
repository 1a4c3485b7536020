/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper, and onCreate builds 23 tables on
 * a fresh install. Any version upgrade goes through updateTable. It resets the stored sync
 * timestamp in default shared preferences, drops every one of those tables and calls onCreate
 * again, so the tables start empty. The constructor's context is kept only so updateTable can
 * reach those preferences.
 */
package ixmeria.museum.belmerix.net.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * Opens the local "ixmeria_museum.sqlite" database at schema version 6. A version change never
 * migrates data: onUpgrade drops the tables and rebuilds them empty.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Held for the life of the helper; only updateTable reads it.
	 */
	private Context cxt=null;
	public DbHelper(Context context) {
		// No cursor factory is passed, so the default one is used. Raising 6 makes
		// SQLiteOpenHelper call onUpgrade the next time an existing database is opened. Lowering
		// it reaches the inherited onDowngrade, which this class does not override.
		super(context, "ixmeria_museum.sqlite", null, 6);
		cxt=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite maps these MySQL-style types by affinity: INT(11) becomes INTEGER, VARCHAR and
		// TEXT become TEXT, FLOAT becomes REAL, and BOOLEAN and DATETIME become NUMERIC. The sizes
		// in brackets are not enforced.
		db.execSQL("CREATE TABLE `compass` (`compassid` INT(11) NOT NULL, `title` VARCHAR(255), `degree` FLOAT, `degreerange` FLOAT, `horizon` FLOAT, `horizonrange` FLOAT, `hostplaceid` INT(11), `targetplaceid` INT(11), `showimageid` INT(11), PRIMARY KEY(`compassid`))");
		// The primary key spans four columns, so the same arid can appear once for each
		// combination of host, target and treasure.
		db.execSQL("CREATE TABLE `ar` (`arid` INT(11) NOT NULL,`title` VARCHAR(255),`hostplaceid` INT(11),`targetplaceid` INT(11),`tagimageid1` INT(11),`tagimageid2` INT(11),`tagimageid3` INT(11),`tagimageid4` INT(11),`showimageid` INT(11),`sequence` INT(11),`treasure` BOOLEAN NOT NULL DEFAULT '0', `use` BOOLEAN NOT NULL DEFAULT '0',`success` BOOLEAN NOT NULL DEFAULT '0', `upload_success` BOOLEAN NOT NULL DEFAULT '0', PRIMARY KEY (`arid`,`hostplaceid`,`targetplaceid`,`treasure`))");
		// Besides the two-column key, number must be unique. An INSERT OR REPLACE whose number
		// matches another row deletes that row first.
		db.execSQL("CREATE TABLE `dialer` (`dialerid` INT(11) NOT NULL,`number` INT(11),`title` VARCHAR(255),`hostplaceid` INT(11),`file_path` VARCHAR(255), PRIMARY KEY (`dialerid`,`hostplaceid`),UNIQUE(`number`))");
		db.execSQL("CREATE TABLE `file` (`fileid` int(11) NOT NULL,`placeid` INT(11),`title` VARCHAR(255),`file_type` VARCHAR( 255 ),`parameter` VARCHAR( 255 ), PRIMARY KEY (`fileid`,`file_type`,`parameter`))");
		db.execSQL("CREATE TABLE `hotline` (`hotlineid` INT(11) NOT NULL,`name` VARCHAR(255),`phone1` VARCHAR(50),`phone2` VARCHAR(50),`email` VARCHAR(255),`address` VARCHAR(255),`website` VARCHAR(255), lat varchar(30), lon varchar(30), PRIMARY KEY (`hotlineid`))");
		db.execSQL("CREATE TABLE `map` (`mapid` INT(11) NOT NULL, floorname VARCHAR(255), buildingname VARCHAR(255),`map_imageid` INT(11),`angle` FLOAT, floor INT, width INT, height INT, PRIMARY KEY (`mapid`))");
		db.execSQL("CREATE TABLE `message` (`messageid` INT(11) NOT NULL,`messagetype` VARCHAR(255),`title` VARCHAR(255),`message` TEXT,`announce` DATETIME,`enable` BOOLEAN NOT NULL DEFAULT '0', `read` BOOLEAN NOT NULL DEFAULT '0',PRIMARY KEY (`messageid`,`messagetype`,`announce`))");
		// Two separate constraints apply here. A replace that collides with either the (placeid,
		// parentid) key or the (title, mapid, simple_page, provider) set removes the existing row.
		// SQLite treats NULLs as distinct in UNIQUE checks, so rows with a NULL in that set never
		// collide on it.
		db.execSQL("CREATE TABLE `place` (`placeid` INT(11) NOT NULL,`parentid` INT(11),`placetypeid` INT(11),`title` VARCHAR(255),`subtitle` VARCHAR(255),`description` TEXT,`description2` TEXT,`icon_imageid` INT(11),`imageid1` INT(11),`imageid2` INT(11),`map_imageid` INT(11), `provider` VARCHAR( 255 ),`simple_page` BOOLEAN NOT NULL DEFAULT '0' ,`mapid` INT(11),`x` INT(11),`y` INT(11),`r` INT(11), `collect` BOOLEAN NOT NULL DEFAULT '0', `a_z` TEXT, `sequence` INT(11), PRIMARY KEY(`placeid`,`parentid`),UNIQUE(`title`,`mapid`, `simple_page`,`provider`))");
		// There is no key or unique constraint, so every insert adds a row, even one identical to
		// an existing row.
		db.execSQL("CREATE TABLE `placedb` (`placeid` INT(11),`apid` INT(11), `m` DOUBLE,`sd` DOUBLE)");
		db.execSQL("CREATE TABLE `placetype` (`placetypeid` INT(11) NOT NULL,`placetype` VARCHAR(255),`mapicon_imageid` INT(11),PRIMARY KEY (`placetypeid`))");
		// success, show and count are integer counters defaulting to 0, unlike the BOOLEAN flags
		// before them.
		db.execSQL("CREATE TABLE `question` (`questionid` INT(11) NOT NULL,`placeid` INT(11),`sequence` INT(11),`sequence2` INT(11),`question` TEXT,`type` VARCHAR(255),`reply` VARCHAR(255),`reply1` VARCHAR(255),`reply2` VARCHAR(255),`reply3` VARCHAR(255),`reply4` VARCHAR(255),`reply5` VARCHAR(255),`reply6` VARCHAR(255),`reply7` VARCHAR(255),`reply8` VARCHAR(255),`right` BOOLEAN NOT NULL DEFAULT '0',`use` BOOLEAN NOT NULL DEFAULT '0',`submit` BOOLEAN NOT NULL DEFAULT '0',`success` INT(11) NOT NULL DEFAULT '0',`show` INT(11) NOT NULL DEFAULT '0', `count` INT(11) NOT NULL DEFAULT '0',PRIMARY KEY (`questionid`,`sequence`))");
		db.execSQL("CREATE TABLE `tour` (`tourid` INT(11) NOT NULL,`title` VARCHAR(255),`description` TEXT,`imageid` INT(11),PRIMARY KEY (`tourid`))");
		db.execSQL("CREATE TABLE `tourstop` (`tourstopid` INT(11) NOT NULL,`tourid` INT(11),`placeid` INT(11),`sequence` INT(11),PRIMARY KEY (`tourstopid`,`sequence`))");
		db.execSQL("CREATE TABLE `translation` (`id` int(11) NOT NULL,`original` VARCHAR(255),`english` TEXT,`chinese` TEXT,`hungarian` TEXT,PRIMARY KEY (`id`))");
		db.execSQL("CREATE TABLE `image` (imageid INT(11) NOT NULL,`size` INT,`size_thumbnail` INT, PRIMARY KEY (imageid))");
		db.execSQL("CREATE TABLE `panorama` (panoramaid int(11) NOT NULL, placeid INT(11), title VARCHAR(255) ,title_eng VARCHAR(255) ,imageid_equirect INT(11), PRIMARY KEY(panoramaid))");
		db.execSQL("CREATE TABLE `info` (path VARCHAR(1024), thid INTEGER, done INTEGER, PRIMARY KEY(path, thid))");
		db.execSQL("CREATE TABLE `server` (`serverid` INT(11) NOT NULL, `servername` VARCHAR(255), `hostname` VARCHAR(255), `port` INT(5), `ssl` BOOLEAN NOT NULL DEFAULT '1', `priority` INT(2),PRIMARY KEY(`serverid`))");
		// INTEGER PRIMARY KEY AUTOINCREMENT makes feedbackid the rowid. It is assigned on insert
		// when omitted and never reused after a deletion; user and upload_question follow the same
		// pattern.
		db.execSQL("CREATE TABLE `feedback` (`feedbackid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, `placeid` INT(11), `feedback` TEXT, `created` DATETIME)");
		db.execSQL("CREATE TABLE `user` (`userid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, `name` TEXT, `phone` TEXT, `idea` TEXT, `created` DATETIME)");
		db.execSQL("CREATE TABLE `upload_question` (`questionid` INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, `reply` TEXT, `correct` TEXT, `created` DATETIME)");
		// SQLite accepts single-quoted names as identifiers in this position. beaconid is a plain
		// INTEGER PRIMARY KEY without AUTOINCREMENT.
		db.execSQL("CREATE TABLE 'beacon' ('beaconid' INTEGER PRIMARY KEY  NOT NULL , 'uuid' TEXT, 'placeid' INTEGER, 'dbcorrection' BOOL,'major' INTEGER,'minor' INTEGER,'mapid' INTEGER, 'x' INTEGER,'y' INTEGER,'r' INTEGER)");		
		// When an insert leaves it out, timestamp defaults to the current UTC time as text in
		// "YYYY-MM-DD HH:MM:SS" form; lasttime has no default.
		db.execSQL("CREATE TABLE 'beacon_position' ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,'uuid' TEXT, 'meter' DOUBLE, 'timestamp' DATETIME DEFAULT CURRENT_TIMESTAMP, 'lasttime' DATETIME )");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored, so every upgrade, from any old version, rebuilds the
		// whole schema and all rows are lost.
		updateTable(db);
	}

	private void updateTable(SQLiteDatabase db) {
		SharedPreferences pre=PreferenceManager.getDefaultSharedPreferences(cxt);
		// commit writes synchronously, so the reset value is stored before any table is dropped.
		// It is the same default DownloadDB.getUpdate sends when no "timestamp" key exists.
		pre.edit().putString("timestamp","1000000000").commit();
		// IF EXISTS keeps a drop from failing when an older schema lacked that table. The list
		// covers every table onCreate creates, so the onCreate call below never meets an existing
		// table.
		db.execSQL("DROP TABLE IF EXISTS beacon");	
		db.execSQL("DROP TABLE IF EXISTS beacon_position");
		db.execSQL("DROP TABLE IF EXISTS compass");	
		db.execSQL("DROP TABLE IF EXISTS ar");		
		db.execSQL("DROP TABLE IF EXISTS dialer");
		db.execSQL("DROP TABLE IF EXISTS file");
		db.execSQL("DROP TABLE IF EXISTS hotline");
		db.execSQL("DROP TABLE IF EXISTS map");
		db.execSQL("DROP TABLE IF EXISTS message");	
		db.execSQL("DROP TABLE IF EXISTS place");	
		db.execSQL("DROP TABLE IF EXISTS placedb");	
		db.execSQL("DROP TABLE IF EXISTS placetype");	
		db.execSQL("DROP TABLE IF EXISTS question");	
		db.execSQL("DROP TABLE IF EXISTS tour");	
		db.execSQL("DROP TABLE IF EXISTS tourstop");	
		db.execSQL("DROP TABLE IF EXISTS translation");	
		db.execSQL("DROP TABLE IF EXISTS image");
		db.execSQL("DROP TABLE IF EXISTS panorama");
		db.execSQL("DROP TABLE IF EXISTS info");
		db.execSQL("DROP TABLE IF EXISTS server");
		db.execSQL("DROP TABLE IF EXISTS feedback");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS upload_question");
		// SQLiteOpenHelper runs onUpgrade inside a transaction, so a failing CREATE here also
		// rolls back the drops.
		onCreate(db);
	}

}
