package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.talnevio.ringtwo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 搜索框的自动完成：从搜索记录中找出包含所输入文字的项，最多 maxMatch 项，不重复
 */
public class SearchTextAdapter extends BaseAdapter implements Filterable {

	/** 全部搜索记录 */
	private List<String> list;
	/** 当前匹配的记录 */
	private List<String> matches = new ArrayList<String>();
	private int maxMatch;
	private LayoutInflater inflater;
	private Filter filter;

	public SearchTextAdapter(Context context, List<String> list, int maxMatch) {
		super();
		this.list = list;
		this.maxMatch = maxMatch;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return matches.size();
	}

	@Override
	public String getItem(int position) {
		return matches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_text, parent, false);
		}
		TextView searchText = (TextView) convertView.findViewById(R.id.searchText);
		searchText.setText(matches.get(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<String> result = new ArrayList<String>();
					if (constraint != null) {
						String key = constraint.toString().toLowerCase(Locale.getDefault());
						for (String text : list) {
							if (result.size() >= maxMatch) {
								break;
							}
							if (text != null && text.toLowerCase(Locale.getDefault()).contains(key)
									&& !result.contains(text)) {
								result.add(text);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					matches = (List<String>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return filter;
	}
}
