package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnevio.ring.model.Comment;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.List;

/**
 * 歌单的评论列表：评论人、时间和内容
 */
public class CommentAdapter extends BaseAdapter {

	private List<Comment> list;
	private LayoutInflater inflater;

	public CommentAdapter(Context context, List<Comment> list) {
		super();
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Comment getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, parent, false);
		}
		Comment comment = list.get(position);
		((TextView) convertView.findViewById(R.id.userName)).setText(ToolsUtil.isStringNullOrEmpty(comment.getUserName()) ? "未知用户" : comment.getUserName());
		((TextView) convertView.findViewById(R.id.createTime)).setText(comment.getCreateTime());
		((TextView) convertView.findViewById(R.id.content)).setText(comment.getContent());
		return convertView;
	}
}
