/*
 * Runs the search tab's first screen, which switches between a saved keyword-history panel and a
 * hot-music list fetched over HTTP. History is a JSON string array kept in the "appInfo"
 * preferences under "searchKeywordHistory", mirrored in historyData and its adapter. Focusing the
 * edit box shows history, and the history footer's button switches back to the hot list.
 * Submitting a keyword records it, then opens SearchListActivity with type 0 and the keyword.
 * Every hot-list request path ends with a HAD_CONNECT_NET message, which stops the spinner and
 * picks the list or the empty view. A broadcast receiver lives from onCreate to onDestroy.
 */
package com.talnevio.ring.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.adapter.SearchHistoryAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.db.SearchTextHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索一级UI界面
 */
@SuppressLint("InflateParams")
public class SearchActivity extends ParentActivity {

	// 搜索Edit
	private EditText edittext;
	private InputMethodManager imm;
	// 清除文字按钮
	private ImageView clearText;
	// 搜索按钮
	private TextView searchBtn;
	// WeakReferenceHandler
	private MyHandler handler;
	private LinearLayout noResourcesFound;
	private ImageView progressImg;
	private TextView progressTitle;
	private Animation rotate;
	private BroadcastReceiver receiver;
	private String searchString;
	/**
	 * Keywords loaded from SearchTextHelper; new ones are prepended here and inserted into the
	 * helper in the same step, so both stay free of duplicates.
	 */
	private List<String> list;
	/**
	 * Oldest keyword first, newest last, at most 15 entries; each change is written back to
	 * preferences.
	 */
	private List<String> historyData;
	private SearchTextHelper shared;
	private SharedPreferences preferences;
	// 历史搜索
	private ListView historyList;
	private SearchHistoryAdapter historyAdapter;
	private RelativeLayout historyTitle;
	// 热门搜索
	private RelativeLayout hotTitle;
	private RelativeLayout hotListParent;
	private ListView hotList;
	private MusicAdapter hotAdapter;
	private List<MusicInfo> hotData;
	/**
	 * True while the hot adapter's playing row is on screen; the scroll listener and setUpdateUI
	 * change it.
	 */
	private boolean updateUI = true;
	/**
	 * exitCount and exitTime drive the two-press back-key exit in onKeyDown.
	 */
	private int exitCount = 0;
	private long exitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initObj(this);
		// 统计
		MobclickAgent.onEvent(this, "enter_search_activity");
		handler = new MyHandler(this);
		// Keeps the keyboard closed when the screen opens, so the hot panel shows first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		historyTitle = (RelativeLayout) findViewById(R.id.historyTitle);
		hotTitle = (RelativeLayout) findViewById(R.id.hotTitle);
		historyList = (ListView) findViewById(R.id.historyList);
		preferences = getSharedPreferences("appInfo", MODE_PRIVATE);
		String jsonArray = preferences.getString("searchKeywordHistory", "");
		LogUtil.info("jsonArray=" + jsonArray);
		historyData = new ArrayList<String>();
		historyAdapter = new SearchHistoryAdapter(this, historyData);
		View header = LayoutInflater.from(this).inflate(R.layout.history_list_footer, null);
		// This handler uses imm, searchBtn, noResourcesFound and hotListParent, which are assigned
		// further down in onCreate, so it depends on clicks arriving after onCreate returns.
		header.findViewById(R.id.exitSearchHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(searchBtn.getWindowToken(), 0);
				edittext.setText("");
				edittext.clearFocus();
				clearText.setVisibility(View.GONE);
				historyTitle.setVisibility(View.GONE);
				historyList.setVisibility(View.GONE);
				hotTitle.setVisibility(View.VISIBLE);
				// Same list-or-empty-view choice that MyHandler makes after a fetch.
				if (hotData.size() != 0) {
					noResourcesFound.setVisibility(View.GONE);
					hotListParent.setVisibility(View.VISIBLE);
				} else {
					hotListParent.setVisibility(View.GONE);
					noResourcesFound.setVisibility(View.VISIBLE);
				}
			}
		});
		// Added before setAdapter, and as non-selectable, so it is not reported as an item;
		// because it sits after the rows, item positions index historyData directly.
		historyList.addFooterView(header, null, false);
		historyList.setAdapter(historyAdapter);
		historyList.setSelector(R.drawable.list_item_press_1);
		historyList.setDrawSelectorOnTop(true);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Fills the box with the chosen keyword, puts the cursor at its end, then reuses
				// the search button's path.
				edittext.setText(historyData.get(position));
				edittext.setSelection(historyData.get(position).length());
				clearText.setVisibility(View.VISIBLE);
				searchBtn.performClick();
			}
		});
		// Malformed JSON is swallowed and leaves historyData empty; for example "[\"a\",\"b\"]"
		// yields two entries in that order.
		if (!ToolsUtil.isStringNullOrEmpty(jsonArray)) {
			List<String> array = null;
			try {
				array = gson.fromJson(jsonArray, new TypeToken<List<String>>() {
				}.getType());
			} catch (JsonSyntaxException e) {
			}
			if (array != null) {
				historyData.addAll(array);
			}
			historyAdapter.notifyDataSetChanged();
		}
		// The spinner starts at once because getHotData is called at the end of onCreate.
		rotate = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.progress_rotate);
		progressImg = (ImageView) findViewById(R.id.progress_img);
		progressTitle = (TextView) findViewById(R.id.progress_title);
		progressImg.startAnimation(rotate);
		noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
		findViewById(R.id.nrf_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry: hides both result views, restarts the spinner and fetches again;
				// MyHandler hides the spinner when the request ends.
				noResourcesFound.setVisibility(View.GONE);
				hotListParent.setVisibility(View.GONE);
				progressImg.startAnimation(rotate);
				progressImg.setVisibility(View.VISIBLE);
				progressTitle.setVisibility(View.VISIBLE);
				getHotData();
			}
		});
		hotListParent = (RelativeLayout) findViewById(R.id.listViewParent);
		hotList = (ListView) findViewById(R.id.listView);
		hotData = new ArrayList<MusicInfo>();
		hotAdapter = new MusicAdapter(this, hotData, false);
		hotList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: playing row 7 with rows 3 to 10 visible gives true; scrolling to rows
				// 12 to 20 gives false.
				if (hotData.size() != 0 && hotAdapter.getPlayingPosition() >= hotList.getFirstVisiblePosition()
						&& hotAdapter.getPlayingPosition() <= hotList.getLastVisiblePosition()) {
					updateUI = true;
				} else {
					updateUI = false;
				}
			}
		});
		hotList.setAdapter(hotAdapter);
		edittext = (EditText) findViewById(R.id.search_edit);
		imm = (InputMethodManager) edittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		clearText = (ImageView) findViewById(R.id.clearText);
		shared = new SearchTextHelper(this);
		list = shared.search();
		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus switches panels; losing it changes nothing, so the footer
				// button is what restores the hot list.
				if (hasFocus) {
					hotTitle.setVisibility(View.GONE);
					hotListParent.setVisibility(View.GONE);
					historyTitle.setVisibility(View.VISIBLE);
					historyList.setVisibility(View.VISIBLE);
				}
			}
		});
		edittext.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Both the down and up events of Enter are consumed, but the search fires only on
				// ACTION_UP, so one press gives one search.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						searchBtn.performClick();
					}
					flag = true;
				}
				return flag;
			}
		});
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (edittext.getText().toString().length() > 0) {
					clearText.setVisibility(View.VISIBLE);
				} else {
					clearText.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edittext.setText("");
				clearText.setVisibility(View.GONE);
			}
		});
		searchBtn = (TextView) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text shows a toast and refocuses the box, which also switches to the
				// history panel.
				searchString = edittext.getText().toString();
				if (ToolsUtil.isStringNullOrEmpty(searchString)) {
					ToolsUtil.makeToast(SearchActivity.this, "请输入搜索内容");
					edittext.requestFocus();
				} else {
					TalneVioStatistics.onEvent("点击","搜索");
					// History gets the text as typed, while list, the helper and the started
					// screen get it with spaces removed; "a b" is saved to history as "a b" and
					// searched as "ab".
					addHistory(searchString);
					searchString = searchString.replace(" ", "");
					edittext.setText(searchString);
					edittext.setSelection(searchString.length());
					// Only unseen keywords are prepended and stored, which keeps the helper free
					// of repeats.
					if (!list.contains(searchString)) {
						list.add(0, searchString);
						shared.insert(searchString);
					}
					Intent intent = new Intent(SearchActivity.this, SearchListActivity.class);
					intent.putExtra("type", 0);
					intent.putExtra("content", searchString);
					startActivity(intent);
					searchBtn.requestFocus();
				}
			}
		});
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
					// 19: playback was started from this search screen
					if (19 == intent.getIntExtra("playingActivity", -1)) {
						hotAdapter.lastPlayingHolderReset();
						hotAdapter.lastMenuOpenedHolderReset();
					}
				} else if ("com.talnevio.addSearchHistory".equals(intent.getAction())) {
					// Lets other screens add a keyword through the same dedupe and 15-entry cap.
					addHistory(intent.getStringExtra("history"));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.globalStopPlaying");
		filter.addAction("com.talnevio.addSearchHistory");
		registerReceiver(receiver, filter);
		getHotData();
	}

	private void getHotData() {
		// The response must hold string fields "code" and "message", where "message" is itself a
		// JSON array of MusicInfo. If either field is missing, hotData is left as it was;
		// otherwise it is cleared first, so a non-"SUCCESS" code or an unparsable message ends in
		// the empty view.
		finalHttp.get("http://api.ringtone.example/iface/hot/list", new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("getHotData onSuccess=" + t);
				String code, message;
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					handler.sendEmptyMessage(MyHandler.HAD_CONNECT_NET);
					return;
				}

				hotData.clear();
				if ("SUCCESS".equals(code)) {
					List<MusicInfo> musicInfos = null;
					try {
						musicInfos = gson.fromJson(message, new TypeToken<List<MusicInfo>>() {
						}.getType());
					} catch (JsonSyntaxException e) {
					}
					if (musicInfos != null) {
						for (int i = 0; i < musicInfos.size(); i++) {
							hotData.add(musicInfos.get(i));
						}
					}
				}
				handler.sendEmptyMessage(MyHandler.HAD_CONNECT_NET);
			}

			@Override
			public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("getHotData onFailure=" + strMsg + " (" + errorNo + ")");
				// Only errorNo 0 shows the network toast, but every failure still posts the
				// message so the spinner stops.
				if(errorNo==0){
					ToolsUtil.makeToast(SearchActivity.this, "网络好像不太给力哦");
				}
				handler.sendEmptyMessage(MyHandler.HAD_CONNECT_NET);
			}
		});
	}

	/**
	 * 添加历史搜索
	 * 
	 * @param history
	 */
	private void addHistory(String history) {
		// An existing equal entry is removed first so the keyword moves to the end instead of
		// appearing twice. With 15 entries and a new keyword, index 0 (the oldest) is dropped and
		// the new one appended, keeping 15. commit() writes the preference synchronously.
		for (int i = 0; i < historyData.size(); i++) {
			if (history.equals(historyData.get(i))) {
				historyData.remove(i);
				break;
			}
		}
		if (historyData.size() >= 15) {
			historyData.remove(0);
		}
		historyData.add(history);
		historyAdapter.notifyDataSetChanged();
		preferences.edit().putString("searchKeywordHistory", gson.toJson(historyData)).commit();
	}

	/**
	 * 移除历史搜索
	 * 
	 * @param position
	 */
	public void deleteHistory(int position) {
		// position must be a valid historyData index, or remove throws IndexOutOfBoundsException;
		// the stored JSON is rewritten to match.
		historyData.remove(position);
		historyAdapter.notifyDataSetChanged();
		preferences.edit().putString("searchKeywordHistory", gson.toJson(historyData)).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The activity must be hosted inside TabLayoutActivity; the title becomes the third entry
		// of tab_strings.
		TabLayoutActivity parentActivity = (TabLayoutActivity) getParent();
		parentActivity.setTopTitle(getResources().getStringArray(R.array.tab_strings)[2]);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Returning true for back ACTION_DOWN stops the default finish. Example: a press at 0 ms
		// shows the toast; a second at 1500 ms broadcasts the exit action; a second at 3000 ms
		// shows the toast again, restarts the timer and sets the count back to 1.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitCount++;
			if (exitCount == 1) {
				LogUtil.error("1");
				ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
				exitTime = System.currentTimeMillis();
			} else if (exitCount == 2) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					LogUtil.error("2");
					ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
					exitTime = System.currentTimeMillis();
					exitCount = 1;
				} else {
					LogUtil.error("3");
					Intent intent = new Intent("com.talnevio.exitApplication");
					sendBroadcast(intent);
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public boolean getUpdateUI() {
		return updateUI;
	}

	public void setUpdateUI(boolean updateUI) {
		this.updateUI = updateUI;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; a collected activity makes the message a no-op.
	 */
	static class MyHandler extends Handler {

		/**
		 * Sent when a hot-list request ends, whether it succeeded, failed or could not be parsed.
		 */
		private static final int HAD_CONNECT_NET = 100000;
		private WeakReference<SearchActivity> reference;

		public MyHandler(SearchActivity activity) {
			reference = new WeakReference<SearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case HAD_CONNECT_NET:
				activity.progressImg.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressTitle.setVisibility(View.GONE);
				activity.hotAdapter.notifyDataSetChanged();
				if (activity.hotData.size() == 0) {
					activity.hotListParent.setVisibility(View.GONE);
					activity.noResourcesFound.setVisibility(View.VISIBLE);
				} else {
					activity.noResourcesFound.setVisibility(View.GONE);
					activity.hotListParent.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
}
