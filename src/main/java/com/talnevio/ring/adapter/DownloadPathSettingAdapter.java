package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnevio.ringtwo.R;

import java.util.List;

/**
 * 下载路径设置：当前目录下的文件夹列表
 */
public class DownloadPathSettingAdapter extends BaseAdapter {

	private List<String> list;
	private LayoutInflater inflater;

	public DownloadPathSettingAdapter(Context context, List<String> list) {
		super();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_download_path_setting, parent, false);
		}
		TextView folderName = (TextView) convertView.findViewById(R.id.folderName);
		folderName.setText(list.get(position));
		return convertView;
	}
}
