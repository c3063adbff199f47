/*
 * Base for data-access classes: subclasses call open() to obtain the writable database through the
 * protected db field and close() to release it. The nested helper creates or upgrades the schema
 * of the five table classes in a fixed order.
 */
package com.obtetec.gettaxi.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class MtaxiDb {

	private static final String DATABASE_NAME = "mtaxi.db";
	private static final int DATABASE_VERSION = 22;
	
	private Context context;
	private DatabaseHelper dbHelper;
	protected SQLiteDatabase db;
	
	/**
	 * Static lock shared by every instance, so only one instance at a time obtains the writable
	 * database.
	 */
	private static final Object dbLock = new Object();

	public MtaxiDb(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Each call builds a new helper; any failure is rethrown as an SQLException that keeps the
	 * original as its cause.
	 */
	public synchronized void open() throws SQLException {
	
		try {
			dbHelper = new DatabaseHelper(context);
			synchronized (dbLock) {
				db = dbHelper.getWritableDatabase();
			}
		} catch (Exception e){
			SQLException ex = new SQLException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/**
	 * Needs a prior open(), since dbHelper is only assigned there.
	 */
	public void close() {
		dbHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			HistoryDb.onCreate(db);
			WorkDb.onCreate(db);
			MainMenuAdDb.onCreate(db);
			FavoriteDb.onCreate(db);
			HistoryLocationDb.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			HistoryDb.onUpgrade(db, oldVersion, newVersion);
			WorkDb.onUpgrade(db, oldVersion, newVersion);
			MainMenuAdDb.onUpgrade(db, oldVersion, newVersion);
			FavoriteDb.onUpgrade(db, oldVersion, newVersion);
			HistoryLocationDb.onUpgrade(db, oldVersion, newVersion);
		}
	}
	

}
