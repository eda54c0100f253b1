/*
 * Stores contact name and phone pairs in one SQLite table in a database file of its own, and reads
 * them back as Contacts objects. Each public method opens the writable database, runs one
 * operation inside a transaction and closes the database before returning, so no connection is
 * held between calls. onCreate builds the table when the database is first opened, and onUpgrade
 * runs only when DATABASE_VERSION rises above the version already stored on the device.
 */
package com.talnevio.ring.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnevio.ring.model.Contacts;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneNumberUploadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人电话号码号段
 */
public class PhoneNumberHelper extends SQLiteOpenHelper {

    // 数据库常量
    private static final String DATABASE_NAME = "talnevio_ring_phone.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int DATABASE_VERSION = 1;

    // 联系人表
    private final String RELATION_TAB_NAME = "phone_num";
    public final String ID = "_id";
    public static final String PHONE = "phone";
    public final String NAME = "name";
    /**
     * Kept from the constructor so that onUpgrade can pass it to the phone number check.
     */
    private Context context;

    public PhoneNumberHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        LogUtil.error("PhoneNumBerHelper  s, context=" + context.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.error("PhoneNumBerHelper 创建数据库Ohone");
        // 创建联系人表
        StringBuffer bd = new StringBuffer();
        // The built statement is CREATE TABLE IF NOT EXISTS phone_num(_id INTEGER PRIMARY KEY
        // AUTOINCREMENT,phone VARCHAR NOT NULL, name VARCHAR ), so an insert without a phone
        // fails, while name may be null.
        bd.append("CREATE TABLE IF NOT EXISTS ");
        bd.append(RELATION_TAB_NAME);
        bd.append("(");
        bd.append(ID);
        bd.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        bd.append(PHONE);
        bd.append(" VARCHAR NOT NULL, ");
        bd.append(NAME);
        bd.append(" VARCHAR ");
        bd.append(")");
        db.execSQL(bd.toString());
        LogUtil.error("PhoneNumBerHelper bd=" + bd.toString());
    }

    /**
     * 查询号段
     * */
    public List<Contacts> queryRelation(String selection, String[] selectionArgs) {
        // selection and selectionArgs go straight to SQLiteDatabase.query, so null for both
        // returns every row, which is what queryNumber passes.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String[] columns = new String[] {
                ID, PHONE, NAME
        };
        List<Contacts> list = new ArrayList<Contacts>();

        Cursor cursor = db.query(RELATION_TAB_NAME, columns, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // With no rows the empty list is returned early, and this check also stops the
            // do-while below from reading a row that does not exist.
            if (cursor.getCount() == 0) {
                cursor.close();
                db.endTransaction();
                db.close();
                return list;
            }
            do {
                Contacts contacts = null;

                // Column indexes are looked up again for each row, and each row's name and phone
                // become the contact's name and tel.
                int index_name = cursor.getColumnIndex(NAME);
                int index_phone = cursor.getColumnIndex(PHONE);
                contacts = new Contacts();
                contacts.setName(cursor.getString(index_name));
                contacts.setTel(cursor.getString(index_phone));

                list.add(contacts);

            } while (cursor.moveToNext());

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (db.isOpen()) {
            db.endTransaction();
            db.close();
        }
        return list;
    }

    public List<Contacts> queryNumber() {
        return queryRelation(null, null);
    }

    /**
     * 插入号段
     * */
    public void insertRelation(Contacts contacts) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(PHONE, contacts.getTel());
        values.put(NAME, contacts.getName());

        db.insert(RELATION_TAB_NAME, null, values);
        // Marking the transaction successful before endTransaction is what commits the insert;
        // without this step the row would be rolled back.
        db.setTransactionSuccessful();

        if (db.isOpen()) {
            db.endTransaction();
            db.close();
        }
    }

    public void deleteRelation(String phone) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String[] whereArgs = new String[] {
                phone
        };
        // The phone value is bound to the ? placeholder, so every row with exactly that phone is
        // removed, and nothing changes if no row matches.
        db.delete(RELATION_TAB_NAME, PHONE + "=" + "?", whereArgs);
        db.setTransactionSuccessful();
        if (db.isOpen()) {
            db.endTransaction();
            db.close();
        }
    }

    public void clearRelation(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // A null where clause deletes every row in the table.
        db.delete(RELATION_TAB_NAME, null, null);
        db.setTransactionSuccessful();
        if (db.isOpen()) {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the name column to an existing table, then runs the phone number check with the
        // context saved by the constructor.
        String sql = "alter table  phone_num  add  name varchar";
        db.execSQL(sql);
        
        // 执行手机号码检测操作
        new PhoneNumberUploadUtil(context).checkMobile();
    }
}
