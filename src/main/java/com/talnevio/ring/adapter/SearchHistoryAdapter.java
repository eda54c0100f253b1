package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnevio.ring.activity.SearchActivity;
import com.talnevio.ringtwo.R;

import java.util.List;

/**
 * 搜索历史列表
 */
public class SearchHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	private LayoutInflater inflater;

	public SearchHistoryAdapter(Context context, List<String> list) {
		super();
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_search_history, parent, false);
		}
		TextView historyText = (TextView) convertView.findViewById(R.id.historyText);
		historyText.setText(list.get(position));
		// 删除这一条
		convertView.findViewById(R.id.deleteHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SearchActivity) context).deleteHistory(position);
			}
		});
		return convertView;
	}
}
