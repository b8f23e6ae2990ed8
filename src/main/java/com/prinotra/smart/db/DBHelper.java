/*
 * Opens a SQLite database file in a fixed folder, the file name ending in a suffix, and makes sure
 * five tables exist before handing it out. Both getters go through open, so each call returns a
 * new read-write connection on which the schema statements have just run; the caller closes it.
 */
package com.prinotra.smart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.prinotra.sdk.connection.ApplicationROBOTIS;

import java.io.File;

/**
 * Opens the project's database, DB_DIR/Smart.db + suffix ("" for a custom project, "-<lang>" for
 * an example), creating the folder and the tables of DB when they are missing.
 */
public class DBHelper {

	private final String mPath;

	public DBHelper(Context context, String suffix) {
		// The path is fixed here, and every later open uses it.
		mPath = ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.DB_NAME + suffix;
	}

	public SQLiteDatabase getReadableDB() {
		return open();
	}

	public SQLiteDatabase getWritableDB() {
		return open();
	}

	private SQLiteDatabase open() {
		// SQLite does not create missing folders, so the parent is made first; mkdirs returns
		// false, without error, when the folder already exists.
		new File(mPath).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, null);
		// IF NOT EXISTS makes these statements harmless on an existing file, but it also means
		// they add no columns to a table made earlier with fewer.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.MediaTable.TABLE_NAME + " (" + DB.MediaTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB.MediaTable.ITEM_NO + " INTEGER, " + DB.MediaTable.TYPE + " TEXT, " + DB.MediaTable.FILE_NAME + " TEXT, "
				+ DB.MediaTable.DESCRIPTION + " TEXT, " + DB.MediaTable.DPI + " TEXT, " + DB.MediaTable.PATH + " TEXT, " + DB.MediaTable.ETC + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.TextTable.TABLE_NAME + " (" + DB.TextTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB.TextTable.ITEM_NO + " INTEGER, " + DB.TextTable.TYPE + " TEXT, " + DB.TextTable.TEXT + " TEXT, " + DB.TextTable.ETC + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.UserDataTable.TABLE_NAME + " (" + DB.UserDataTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB.UserDataTable.ITEM_NO + " INTEGER, " + DB.UserDataTable.TYPE + " TEXT, " + DB.UserDataTable.TEXT + " TEXT, " + DB.UserDataTable.ETC + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.PhoneTable.TABLE_NAME + " (" + DB.PhoneTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB.PhoneTable.ITEM_NO + " INTEGER, " + DB.PhoneTable.TYPE + " TEXT, " + DB.PhoneTable.PHONE_NO + " TEXT, " + DB.PhoneTable.ETC + " TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB.AppTable.TABLE_NAME + " (" + DB.AppTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DB.AppTable.ITEM_NO + " INTEGER, " + DB.AppTable.TITLE + " TEXT, " + DB.AppTable.PACKAGE_NAME + " TEXT, " + DB.AppTable.ETC + " TEXT)");
		return db;
	}
}
