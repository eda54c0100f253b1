/*
 * Keeps a SQLite table of downloaded ringtones. Each row is keyed by an autoincrement _id and
 * looked up by download URL, and holds carrier codes, ring/alarm/notification flags, progress,
 * state and a local path. Each method that touches the database takes the writable database, does
 * one operation and closes it again, and all of them run under the instance lock, either directly
 * or through a synchronized caller. insertDownload checks by URL whether a row already exists and
 * turns a repeat into an update. queryDownload returns only rows whose file still sits directly in
 * the app's music folder and removes the other rows on a background thread.
 */
package com.talnevio.ring.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 铃声设置 管理
 */
@Deprecated
public class RingtoneHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "talnevio_ring_ring.db";// 数据库名
    private static final String RELATION_TAB_NAME = "ring_relation";// 关联表名
    private static final int DATABASE_VERSION = 1;// 数据库版本号

    /**
     * Column names used for the CREATE statement, projections, ContentValues keys and where
     * clauses. onCreate only runs when the database file is first created and onUpgrade does
     * nothing, so changing a name here leaves existing tables with the old columns.
     */
    private final String ID = "_id";// 编号
    private final String MUSIC_NAME = "musicname";// 铃声名称
    private final String MUSIC_ID = "musicid";// 音乐id
    private final String URL_ADDRESS = "url";// 铃声下载地址
    private final String AUTHOR = "author";// 铃声歌手
    private final String STATE = "state";// 铃声下载状态

    private final String DOWNLOAD_PERCENT = "percent";// 下载百分比
    private final String CHINATELECOM = "chinatelecom";// 中国电信
    private final String CHINAMOBILE = "chinamobile";// 中国移动
    private final String CHINAUNICOM = "chinaunicom";// 中国联通
    private final String CHINATELECOMPAYTYPE = "paytype_tele";// 中国电信计费类型
    private final String CHINAMOBILEPAYTYPE = "paytype_mobile";// 中国移动计费类型
    private final String CHINAUNICOMPAYTYPE = "paytype_unicom";// 中国联通计费类型

    private final String SETRING = "setring";// 是否设置为铃声
    private final String SETALARM = "setalarm";// 是否设置为闹铃
    private final String SETNOTIFICATION = "setnotification";// 是否设置为通知音

    private final String SIZE = "size";// 文件大小
    private final String PATH = "path";// 文件路径
    private final String MUSIC_TIME = "musicPlayTime";// 音乐时长

    /**
     * Used to resolve the music folder when filtering query results and to show the toast when a
     * URL is inserted twice.
     */
    private Context context;

    public RingtoneHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless if the table is already there. URL is NOT
        // NULL because rows are matched by URL, and the three set* flags default to 0, meaning not
        // set.
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(RELATION_TAB_NAME).append("( ");
        sql.append(ID).append("	INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(MUSIC_NAME).append(" VARCHAR NOT NULL,");
        sql.append(MUSIC_ID).append(" VARCHAR NOT NULL,");
        sql.append(CHINATELECOM).append(" VARCHAR,");
        sql.append(CHINATELECOMPAYTYPE).append(" VARCHAR,");
        sql.append(CHINAMOBILE).append(" VARCHAR,");
        sql.append(CHINAMOBILEPAYTYPE).append(" VARCHAR,");
        sql.append(CHINAUNICOM).append(" VARCHAR,");
        sql.append(CHINAUNICOMPAYTYPE).append(" VARCHAR,");
        sql.append(SETRING).append(" INTEGER DEFAULT 0,");
        sql.append(SETALARM).append(" INTEGER DEFAULT 0,");
        sql.append(SETNOTIFICATION).append(" INTEGER DEFAULT 0,");
        sql.append(URL_ADDRESS).append(" VARCHAR(500) NOT NULL ,");
        sql.append(PATH).append(" VARCHAR  ,");
        sql.append(MUSIC_TIME).append(" VARCHAR NOT NULL,");
        sql.append(STATE).append(" INTEGER  DEFAULT 0,");
        sql.append(DOWNLOAD_PERCENT).append(" INT  DEFAULT 0,");
        // SQLite gives the type name LONG numeric affinity, which still stores whole numbers as
        // integers, so getLong in queryDownload reads the size back unchanged.
        sql.append(SIZE).append(" LONG  DEFAULT 0,");
        sql.append(AUTHOR).append(" VARCHAR");
        sql.append(")");
        db.execSQL(sql.toString());
        LogUtil.error("RingHelper onCreate=" + sql.toString());
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 删除关系
     *
     * @param id
     *            下载列表编号
     */
    public synchronized void deleteRelation(String id) {
        // Removes the row with this _id; an id that is not present changes nothing. The database
        // is closed afterwards, so the next call on this helper reopens it.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(RELATION_TAB_NAME, ID + "=?", new String[] { id });
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * 查询下载铃声数据
     *
     * @param selection
     *            SQL查询语句，可包含“?”
     * @param selectionArgs
     *            “?”替换的数据
     * @return 本地文件仍存在的下载铃声
     */
    public synchronized List<DownloadRingtone> queryDownload(String selection,
                                                String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        List<DownloadRingtone> downloadRingModels = new ArrayList<DownloadRingtone>();
        // Rows come back newest first because of ID desc. A null selection returns every row, as
        // queryDown uses it.
        Cursor cursor = db.query(RELATION_TAB_NAME, new String[] { ID,
                        MUSIC_NAME, MUSIC_ID, AUTHOR, SIZE, CHINAMOBILE,
                        CHINATELECOM, CHINAUNICOM, CHINATELECOMPAYTYPE,
                        CHINAMOBILEPAYTYPE, CHINAUNICOMPAYTYPE, DOWNLOAD_PERCENT,
                        URL_ADDRESS, STATE, SETRING, SETALARM, SETNOTIFICATION,
                        PATH, MUSIC_TIME}, selection, selectionArgs, null, null,
                ID + "  desc");
        if (cursor != null) {
            LogUtil.error("查询的下载列表数量=" + cursor.getCount());
            // An empty result returns the empty list at once, skipping the file check and the
            // cleanup thread.
            if (cursor.getCount() <= 0) {
                cursor.close();
                db.close();
                return downloadRingModels;
            }
            cursor.moveToFirst();
            do {
                DownloadRingtone model = new DownloadRingtone();
                model.setId(cursor.getString(cursor.getColumnIndex(ID)));
                model.setMusicId(cursor.getString(cursor
                        .getColumnIndex(MUSIC_ID)));
                model.setMusicName(cursor.getString(cursor
                        .getColumnIndex(MUSIC_NAME)));
                model.setChinaTelecom(cursor.getString(cursor
                        .getColumnIndex(CHINATELECOM)));
                model.setChinaMobile(cursor.getString(cursor
                        .getColumnIndex(CHINAMOBILE)));
                model.setChinaMobilePayType(cursor.getString(cursor
                        .getColumnIndex(CHINAMOBILEPAYTYPE)));
                model.setChinaTelecomPayType(cursor.getString(cursor
                        .getColumnIndex(CHINATELECOMPAYTYPE)));
                model.setPercent(cursor.getInt(cursor
                        .getColumnIndex(DOWNLOAD_PERCENT)));
                model.setUrl(cursor.getString(cursor
                        .getColumnIndex(URL_ADDRESS)));
                model.setAuthor(cursor.getString(cursor.getColumnIndex(AUTHOR)));
                model.setState(cursor.getInt(cursor.getColumnIndex(STATE)));
                model.setCompleteSize(cursor.getLong(cursor
                        .getColumnIndex(SIZE)));
                model.setPath(cursor.getString(cursor.getColumnIndex(PATH)));
                model.setMusicPlayTime(cursor.getString(cursor
                        .getColumnIndex(MUSIC_TIME)));
                // Index 0 is ring, 1 alarm and 2 notification, the same layout insertDownload
                // writes as 1/0. Any nonzero stored value counts as set.
                boolean[] types = new boolean[3];
                if (cursor.getInt(cursor.getColumnIndex(SETRING)) == 0) {
                    types[0] = false;
                } else {
                    types[0] = true;
                }
                if (cursor.getInt(cursor.getColumnIndex(SETALARM)) == 0) {
                    types[1] = false;
                } else {
                    types[1] = true;
                }
                if (cursor.getInt(cursor.getColumnIndex(SETNOTIFICATION)) == 0) {
                    types[2] = false;
                } else {
                    types[2] = true;
                }
                model.setTypes(types);
                downloadRingModels.add(model);
            } while (cursor.moveToNext());
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (db.isOpen()) {
            db.close();
        }
        // Splits the rows: kept rows go to ringModels, all others go to deleteModels. A null path,
        // a file outside the music folder, and a missing file are all dropped from the result.
        List<DownloadRingtone> ringModels = new ArrayList<DownloadRingtone>();
        final List<DownloadRingtone> deleteModels = new ArrayList<DownloadRingtone>();
        for (DownloadRingtone model : downloadRingModels) {
            String path = model.getPath();
            if (path != null) {
                File file = new File(path);
                LogUtil.error("文件存储路径：" + file.getPath());
                LogUtil.error("file.getParent()=" + file.getParent());
                LogUtil.error("SimpleConstants.MusicPath(context="
                        + BaseConstants.musicPath(context));
                // Compares the parent folder plus a trailing separator with musicPath. For
                // /a/music/x.mp3 the left side is "/a/music/", so the row is kept only if
                // musicPath is exactly that text. A file in a subfolder of the music folder has a
                // different parent and is treated as foreign.
                if ((file.getParent() + File.separator).equals(BaseConstants
                        .musicPath(context))) {
                    boolean exists = file.exists();
                    if (exists) {
                        LogUtil.error("下载列表中的文件存在：" + model.getMusicName()
                                + ";加入已存在列表");
                        ringModels.add(model);
                    } else {
                        LogUtil.error("下载列表中的文件不存在：" + model.getMusicName()
                                + ";加入删除列表");
                        deleteModels.add(model);
                    }
                } else {
                    deleteModels.add(model);
                    LogUtil.error("不是下载音乐列表中的文件：" + model.getMusicName());
                }
            } else {
                deleteModels.add(model);
                LogUtil.error("路径不存在：" + model.getMusicName());
            }

        }
        // 在后台删除失效的下载记录
        new Thread(new Runnable() {
            @Override
            public void run() {
                // deleteDownload is synchronized on this helper, so the thread waits until
                // queryDownload has returned and released the lock. It then removes stale rows by
                // _id one at a time, opening and closing the database for each.
                for (DownloadRingtone model : deleteModels) {
                    LogUtil.error("ringhelper 删除 数据库资料："
                            + model.getMusicName());
                    deleteDownload(model);
                }
            }
        }).start();
        // Returned without waiting for the cleanup thread. A query made right away reads the stale
        // rows again, filters them out again and may start a second deletion of the same ids,
        // which then affects 0 rows.
        return ringModels;
    }

    /**
     * 检查数据库中是否存在
     * 
     * @param model
     * @return 是否已存在此条数据
     */
    private boolean isHas(DownloadRingtone model) {
        // Looks up by URL only, so any existing row with the same URL counts as a match, and a
        // null cursor counts as no match. The database is closed on both paths before returning.
        SQLiteDatabase db = getWritableDatabase();
        String selection = URL_ADDRESS + "=?";
        String[] selectionArgs = new String[] { model.getUrl() };
        Cursor cursor = db.query(RELATION_TAB_NAME, new String[] { ID },
                selection, selectionArgs, null, null, null);
        boolean hasRecord = false;
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (db.isOpen()) {
                db.close();
            }
            hasRecord = count != 0;
        } else {
            if (db.isOpen()) {
                db.close();
            }
            hasRecord = false;
        }
        return hasRecord;
    }

    /**
     * 查询所有下载铃声
     */
    public List<DownloadRingtone> queryDown() {
        // Null selection and args select every row, so this returns all downloads whose file is
        // still present in the music folder.
        return queryDownload(null, null);
    }

    /**
     * 添加下载铃声 关联到数据表
     * 
     * @param model
     */
    public synchronized void insertDownload(DownloadRingtone model) {
        // A null model does nothing and opens no database.
        if (model != null) {
            // isHas 会关闭数据库，需在其之后再获取
            boolean has = isHas(model);
            SQLiteDatabase db = getWritableDatabase();
            LogUtil.error("检查数据库是否已存在：" + has);
            // A URL already in the table is not inserted again. The user is told the file is
            // local, and the existing row takes this model's percent, state, path and play time
            // through the same open database.
            if (has) {
                ToolsUtil.makeToast(context, "文件已存在于本地，跳过下载");
                update(model, db);
            } else {
                ContentValues values = new ContentValues();
                values.put(MUSIC_ID, model.getMusicId());
                values.put(MUSIC_NAME, model.getMusicName());
                values.put(MUSIC_NAME, model.getMusicName());
                values.put(CHINATELECOM, model.getChinaTelecom());
                values.put(CHINAMOBILE, model.getChinaMobile());
                values.put(CHINATELECOMPAYTYPE, model.getChinaTelecomPayType());
                values.put(CHINAMOBILEPAYTYPE, model.getChinaMobilePayType());
                values.put(AUTHOR, model.getAuthor());
                values.put(SIZE, model.getCompleteSize());
                // New rows start at 0 percent and state 0 whatever the model holds; progress is
                // written later through update.
                values.put(DOWNLOAD_PERCENT, 0);
                values.put(STATE, 0);
                values.put(PATH, model.getPath());
                values.put(MUSIC_TIME, model.getMusicPlayTime());
                values.put(URL_ADDRESS, model.getUrl());
                // getTypes() must hold at least three entries in ring, alarm, notification order,
                // matching what queryDownload reads back.
                if (model.getTypes()[0]) {
                    values.put(SETRING, 1);
                } else {
                    values.put(SETRING, 0);
                }
                if (model.getTypes()[1]) {
                    values.put(SETALARM, 1);
                } else {
                    values.put(SETALARM, 0);
                }
                if (model.getTypes()[2]) {
                    values.put(SETNOTIFICATION, 1);
                } else {
                    values.put(SETNOTIFICATION, 0);
                }
                LogUtil.error("准备插入数据库");
                // insert returns the new row id, or -1 on failure. The result is only logged and
                // the caller is not told.
                long insert = db.insert(RELATION_TAB_NAME, null,
                        values);
                LogUtil.error("准备插入数据库2");
                LogUtil.error(model.getMusicName() + "插入数据库insert="
                        + insert + (insert != -1 ? "完成" : "失败"));
            }

            if (db != null && db.isOpen()) {
                LogUtil.error("关闭close");
                db.close();
            }
        }
    }

    /**
     * 更新下载信息
     * 
     * @param model
     */
    public synchronized void update(DownloadRingtone model) {
        // Rows are matched by URL, not by _id, so the model's URL must equal the one stored at
        // insert time for any row to change.
        if (model != null) {
            SQLiteDatabase db = getWritableDatabase();
            update(model, db);
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * 更新下载信息
     * 
     * @param model
     */
    private void update(DownloadRingtone model, SQLiteDatabase db) {
        // Writes only progress, state, path and play time; names, carrier fields and flags stay as
        // first inserted. Works on the caller's open database and leaves closing to the caller.
        if (model != null) {
            ContentValues values = new ContentValues();
            values.put(DOWNLOAD_PERCENT, model.getPercent());
            values.put(STATE, model.getState());
            values.put(PATH, model.getPath());
            values.put(MUSIC_TIME, String.valueOf(model.getMusicPlayTime()));
            StringBuffer whereClause = new StringBuffer();
            whereClause.append(URL_ADDRESS);
            whereClause.append("=? ");
            LogUtil.error("whereClause.toString()=" + whereClause.toString());
            LogUtil.error("model.getUrl()=" + model.getUrl());
            int update = db.update(RELATION_TAB_NAME, values,
                    whereClause.toString(),
                    new String[] { model.getUrl()+"" });
            // 0 means no row has this URL; nothing is inserted in that case.
            LogUtil.error("update=" + update);
        }
    }

    /**
     * 删除下载关系
     * 
     * @param model
     */
    public synchronized void deleteDownload(DownloadRingtone model) {
        // The id comes from the _id column as read by queryDownload, so a model never read from
        // the table has no row to delete.
        SQLiteDatabase db = getWritableDatabase();
        int delete = db.delete(RELATION_TAB_NAME, ID + "=?",
                new String[] { model.getId() });
        LogUtil.error("删除下载关系,name:" + model.getMusicName() + ",影响行数：" + delete);
        if (db.isOpen()) {
            db.close();
        }

    }

}
