/*
 * Keeps push messages in a SQLite table in a database of their own, with a read flag for each
 * message, and returns them newest first. queryRelation is the single read path: queryPushMsg and
 * queryPushMsgByMobile only build the selection they pass to it. The write methods insert a
 * message, change its read flag by id, delete one row or clear the whole table. Every method opens
 * the writable database and closes it before returning.
 */
package com.talnevio.ring.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PushHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "talnevio_ring_push.db";
    /**
     * Raising this value makes SQLiteOpenHelper run onUpgrade on databases that already exist.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String RELATION_TAB_NAME = "push_msg";
    private static final String ID = "_id";
    private static final String CONTENT = "content";
    private static final String TIME = "time";
    private static final String PHONE = "phone";
    private static final String URL = "url";
    private static final String TYPE = "type";
    /**
     * The read flag is stored as the text "true" or "false" rather than as a number:
     * insertRelation and updateRelation write it that way, and queryRelation reads it back by
     * comparing with "false".
     */
    private static final String ISREAD = "isread";

    public PushHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 推送消息表
        StringBuffer bd = new StringBuffer();
        bd.append("CREATE TABLE IF NOT EXISTS ");
        bd.append(RELATION_TAB_NAME);
        bd.append("(");
        bd.append(ID);
        bd.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        bd.append(PHONE);
        bd.append(" VARCHAR,");
        bd.append(CONTENT);
        bd.append(" VARCHAR  NOT NULL,");
        bd.append(URL);
        bd.append(" VARCHAR ,");
        bd.append(ISREAD);
        bd.append(" BOOLEAN  ,");
        bd.append(TYPE);
        bd.append(" VARCHAR  NOT NULL,");
        bd.append(TIME);
        // insertRelation never sets time, so each row takes the local date and time at the moment
        // of insert, in the form YYYY-MM-DD HH:MM:SS.
        bd.append("  TIMESTAMP default (datetime('now', 'localtime'))  ");

        bd.append(")");

        db.execSQL(bd.toString());

    }

    // ===============查询===================
    /**
     * 根据查询条件查询推送消息
     * */
    public List<PushMessage> queryRelation(String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] columns = new String[] {
                ID, PHONE, CONTENT, TIME, URL, TYPE, ISREAD
        };
        List<PushMessage> list = new ArrayList<PushMessage>();

        // Ordering by time desc puts the newest message first; because the datetime text runs from
        // the year down to the second, sorting the strings also sorts by date.
        Cursor cursor = db.query(RELATION_TAB_NAME, columns, selection, selectionArgs, null, null, TIME + " desc");
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                db.close();
                return list;
            }
            do {
                PushMessage message = new PushMessage();

                int index_id = cursor.getColumnIndex(ID);
                int index_phone = cursor.getColumnIndex(PHONE);
                int index_content = cursor.getColumnIndex(CONTENT);
                int index_time = cursor.getColumnIndex(TIME);
                int index_type = cursor.getColumnIndex(TYPE);
                int index_isread = cursor.getColumnIndex(ISREAD);

                message.setId(cursor.getInt(index_id));
                message.setPhone(cursor.getString(index_phone));
                message.setContent(cursor.getString(index_content));
                message.setTime(cursor.getString(index_time));
                message.setType(cursor.getString(index_type));
                // Any stored value other than "false" is read as true.
                if (cursor.getString(index_isread).equals("false")) {
                    message.setIsRead(false);
                } else {
                    message.setIsRead(true);
                }
                list.add(message);

            } while (cursor.moveToNext());

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (db.isOpen()) {
            db.close();
        }
        return list;
    }

    /**
     * 查询所有推送信息
     * 
     * @return
     */
    public List<PushMessage> queryPushMsg() {
        return queryRelation(null, null);
    }

    /**
     * 查询指定手机号或未指定手机号的推送信息
     * 
     * @return
     */
    public List<PushMessage> queryPushMsgByMobile(String mobile) {
        // The built selection is phone=? or phone="" or phone is null, and mobile is bound to the
        // ? placeholder.
        StringBuffer bd = new StringBuffer();
        bd.append(PHONE);
        bd.append("=? or ");
        bd.append(PHONE);
        bd.append("=\"\" or ");
        bd.append(PHONE);
        bd.append(" is null");

        return queryRelation(bd.toString(), new String[] {
                mobile
        });
    }

    /**
     * 插入推送信息
     * */
    public void insertRelation(PushMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PHONE, message.getPhone());
        values.put(CONTENT, message.getContent());
        values.put(TYPE, message.getType());
        // The boolean is turned into text here so that it matches the comparison in queryRelation.
        values.put(ISREAD, message.getIsRead() ? "true" : "false");

        // insert returns the new row id, or -1 if the insert failed; the value is only logged.
        long row = db.insert(RELATION_TAB_NAME, null, values);
        LogUtil.error("insert push msg=" + row + ";Type =" + message.getType());
        if (db.isOpen()) {
            db.close();
        }
    }

    public void updateRelation(PushMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(ISREAD, message.getIsRead() ? "true" : "false");
        // Only isread changes. The row is found by the message id turned into a string, and update
        // holds the number of rows changed, which is 0 if no row has that id.
        int update = db.update(RELATION_TAB_NAME, values, ID + "=?", new String[] {
                message.getId() + ""
        });
        LogUtil.error("更新：" + message.getType() + ";update=" + update);
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Removes the row whose _id equals the given string; nothing happens if no row matches.
     */
    public void deleteRelation(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(RELATION_TAB_NAME, ID + "=?", new String[] {
                id
        });
        if (db.isOpen()) {
            db.close();
        }
    }

    public void clearRelation(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every push message.
        db.delete(RELATION_TAB_NAME, null, null);
        if (db.isOpen()) {
            db.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE ....");
    }

}
