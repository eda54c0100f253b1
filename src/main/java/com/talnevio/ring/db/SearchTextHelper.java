/*
 * Stores the search history as a JSON array of strings in a private preferences file, capped at 50
 * entries. insert reads the list through search, prepends the new text and writes the list back,
 * and delete removes the key.
 */
package com.talnevio.ring.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SearchTextHelper {

    /**
     * History is a JSON array of strings under "search_text" in the "talnevio_search" file, newest
     * first.
     */
    private SharedPreferences preferences;

    private Gson gson = new Gson();

    public SearchTextHelper(Context context) {
        preferences = context.getSharedPreferences("talnevio_search",
                Context.MODE_PRIVATE);
    }

    /**
     * 添加搜索记录
     * @param text
     *            搜索关键词
     */
    public void insert(String text) {
        List<String> search = search();
        // At 50 or more entries only the first 49 are kept before the new text goes in front, so a
        // full list of 50 is saved back as 50 entries. Duplicates are not removed, so repeating a
        // search stores it twice.
        if (search.size() >= 50) {
            search = search.subList(0, 49);
        }
        // subList is a view of the ArrayList from search, so adding at 0 grows the view and
        // gson.toJson writes exactly those entries.
        search.add(0, text);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("search_text", gson.toJson(search));
        edit.commit();
        edit.clear();
    }

    /**
     * 删除搜索记录
     */
    public void delete() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("search_text");
        edit.commit();
        edit.clear();
    }

    /**
     * 查询
     *
     * @return 搜索记录，无数据时，长度为0的集合
     */
    public List<String> search() {
        String json = preferences.getString("search_text", "");
        List<String> list = new ArrayList<String>();
        // An empty string skips parsing, and malformed JSON is ignored, so both yield an empty
        // list.
        if (!"".equals(json)) {
            List<String> listTemp = null;
            try {
                listTemp = gson.fromJson(json,
                        new TypeToken<List<String>>() {
                        }.getType());
            } catch (JsonSyntaxException e) {
            }
            if (listTemp != null) {
                list.addAll(listTemp);
            }
        }
        return list;
    }
}
