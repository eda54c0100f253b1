/*
 * Lets the user browse folders, starting at FileUtil.getPath, and pick one as the ringtone
 * download path. pathStack holds each opened folder ending in a separator, and pathScroll holds
 * the matching scroll position. folderList holds the subfolder names the adapter shows. Opening a
 * folder pushes onto both stacks and Back pops both. Confirming sends message 100180 with the top
 * path to the Handler, and the restore-default button sends the same code with an empty string.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.adapter.DownloadPathSettingAdapter;
import com.talnevio.ring.model.ListViewScroll;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PinyinCharacterParser;
import com.talnevio.ringtwo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DownloadPathSettingDialog
{

	/** activity执行环境 */
	private Context context;
	/** Handler */
	private Handler handler;
	/** 设置对话框 */
	private Dialog dialog;
	/** 目录堆栈 */
	private List<String> pathStack;
	/** 每个目录下ListView的滚动位置 */
	private List<ListViewScroll> pathScroll;
	/** 目录下的文件夹列表 */
	private List<String> folderList;
	/** 汉字转换成拼音的类 */
	private PinyinCharacterParser parser;
	/** 文件夹适配器 */
	private DownloadPathSettingAdapter adapter;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param handler
	 */
	public DownloadPathSettingDialog(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 构造对话框
	 */
	@SuppressLint("InflateParams")
	public void buildDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_download_path_setting, null);

		// The comparator in enterPath uses parser, so it must be set before the first enterPath
		// call.
		parser = PinyinCharacterParser.getInstance();

		final EditText path = (EditText) view.findViewById(R.id.path);
		String root = FileUtil.getPath(context);
		// Appends a separator if one is missing, because child paths are built by plain
		// concatenation. For example, "/sdcard" becomes "/sdcard/", and a child then becomes
		// "/sdcard/Music/".
		if (!File.separator.equals(root.substring(root.length() - 1, root.length())))
		{
			root += File.separator;
		}
		path.setText(root);

		final LinearLayout noResourcesFound = (LinearLayout) view.findViewById(R.id.noResourcesFound);
		TextView nrf_title = (TextView) view.findViewById(R.id.nrf_title);
		nrf_title.setText("该目录下没有文件夹");
		view.findViewById(R.id.nrf_refresh).setVisibility(View.GONE);

		final ImageView backImg = (ImageView) view.findViewById(R.id.backImg);
		final TextView tvBack = (TextView) view.findViewById(R.id.tvBack);
		final ListView listView = (ListView) view.findViewById(R.id.listView);

		final LinearLayout back = (LinearLayout) view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// With only the root on the stack, Back does nothing.
				if (pathStack.size() > 1)
				{
					pathStack.remove(pathStack.size() - 1);
					pathScroll.remove(pathScroll.size() - 1);
					// Back at the root, the back button is drawn disabled.
					if (pathStack.size() == 1)
					{
						backImg.setImageResource(R.drawable.download_setting_back_disabled);
						tvBack.setTextColor(Color.parseColor("#BDBDBD"));
						back.setBackgroundColor(0);
					}
					path.setText(pathStack.get(pathStack.size() - 1));
					path.setSelection(path.getText().toString().length());
					folderList.clear();
					folderList.addAll(enterPath(pathStack.get(pathStack.size() - 1)));
					adapter.notifyDataSetChanged();
					// Restores the scroll position saved when the user left this folder.
					ListViewScroll lvs = pathScroll.get(pathScroll.size() - 1);
					LogUtil.info("firstVisiblePosition=" + lvs.getFirstVisiblePosition() + ", top=" + lvs.getTop());
					listView.setSelectionFromTop(lvs.getFirstVisiblePosition(), lvs.getTop());
					// This folder's earlier listing held the child just left, so the list replaces
					// the empty notice.
					if (listView.getVisibility() == View.GONE)
					{
						noResourcesFound.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Saves the current folder's scroll state before leaving it. The first visible
				// row's top is the pixel offset, or 0 when no row is shown.
				View v = listView.getChildAt(0);
				pathScroll.set(pathScroll.size() - 1, new ListViewScroll(listView.getFirstVisiblePosition(), v == null ? 0 : v.getTop()));
				// Child path = current path + name + separator. For example, "/sdcard/" and
				// "Music" give "/sdcard/Music/".
				String pathStr = pathStack.get(pathStack.size() - 1) + folderList.get(position) + File.separator;
				LogUtil.info("pathStr=" + pathStr);
				pathStack.add(pathStr);
				// A newly opened folder starts scrolled to the top.
				pathScroll.add(new ListViewScroll(0, 0));
				path.setText(pathStr);
				path.setSelection(pathStr.length());
				backImg.setImageResource(R.drawable.download_setting_back);
				tvBack.setTextColor(Color.parseColor("#000000"));
				back.setBackgroundResource(R.drawable.list_item_press_1);
				folderList.clear();
				folderList.addAll(enterPath(pathStr));
				adapter.notifyDataSetChanged();
				listView.setSelectionFromTop(0, 0);
				// A folder with no subfolders swaps the list for the "no folders" notice.
				if (folderList.size() == 0)
				{
					listView.setVisibility(View.GONE);
					noResourcesFound.setVisibility(View.VISIBLE);
				}
				else
				{
					noResourcesFound.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

			}
		});
		// Set up after the listeners are attached but before show, so no click can fire while they
		// are still null.
		pathStack = new ArrayList<String>();
		pathScroll = new ArrayList<ListViewScroll>();
		folderList = new ArrayList<String>();
		pathStack.add(root);
		pathScroll.add(new ListViewScroll(0, 0));
		folderList.addAll(enterPath(pathStack.get(0)));
		adapter = new DownloadPathSettingAdapter(context, folderList);
		listView.setAdapter(adapter);

		TextView ok = (TextView) view.findViewById(R.id.ok);
		ok.setText("确认路径");
		ok.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Message message = null;
				// The path sent is the folder currently open, not a tapped row.
				LogUtil.info("selectedPath=" + pathStack.get(pathStack.size() - 1));
				if (handler != null)
				{
					message = new Message();
					message.what = 100180;
					message.obj = pathStack.get(pathStack.size() - 1);
					handler.sendMessage(message);
				}
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.cancel).setVisibility(View.GONE);
		view.findViewById(R.id.d1).setVisibility(View.GONE);
		view.findViewById(R.id.d2).setVisibility(View.VISIBLE);
		TextView custom = (TextView) view.findViewById(R.id.custom);
		custom.setVisibility(View.VISIBLE);
		custom.setText("恢复默认");
		custom.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Message message = null;
				if (handler != null)
				{
					message = new Message();
					message.what = 100180;
					// The empty string is the value sent for "restore default".
					message.obj = "";
					handler.sendMessage(message);
				}
				dialog.dismiss();
			}
		});

		dialog = new DialogUtil().buildSettingDialog(context, view, "设置铃声下载路径", true, true, true, 1, 0, false);
		dialog.show();
	}

	/**
	 * 进入目录
	 * 
	 * @param path
	 *            路径
	 * @return
	 */
	private List<String> enterPath(String path)
	{
		File file = new File(path);
		File[] files = file.listFiles();
		List<String> list = new ArrayList<String>();
		// A null listing, such as for an unreadable path, gives an empty list.
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					// Names starting with a dot are left out.
					if (!f.getName().startsWith("."))
					{
						list.add(f.getName());
					}
				}
			}
			Collections.sort(list, new Comparator<String>()
			{

				@Override
				public int compare(String o1, String o2)
				{
					// Orders folders by comparing parser.getSpelling of each lower-cased name, not
					// the raw strings.
					return parser.getSpelling(o1.toLowerCase(Locale.getDefault())).compareTo(parser.getSpelling(o2.toLowerCase(Locale.getDefault())));
				}
			});
			return list;
		}
		else
		{
			return list;
		}
	}
}
