/*
 * Keeps push messages as one JSON array under the pushList key of the appInfo shared preferences,
 * and uses Gson to turn it into a list of PushMessage and back. Every method reads and parses the
 * whole stored string; the write methods then change the list in memory and write the whole array
 * back with commit, which saves before it returns. Messages are matched by uuid for update and
 * delete, and by phone for filtering. A missing or unparsable stored value counts as no list:
 * queries then return an empty list, and updates and deletes return false.
 */
package com.talnevio.ring.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.util.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PushHelper2 {

    private SharedPreferences preferences;
    private Gson gson = new Gson();

    // 推送列表的存储键
    private static final String PREFERENCES_KEY = "pushList";

    public PushHelper2(Context context) {
        preferences = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE);
    }

    // ===============删除===================
    public boolean deletePush(String uuid) {
        if (ToolsUtil.isStringNullOrEmpty(uuid)) {
            return false;
        }

        // With nothing saved, the default is an empty string, and Gson returns null for empty
        // input, which is why pushList is checked for null below; a JsonSyntaxException is caught
        // and also leaves it null.
        String preStr = preferences.getString(PREFERENCES_KEY, "");
        List<PushMessage> pushList = null;
        try {
            pushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        if (pushList != null) {
            PushMessage model = null;
            for (PushMessage e : pushList) {
                // Calling equals on the argument rather than on the stored uuid means a stored
                // message with a null uuid simply fails to match.
                if (uuid.equals(e.getUuid())) {
                    // 找到了，从列表中删除
                    model = e;
                    break;
                }
            }
            if (model != null) {
                // Only one entry is removed per call, so later messages with the same uuid stay in
                // the list.
                pushList.remove(model);
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(pushList)).commit();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean deletePush(PushMessage pushModel) {
        if (pushModel == null) {
            return false;
        }

        String preStr = preferences.getString(PREFERENCES_KEY, "");
        List<PushMessage> pushList = null;
        try {
            pushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        if (pushList != null) {
            PushMessage model = null;
            for (PushMessage e : pushList) {
                // A stored message with a null uuid never matches, and when pushModel has a null
                // uuid nothing matches at all.
                if (e.getUuid() != null && e.getUuid().equals(pushModel.getUuid())) {
                    // 找到了，从列表中删除
                    model = e;
                    break;
                }
            }
            if (model != null) {
                pushList.remove(model);
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(pushList)).commit();
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // ===============查询===================
    /**
     * 查询推送消息
     * 
     * @return
     */
    public List<PushMessage> queryPush() {
        String preStr = preferences.getString(PREFERENCES_KEY, "");
        // A new list is always returned, so callers get an empty list, never null, when nothing is
        // stored or parsing fails.
        List<PushMessage> pushList = new ArrayList<PushMessage>();
        List<PushMessage> newPushList = null;

        try {
            newPushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        if (newPushList != null) {
            pushList.addAll(newPushList);
        }

        return pushList;
    }

    /**
     * 查询推送消息
     * 
     * @return
     */
    public String queryPushString() {
        return gson.toJson(queryPush());
    }

    /**
     * 根据手机号查询推送消息
     * */
    public List<PushMessage> queryPushByPhoneNumber(String number) {
        String preStr = preferences.getString(PREFERENCES_KEY, "");
        List<PushMessage> pushList = new ArrayList<PushMessage>();
        List<PushMessage> newPushList = null;

        try {
            newPushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        if (newPushList != null) {
            // When ToolsUtil.isStringNullOrEmpty accepts number, every message is returned;
            // otherwise only messages whose phone equals it exactly are kept, so messages without
            // a phone are left out.
            if (ToolsUtil.isStringNullOrEmpty(number)) {
                pushList.addAll(newPushList);
            } else {
                for (PushMessage model : newPushList) {
                    if (number.equals(model.getPhone())) {
                        pushList.add(model);
                    }
                }
            }
        }

        return pushList;
    }

    /**
     * 查询推送消息
     * 
     * @return
     */
    public String queryPushStringByPhoneNumber(String number) {
        return gson.toJson(queryPushByPhoneNumber(number));
    }

    // =======插入======
    public boolean insertPush(PushMessage pushModel) {
        if (pushModel == null) {
            return false;
        }

        // 获取已保存的推送数据列表
        String preStr = preferences.getString(PREFERENCES_KEY, "");
        List<PushMessage> pushList = null;
        try {
            pushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        // A missing or unparsable list starts a new one, so the first insert stores a one-element
        // array. The new message is added at the end with no check for an existing uuid, so
        // inserting the same message twice stores two copies.
        if (pushList == null) {
            pushList = new ArrayList<PushMessage>();
        }

        // 将新数据与原来列表中的数据合并
        pushList.add(pushModel);

        // 保存
        preferences.edit().putString(PREFERENCES_KEY, gson.toJson(pushList)).commit();
        return true;
    }

    // ===============更新===================
    public boolean updatePush(PushMessage pushModel) {
        if (pushModel == null) {
            return false;
        }

        // 获取已保存的推送数据列表
        String preStr = preferences.getString(PREFERENCES_KEY, "");
        List<PushMessage> pushList = null;
        try {
            pushList = gson.fromJson(preStr, new TypeToken<List<PushMessage>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
        }

        if (pushList != null) {
            // 先在列表中查找是否存在相应的数据
            int index = -1;
            for (int i = 0; i < pushList.size(); i++) {
                if (pushList.get(i).getUuid() != null && pushList.get(i).getUuid().equals(pushModel.getUuid())) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                // The whole stored message at the first matching index is replaced by pushModel
                // rather than merged field by field; when nothing matches, false is returned and
                // nothing is written.
                pushList.set(index, pushModel);
                // 保存
                preferences.edit().putString(PREFERENCES_KEY, gson.toJson(pushList)).commit();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stores the given JSON text as it is and replaces the whole list; when
     * ToolsUtil.isStringNullOrEmpty accepts it, an empty string is stored, which later reads treat
     * as no list. Text that Gson cannot parse as a list makes the queries return an empty list
     * until it is overwritten.
     */
    public void updatePush(String pushListStr) {
        // 保存
        preferences.edit().putString(PREFERENCES_KEY, ToolsUtil.isStringNullOrEmpty(pushListStr) ? "" : pushListStr).commit();
    }

}
