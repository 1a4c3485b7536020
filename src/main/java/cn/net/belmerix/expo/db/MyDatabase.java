/*
 * Keeps one static SQLiteDatabase, opened through DbHelper and shared by all callers such as
 * DownloadDB. getInstance reuses it while it is open and reopens it when it is null or closed.
 * initDataBase copies a prebuilt database from a raw resource into the app's databases directory,
 * but only when the file is not already there.
 */
package cn.net.belmerix.expo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.net.belmerix.expo.constant.MyConst;

import ixmeria.museum.belmerix.net.cn.DbHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 创建或得到数据库对象<br/>
 * 初始化DataBase <br/>
 * CopyAndLoadDB:将raw下的db文件复制到databases下
 */
public class MyDatabase {
	Context context;
	String TAG = "MyDatabase";
	public static SQLiteDatabase db;

	public MyDatabase(Context context) {
		this.context = context;
	}

	/**
	 * A new DbHelper is made whenever the handle is null or closed, for example right after
	 * CopyAndLoadDB closes it.
	 */
	public static SQLiteDatabase getInstance(Context context) {
		if (db != null && db.isOpen()) {
			return db;
		} else {
			DbHelper dbHelper = new DbHelper(context);
			db = dbHelper.getWritableDatabase();
			return db;
		}
	}

	/**
	 * Does nothing when isCopyDatabase is false or the file already exists. After a copy, it
	 * blocks the calling thread for 3000 ms.
	 */
	public void initDataBase(boolean isCopyDatabase, int databaseRawID) {
		String dPath = "/data/data/" + context.getPackageName()
				+ "/databases/" + MyConst.databaseName;
		if (isCopyDatabase) {
			File file = new File(dPath);
			if (!file.exists()) {
				CopyAndLoadDB(databaseRawID);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 复制raw下写好的db文件到databases
	 * 
	 * @param databaseRawID db文件在raw中的ID
	 */
	public void CopyAndLoadDB(int databaseRawID) {
		// Opens the shared handle before the copy; the finally block closes it, so the next
		// getInstance opens the copied file.
		db = getInstance(context);

		String dPath = "/data/data/" + context.getPackageName()
				+ "/databases/" + MyConst.databaseName;
		Log.i(TAG, "copy dataBase");
		File file = new File(dPath);
		if (file.exists()) {
			file.delete();
		}
		InputStream is = context.getResources().openRawResource(databaseRawID);
		FileOutputStream os;

		try {
			os = new FileOutputStream(dPath);
			byte[] buffer = new byte[1024];
			int count;
			// read returns -1 at the end of the stream, which ends the loop; the last chunk may be
			// shorter than 1024 bytes.
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			is.close();
			os.close();
			Thread.sleep(1500);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
