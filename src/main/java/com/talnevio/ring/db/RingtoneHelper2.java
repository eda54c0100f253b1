/*
 * Keeps the download list as one JSON array of DownloadRingtoneParent objects under the key
 * downloadRingList in the appInfo preferences file. Every method reads and parses the whole array,
 * changes it in memory and writes the whole array back with commit. Entries are matched by
 * musicId. queryDownload converts each stored object to a DownloadRingtone through
 * MusicModelConvertTool, while insert and update convert the other way.
 */
package com.talnevio.ring.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.DownloadRingtoneParent;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 铃声设置 管理
 * <p>
 * 替代原使用sqlite的数据库
 * </p>
 */
public class RingtoneHelper2 {

    private SharedPreferences preferences;

    private static final String PREFERENCES_KEY = "downloadRingList";

    /**
     * One Gson instance serves all reads and writes of the array.
     */
    private Gson gson = new Gson();

    public RingtoneHelper2(Context context) {
        preferences = context.getSharedPreferences("appInfo",
                Context.MODE_PRIVATE);
    }

    /**
     * 删除下载关系
     *
     * @param musicId
     *            音乐编号
     */
    public boolean deleteDownload(String musicId) {
        // A null or empty id returns false without reading storage.
        if (ToolsUtil.isStringNullOrEmpty(musicId)) {
            return false;
        }
        // An empty stored string makes Gson return null, and malformed JSON is caught and ignored,
        // so both cases end in the false branch below without writing anything.
        String jsonArray = preferences.getString(PREFERENCES_KEY, "");
        List<DownloadRingtoneParent> list = null;
        try {
            list = gson.fromJson(jsonArray,
                    new TypeToken<List<DownloadRingtoneParent>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
        }

        DownloadRingtoneParent model = null;
        if (list != null) {
            for (DownloadRingtoneParent bean : list) {
                // Only the first entry with this id is removed. Calling equals on the argument
                // means a stored entry with no id never matches.
                if (musicId.equals(bean.getMusicId())) {
                    model = bean;
                    break;
                }
            }
            if (model != null) {
                list.remove(model);
                // commit writes synchronously, but its result is not checked, so true is returned
                // once the entry was found.
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(list))
                        .commit();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 删除下载关系
     *
     * @param data
     *            下载列表项
     */
    public boolean deleteDownload(DownloadRingtone data) {
        if (data == null) {
            return false;
        }
        String jsonArray = preferences.getString(PREFERENCES_KEY, "");
        List<DownloadRingtoneParent> list = null;
        try {
            list = gson.fromJson(jsonArray,
                    new TypeToken<List<DownloadRingtoneParent>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
        }

        DownloadRingtoneParent model = null;
        if (list != null) {
            for (DownloadRingtoneParent bean : list) {
                // Compares the stored entry's musicId with the item's musicId, removing only the
                // first match.
                if (bean.getMusicId().equals(data.getMusicId())) {
                    model = bean;
                    break;
                }
            }
            if (model != null) {
                list.remove(model);
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(list))
                        .commit();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 查询下载铃声数据
     *
     * 无结果时，返回长度为0的集合。
     */
    public List<DownloadRingtone> queryDownload() {
        // Results keep the stored order, which is insertion order because insertDownload appends.
        String jsonArray = preferences.getString(PREFERENCES_KEY, "");
        List<DownloadRingtone> downloadRingModels = new ArrayList<DownloadRingtone>();
        List<DownloadRingtoneParent> list = null;
        try {
            list = gson.fromJson(jsonArray,
                    new TypeToken<List<DownloadRingtoneParent>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
        }
        // A null list from empty or unreadable data gives the empty collection.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DownloadRingtoneParent temp = list.get(i);
                downloadRingModels.add(MusicModelConvertTool
                        .getDownloadRingModel(temp));
            }
            return downloadRingModels;
        } else {
            return downloadRingModels;
        }
    }

    /**
     * 添加下载铃声
     *
     * @param model
     *            下载列表项
     * @return true: 添加成功
     */
    public boolean insertDownload(DownloadRingtone model) {
        if (model == null) {
            return false;
        }
        List<DownloadRingtoneParent> list = null;
        String jsonArray = preferences.getString(PREFERENCES_KEY, "");
        try {
            list = gson.fromJson(jsonArray,
                    new TypeToken<List<DownloadRingtoneParent>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
        }
        // Starting a fresh list when storage is empty or unreadable means unreadable data is
        // replaced by a one-entry array on this write.
        if (list == null) {
            list = new ArrayList<DownloadRingtoneParent>();
        }
        // Appends without checking for an existing musicId. If an id is added twice,
        // updateDownload and deleteDownload act only on the first of the two entries.
        list.add(MusicModelConvertTool.getDownloadRingModelParent(model));
        preferences.edit().putString(PREFERENCES_KEY, gson.toJson(list))
                .commit();
        return true;
    }

    /**
     * 更新下载信息
     *
     * @param model
     *            下载列表项
     * @return true：更新成功；false：更新失败
     */
    public boolean updateDownload(DownloadRingtone model) {
        if (model == null) {
            return false;
        }
        String jsonArray = preferences.getString(PREFERENCES_KEY, "");
        List<DownloadRingtoneParent> list = null;
        try {
            list = gson.fromJson(jsonArray,
                    new TypeToken<List<DownloadRingtoneParent>>() {
                    }.getType());
        } catch (JsonSyntaxException e) {
        }
        // Stays -1 when no entry has this musicId; the list is then not written back and false is
        // returned.
        int position = -1;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DownloadRingtoneParent modelParent = list.get(i);
                if (modelParent.getMusicId().equals(model.getMusicId())) {
                    position = i;
                    break;
                }
            }
            if(position != -1){
                // Replaces the whole stored entry with the converted model, so every field is
                // overwritten, not only progress.
                list.set(position,
                        MusicModelConvertTool.getDownloadRingModelParent(model));
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(list))
                        .commit();
                return true;
            }else{
                return false;
            }
        } else {
            return false;
        }
    }
}
