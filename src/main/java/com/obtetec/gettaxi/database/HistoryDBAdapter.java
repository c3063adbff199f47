/*
 * Wraps the SQLite database dispatchHistory.db, whose single table dispatchItems holds one row per
 * dispatch in the history. A caller must call open() before getAllHistoryCursor, because mDb is
 * only set there, and call close() when done. The nested helper builds the full table and the
 * work_id index when the database is new. When a database from an older version is opened, the
 * helper adds the missing columns one version step at a time.
 */
package com.obtetec.gettaxi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtetec.net.L;

public class HistoryDBAdapter {

	private static final String DATABASE_NAME = "dispatchHistory.db";
    private static final String DATABASE_TABLE = "dispatchItems";
    /**
     * Raising this value also needs a new onUpgrade branch, plus the column in DATABASE_CREATE and
     * in getAllHistoryCursor.
     */
    private static final int DATABASE_VERSION = 9;

    private static final String KEY_ID = "_id";

    private SQLiteDatabase mDb;
    private historyDBOpenHelper mDbHelper;

    public HistoryDBAdapter(Context context) {
    	mDbHelper = new historyDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Returns every row in ascending _id order. With autoincrement that is insertion order. The
     * array order sets the cursor indexes, for example work_id at 1 and emailagree at 26. The
     * caller owns the cursor and closes it.
     */
    public Cursor getAllHistoryCursor() {
    	return mDb.query(DATABASE_TABLE,
    	        new String[] {KEY_ID,
        			"work_id",
        			"group_id",
        			"mem_id",
        			"addr",
        			"addr_desc",
					"car_group",  
					"car_no",
					"car_delay",
					"flag",
					"arrival_addr",
					"cost",
					"memo",
					"_when",
					"condition",
					"lat",
					"lng",
					"car_group_name",
					"rating",
					"canned_msg",
					"dispmsgs",
					"mid",
					"dest_lat",
					"dest_lng",
                    "PayMethod",
                    "PayMethodTitle",
                    "emailagree",
					}, 
    	        null, null, null, null, KEY_ID+" asc");
    }
    
    /**
     * Close the history database.
     */
    public void close() {
    	// Closes the handle set by open(); call open() again before any more queries.
    	mDb.close();
    }

    /**
     * Open the history database for writing, falling back to read-only
     * if that fails.
     * 
     * @throws SQLiteException if the database could not be opened
     */
    public void open() throws SQLiteException {
        // If the writable open throws SQLiteException, a read-only handle is tried. If that also
        // fails, its exception reaches the caller.
        try {
            mDb = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            mDb = mDbHelper.getReadableDatabase();
        }
    }
    
    private static class historyDBOpenHelper extends SQLiteOpenHelper {

    	/**
    	 * Created only in onCreate, so no onUpgrade step creates it.
    	 */
    	public static final String INDEX_CREATE = 
    		"create index if not exists "+ DATABASE_TABLE +"_work_id on " + 
    		DATABASE_TABLE + "(work_id desc)";
    	
    	/**
    	 * Each ALTER constant adds one column that a later version needs; onUpgrade runs them by
    	 * version.
    	 */
    	private static final String DATABASE_ALERT_HISDB1 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD lat DOUBLE;";
    	
    	private static final String DATABASE_ALERT_HISDB2 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD lng DOUBLE;";

    	private static final String DATABASE_ALERT_HISDB3 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD car_group_name varchar(30);";
    	
    	private static final String DATABASE_ALERT_HISDB4 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD rating INTEGER;";
    	
    	private static final String DATABASE_ALERT_HISDB5 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD canned_msg varchar(200);";
    	
    	private static final String DATABASE_ALERT_HISDB6 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD dispmsgs varchar(2000);";
    	
    	private static final String DATABASE_ALERT_HISDB7 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD mid varchar(30);";
    	
    	private static final String DATABASE_ALERT_HISDB8 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD dest_lat DOUBLE;";
    	
    	private static final String DATABASE_ALERT_HISDB9 = "ALTER TABLE "
			+ DATABASE_TABLE + " ADD dest_lng DOUBLE;";

        /**
         * Rows that exist during the upgrade get -1. DATABASE_CREATE gives this column no default,
         * so rows inserted there without a value hold NULL.
         */
        private static final String DATABASE_ALERT_HIDTORY_PAYMETHOD = "ALTER TABLE "
                + DATABASE_TABLE + " ADD PayMethod INTEGER default -1;";

        /**
         * Rows that exist during the upgrade get ''. In DATABASE_CREATE this column has no
         * default.
         */
        private static final String DATABASE_ALERT_HIDTORY_PAYMETHODTITLE = "ALTER TABLE "
                + DATABASE_TABLE + " ADD PayMethodTitle TEXT default '';";

        private static final String DATABASE_ALERT_HIDTORY_EMAIL = "ALTER TABLE "
                + DATABASE_TABLE + " ADD emailagree INTEGER default 0;";

    	/**
    	 * The schema for a new version-9 database. It must match a database brought through every
    	 * onUpgrade step, column for column.
    	 */
    	private static final String DATABASE_CREATE =
    		"create table "+ DATABASE_TABLE +" (" +
    		"_id integer primary key autoincrement," +
    		"work_id varchar(20)," +
    		"group_id char(4),"+
    		"mem_id varchar(15)," +
    		"addr varchar(80)," +
    		"addr_desc varchar(60)," +
    		"car_group char(4)," +
    		"car_no varchar(6)," +
    		"car_delay long," +
    		"flag INTEGER," +
    		"arrival_addr varchar(80)," +
    		"cost INTEGER," +
    		"memo varchar(80)," +
    		"_when LONG," +
    		"condition varchar(120) default ''," +
    		"lat DOUBLE,"+
    		"lng DOUBLE,"+
    		"car_group_name varchar(30)," +
    		"rating INTEGER," +
    		"canned_msg varchar(200)," +
    		"dispmsgs varchar(2000)," +
    		"mid varchar(30)," +
    		"dest_lat DOUBLE," +
    		"dest_lng DOUBLE," +
            " PayMethod INTEGER," +
            " PayMethodTitle TEXT," +
            " emailagree INTEGER default 0" +
    		")";					    
    	
    	public historyDBOpenHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
    		super(context, name, factory, version);
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// onUpgrade does not run for a new database, so the table and index both come from
    		// here.
    		db.execSQL(DATABASE_CREATE);
    		db.execSQL(INDEX_CREATE);
    	}

    	@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// The steps below only add columns, so existing rows are kept.
    		L.msg("Upgrading from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data\n");
    		// The checks are separate ifs, not else-if, so they add up. For example, upgrading
    		// from 6 to 9 runs the <7, <8 and <9 branches and adds mid, dest_lat, dest_lng,
    		// PayMethod, PayMethodTitle and emailagree.
    		if(oldVersion < 2){
    			// not null needs a default, and existing rows get ''.
    			db.execSQL("ALTER TABLE "
					+ DATABASE_TABLE + " ADD COLUMN condition varchar(120) not null default ''");
    		}
    		if(oldVersion < 3){
    			db.execSQL(DATABASE_ALERT_HISDB1);
    			db.execSQL(DATABASE_ALERT_HISDB2);
    		}

    		if(oldVersion < 4){
    			db.execSQL(DATABASE_ALERT_HISDB3);
    		}

    		if(oldVersion < 5){
    			db.execSQL(DATABASE_ALERT_HISDB4);
    			db.execSQL(DATABASE_ALERT_HISDB5);
    		}
    		
    		if(oldVersion < 6){
    			db.execSQL(DATABASE_ALERT_HISDB6);
    		}
    		if(oldVersion < 7){
    			db.execSQL(DATABASE_ALERT_HISDB7);
    			db.execSQL(DATABASE_ALERT_HISDB8);
    			db.execSQL(DATABASE_ALERT_HISDB9);
    		}

            if(oldVersion < 8){
                db.execSQL(DATABASE_ALERT_HIDTORY_PAYMETHOD);
                db.execSQL(DATABASE_ALERT_HIDTORY_PAYMETHODTITLE);
            }

            // Existing rows get 0, the same default DATABASE_CREATE uses.
            if(oldVersion < 9){
                db.execSQL(DATABASE_ALERT_HIDTORY_EMAIL);
            }
    	}
    }
}
