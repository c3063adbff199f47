package com.obtetec.gettaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Favorites are keyed by a unique name, and each address is stored as JSON text in the address
 * column.
 */
public class FavoriteDb extends MtaxiDb{

	private static final String TABLE_NAME = "favorite";
	private static final String[] TABLE_COLUMN = {
		"id",
		"name",
		"address"
	};
	private static final String TABLE_CREATE =
		"create table if not exists " +
		TABLE_NAME +
		"(" +
		"id             INTEGER primary key autoincrement," +
		"name           TEXT not null unique," +
		"address        TEXT not null" +
		");";
	
	
	public FavoriteDb(Context context) {
		super(context);
	}
	
	/**
	 * create favorite table
	 * @param db {@link SQLiteDatabase}
	 */
	public static void onCreate(SQLiteDatabase db) {
		// The table is created with "if not exists" and names are unique, so running onCreate
		// again from onUpgrade does not duplicate favorites. insert reports a name conflict as -1
		// rather than throwing.
		db.execSQL(TABLE_CREATE);
		// copy favorites from the old user location database, best effort
		try{
			UserLocDBAdapter userLocAdapter = new UserLocDBAdapter(TaxiApp.getAppContext());
			userLocAdapter.open();
			ArrayList<FavoriteBean> favs = userLocAdapter.getAllFavorite();
			userLocAdapter.close();
			
			for(FavoriteBean fav : favs){
				ContentValues cv = new ContentValues();
				cv.put("name", fav.getName());
				cv.put("address", fav.getAddress().toJson().toString());
				db.insert(TABLE_NAME, null, cv);
			}
		}catch(Exception e){}
	}
	/**
	 * upgrade favorite table
	 * @param db {@link SQLiteDatabase}
	 * @param oldVersion old version
	 * @param newVersion new version
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 14 get the table and the one-time copy of old favorites.
		if (oldVersion < 14) {
			onCreate(db);
		}
	}

	/**
	 * get all favorite
	 * @return {@link ArrayList}
	 */
	public ArrayList<FavoriteBean> getAll(){
		Cursor c = null;
		try{
			c = db.query(TABLE_NAME, TABLE_COLUMN, null, null, null, null, null);
			// Rows whose address JSON fails to parse are logged and skipped, so the list can be
			// shorter than the cursor count.
			ArrayList<FavoriteBean> favs = new ArrayList<FavoriteBean>(c.getCount());
			// An empty table gives an empty list, never null.
			if(c.moveToFirst() == false) return favs;
			do{
				try{
					favs.add(new FavoriteBean(c.getString(0), c.getString(1), Address.fromJson(new JSONObject(c.getString(2)))));
				}catch(Exception e){
					CrashUtil.logException(e);
				}
			}while(c.moveToNext());
			return favs;
		}catch(Exception e){
			CrashUtil.logException(e);
			return new ArrayList<FavoriteBean>();
		}finally{
			// Closes the cursor on every return path, including the early empty return.
			if(c != null) c.close();
		}
	}
	
	/**
	 * get all favorite; the context is not needed, the database opened by open() is read
	 * @param context {@link Context}
	 * @return {@link ArrayList}
	 */
	public ArrayList<FavoriteBean> getAll(Context context){
		return getAll();
	}
	
	/**
	 * get address by name
	 * @param name name
	 * @return {@link FavoriteBean}
	 */
	public FavoriteBean getByName(String name){
		Cursor c = null;
		try{
			c = db.query(TABLE_NAME, TABLE_COLUMN, "name=?", new String[]{name}, null, null, null);
			// At most one row can match because name is unique. Returns null on no match and on
			// any error.
			if(c.moveToFirst() == false) return null;
			return new FavoriteBean(c.getString(0), c.getString(1), Address.fromJson(new JSONObject(c.getString(2))));	
		}catch(Exception e){
			CrashUtil.logException(e);
			return null;
		}finally{
			if(c != null) c.close();
		}
	}
	
	/**
	 * insert a address
	 * @param name name
	 * @param address {@link Address}
	 * @return true or false
	 */
	public boolean insert(String name, Address address) {
		try{
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("address", address.toJson().toString());
			long id = db.insert(TABLE_NAME, null, cv);
			// Insert returns -1 on failure, such as a duplicate name, so a negative id means
			// false.
			return id >= 0;
		}catch(Exception e){
			CrashUtil.logException(e);
			return false;
		}
	}

	/**
	 * update an address by id
	 * @param id id
	 * @param name name
	 * @param address {@link Address}
	 * @return true or false
	 */
	public boolean updateById(String id, String name, Address address) {
		try{
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("address", address.toJson().toString());
			int n = db.update(TABLE_NAME, cv, "id=?", new String[]{id});
			return n>0;
		}catch(Exception e){
			CrashUtil.logException(e);
			return false;
		}
	}

	/**
	 * delete all address
	 * @return true or false
	 */
	public boolean deleteAll() {
		// Returns false when the table was already empty.
		return db.delete(TABLE_NAME, null, null)>0;
	}

	/**
	 * delete an address
	 * @return true or false
	 */
	public boolean deleteById(String id) {
		return db.delete(TABLE_NAME, "id=?", new String[]{id})>0;
	}
}
