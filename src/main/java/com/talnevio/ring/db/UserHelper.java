/*
 * Keeps the signed-in user's phone, token, head image and nickname in one SQLite table, creating
 * it on first open and adding the nickname column when upgrading from version 1 to 2. Every public
 * method opens the writable database, runs one statement and closes it again, so no handle is
 * shared between calls. insertRelation empties the table before inserting. queryRelation returns a
 * user only when exactly one row matches; otherwise it empties the table and returns null.
 */
package com.talnevio.ring.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.LogUtil;

public class UserHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "talnevio_ring_user.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which only has a step for going
	 * from 1 to 2.
	 */
	private static final int DATABASE_VERSION = 2;
	
	
	private static final String RELATION_TAB_NAME = "user_info";
	/**
	 * Column names are shared by the schema, the upgrade and every query, so a rename here changes
	 * all of them together.
	 */
	private final String ID = "_id";
	private final String PHONE = "phone";
	private final String TOKEN = "token";
	private final String HEAD_IMG = "head";
	private final String NICKNAME = "nickname";
	
	public UserHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Fresh installs get the nickname column here directly, so they never pass through the
		// version 1 to 2 upgrade.
		StringBuffer sbsql = new StringBuffer();
		
		sbsql.append("CREATE TABLE IF NOT EXISTS ");
		sbsql.append(RELATION_TAB_NAME);
		sbsql.append("("); 
		sbsql.append(ID);
		sbsql.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sbsql.append(PHONE);
		sbsql.append(" VARCHAR NOT NULL,");
		sbsql.append(TOKEN);
		sbsql.append(" VARCHAR NOT NULL,");
		sbsql.append(HEAD_IMG);
		sbsql.append(" VARCHAR(100),");
		sbsql.append(NICKNAME);
		sbsql.append(" VARCHAR(20)");
		sbsql.append(")");  
		db.execSQL(sbsql.toString());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 从1升级到2时，添加昵称字段
		if (oldVersion==1&&newVersion==2) {
			StringBuffer sbsql = new StringBuffer();
			sbsql.append("ALTER TABLE ");
			sbsql.append(RELATION_TAB_NAME);
			sbsql.append(" ADD ");
			sbsql.append(NICKNAME);
			sbsql.append(" VARCHAR(20)");
			db.execSQL(sbsql.toString());
		}
	}
	
	public UserInfo queryRelation(String selection,String[] selectionArgs){
		UserInfo model = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(RELATION_TAB_NAME,
				new String[]{ID,PHONE,TOKEN,HEAD_IMG,NICKNAME}, 
				selection, 
				selectionArgs, null, null, null);
		// A model is built only when the query returns exactly one row; zero or several rows go to
		// the else branch.
		if(cursor != null && (cursor == null || cursor.getCount() == 1)){
			cursor.moveToFirst();
			model = new UserInfo();
			model.setMobile(cursor.getString(cursor.getColumnIndex(PHONE)));
			model.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
			model.setHeadImg(cursor.getString(cursor.getColumnIndex(HEAD_IMG)));
			model.setNickname(cursor.getString(cursor.getColumnIndex(NICKNAME)));
			cursor.close();
			if (db.isOpen()) {
				db.close();
			}
		} else {
			// Removes every row in the table, whatever the selection was.
			clearUserInfo();
			cursor.close();
			if (db.isOpen()) {
				db.close();
			}
		}
		return model;
	}
	
	/**
	 * Changes only the head image column, on rows whose phone equals the model's mobile; the
	 * affected count is only logged.
	 */
	public void updateRelation(UserInfo model) {
	    SQLiteDatabase updateDb = getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    
	    cv.put(HEAD_IMG, model.getHeadImg());
	  	
	    int v = updateDb.update(RELATION_TAB_NAME, cv, 
	    		PHONE+"=?", 
	    		new String[]{model.getMobile()});
	    LogUtil.error("执行更新操作:"+model.getHeadImg()+";影响行数："+v);
	    if (updateDb.isOpen()) {
	       updateDb.close();
	    }
	}
	
	/**
	 * Because the table is emptied first, a successful insert leaves exactly one row, the one for
	 * this model.
	 */
	public void insertRelation(UserInfo model) {
		//先将上一次登录留下的数据清除掉，然后再写入新的
	    clearUserInfo();
		SQLiteDatabase inserDb = getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    LogUtil.error(model.getMobile());
	    LogUtil.error(model.getHeadImg());
		cv.put(PHONE,model.getMobile());
		cv.put(TOKEN,model.getToken());
	    cv.put(HEAD_IMG, model.getHeadImg());
	    cv.put(NICKNAME, model.getNickname());
	    long l = inserDb.insert(RELATION_TAB_NAME,null,cv);
	    LogUtil.error("insert success:" + l);
	    if (inserDb.isOpen()) {
	       inserDb.close(); 
	    }
	}
	
	/**
	 * Overwrites token, head image and nickname for the row with this phone; appending "" turns a
	 * null mobile into the text "null", so the argument is never null.
	 */
	public void update(UserInfo model) {
		SQLiteDatabase updateDb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(TOKEN, model.getToken());
		cv.put(HEAD_IMG, model.getHeadImg());
		cv.put(NICKNAME, model.getNickname());
		int v = updateDb.update(RELATION_TAB_NAME, cv, 
				PHONE+"=?", 
				new String[]{model.getMobile()+""});
		LogUtil.error("执行更新操作:"+model.getMobile()+";影响行数："+v);
		if (updateDb.isOpen()) {
			updateDb.close();
		}
	}
	
	/**
	 * The id is matched as text against the _id column; nothing is removed when no row matches.
	 */
	public void deleteRelation(String id){
		SQLiteDatabase deleteDb = getWritableDatabase();
		deleteDb.delete(RELATION_TAB_NAME, ID+"=?", new String[]{id});
		 if (deleteDb.isOpen()) {
		       deleteDb.close(); 
		    }
	}
	
	/**
	 * Deletes all rows and returns how many went, e.g. 1 after a normal login, 0 on an empty
	 * table.
	 */
	public int clearUserInfo(){
		SQLiteDatabase deletedDb = getWritableDatabase();
		int i = deletedDb.delete(RELATION_TAB_NAME, null, null);
		LogUtil.error("执行delete操作:"+";影响行数："+i);
		if (deletedDb.isOpen()) {
			deletedDb.close();
		}
		return i;
	}
	
	/**
	 * With no filter this yields the user only while the table holds exactly one row; with zero or
	 * several rows the table is emptied and null comes back.
	 */
	public UserInfo queryUserInfo(){
		return queryRelation(null, null);
	}
	
}
