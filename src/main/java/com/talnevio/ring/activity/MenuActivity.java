/*
 * Shows a paged list of menus fetched by POST from a remote endpoint, with pull-down refresh,
 * pull-up paging, a retry button and a two-press back exit. getData posts the current page, reads
 * a JSON envelope whose message field holds a JSON list of Menu, appends the items to the shared
 * data list and posts a what code to MyHandler. MyHandler then refreshes the adapter, ends the
 * refresh gesture and switches between the spinner, the list and the empty view. The refresh
 * callbacks set page and downOrUpstate before calling getData, and its callback reads them. A
 * broadcast receiver patches the like or praise count of one item by position.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.MenuAdapter;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends ParentActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private MyHandler handler;
	private ListView listView;
	private MenuAdapter adapter;
	private List<Menu> data;

	private PullToRefreshListView pullDownView;
	/**
	 * Next page number to request; starts at 0, is reset to 0 by pull-down and retry, and advances
	 * only when a page parses to a non-null list.
	 */
	private int page = 0;
	/**
	 * Set to 2 by pull-down and 1 by pull-up; only the value 2 is tested, and it makes a
	 * successful load on a non-empty list clear the list first.
	 */
	private int downOrUpstate = 0;

	private Animation rotate;
	private ImageView progressImg;
	private TextView progressTitle;
	private LinearLayout noResourcesFound;
	private RelativeLayout pullDownViewParent;
	private BroadcastReceiver receiver;

	/**
	 * Time of the last counted back press, compared against a 2000 ms window.
	 */
	private long exitTime;
	private int exitCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		initObj(this);
		MobclickAgent.onEvent(this, "enter_menu_activity");
		handler = new MyHandler(this);
		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		pullDownViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
		noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
		progressImg = (ImageView) findViewById(R.id.progress_img);
		progressTitle = (TextView) findViewById(R.id.progress_title);
		progressImg.startAnimation(rotate);

		// Retry hides both the list and the empty view and restarts the spinner before reloading
		// from page 0.
		findViewById(R.id.nrf_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						noResourcesFound.setVisibility(View.GONE);
						pullDownViewParent.setVisibility(View.GONE);
						progressImg.startAnimation(rotate);
						progressImg.setVisibility(View.VISIBLE);
						progressTitle.setVisibility(View.VISIBLE);
						page = 0;
						getData();
					}
				});

		pullDownView = (PullToRefreshListView) findViewById(R.id.pull_down_view);
		pullDownView.setOnRefreshListener2(this);
		listView = pullDownView.getRefreshableView();

		data = new ArrayList<Menu>();

		adapter = new MenuAdapter(this, data);
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.list_item_press_1);
		listView.setDrawSelectorOnTop(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MenuActivity.this,
						MenuDetailActivity.class);
				// List rows are shifted down by one to get the data index, so row 3 opens
				// data.get(2).
				intent.putExtra("data", (Serializable) data.get(position - 1));
				intent.putExtra("position", position - 1);
				startActivity(intent);
			}
		});

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts whose broadcastType is 0 or absent are applied.
				if (intent.getIntExtra("broadcastType", 0) == 0) {
					int position = intent.getIntExtra("position", -1);
					// Drops a missing position (default -1) or one past the end; with 5 items only
					// 0 to 4 pass.
					if (position < 0 || position > data.size() - 1) {
						return;
					}

					Menu model = data.get(position);

					if ("com.talnevio.menuCollectionChanged".equals(intent
							.getAction())) {
						int num = intent.getIntExtra("num", -1);
						// A num of -1 means the extra was absent, so the stored count stays as it
						// was.
						if (num != -1) {
							model.setLikecount(num);
						}

					} else if ("com.talnevio.menuPraiseChanged"
							.equals(intent.getAction())) {
						int num = intent.getIntExtra("num", -1);
						if (num != -1) {
							model.setPraiseCount(num);
						}
					}

					data.set(position, model);
					adapter.notifyDataSetChanged();
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.menuCollectionChanged");
		filter.addAction("com.talnevio.menuPraiseChanged");
		registerReceiver(receiver, filter);

		getData();
	}

	/**
	 * Posts the current page and routes each outcome to a handler message, so view updates happen
	 * in MyHandler rather than here.
	 */
	private void getData() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("page", page + "");
		LogUtil.info("page=" + page);
		finalHttp.post("http://api.ringtones.example/iface/publicity_collections", ajaxParams,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("getData onSuccess=" + t);
						String code = "";
						String message = "";
						JSONObject jObj = null;
						try {
							jObj = new JSONObject(t);
							code = jObj.getString("code");
							message = jObj.getString("message");
						} catch (JSONException e) {
							// Unparseable text, or text without code or message, ends the load
							// like an empty result: 100000 hides the spinner and shows the list or
							// the empty view.
							handler.sendEmptyMessage(100000);
							return;
						}

						if ("SUCCESS".equals(code)) {
							List<Menu> tempData = null;
							// A malformed message leaves tempData null, so nothing is appended and
							// page does not advance.
							try {
								tempData = gson.fromJson(message,
										new TypeToken<List<Menu>>() {
										}.getType());
							} catch (JsonSyntaxException e) {
							}

							// An empty list means a first load, or one after a failure, so 100000
							// is sent to leave the spinner state whatever the outcome.
							if (data.size() == 0) {
								if (tempData != null) {
									data.addAll(tempData);
									page++;
								}
								handler.sendEmptyMessage(100000);
							} else {
								Message msg = new Message();
								// A pull-down clears the old items and sends 100001, which leads
								// to the full view reset. A pull-up sends 100002, which only
								// redraws, and shows a toast when the page came back empty.
								if (downOrUpstate == 2) {
									data.clear();
									msg.what = 100001;
								} else {
									msg.what = 100002;
									if (tempData == null || tempData.size() == 0) {
										ToolsUtil.makeToast(MenuActivity.this,
												"下面没有了");
									}
								}
								if (tempData != null) {
									data.addAll(tempData);
									page++;
								}
								handler.sendMessage(msg);
							}
						} else {
							handler.sendEmptyMessage(100000);
						}
					}

					@Override
					public void onFailure(String s, int errorNo,
							String strMsg) {
						LogUtil.error("getData onFailure=" + strMsg + " ("
								+ errorNo + ")");
						// Any failure ends with 100000, and an errorNo of 0 also shows a network
						// toast.
						if (errorNo == 0) {
							ToolsUtil.makeToast(MenuActivity.this, "网络好像不太给力哦");
						}
						handler.sendEmptyMessage(100000);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Expects the parent to be a TabLayoutActivity and sets its title from the fourth entry of
		// tab_strings.
		TabLayoutActivity tab = (TabLayoutActivity) getParent();
		String[] titles = getResources().getStringArray(R.array.tab_strings);
		tab.setTopTitle(titles[3]);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press shows a toast and records the time. A second press within 2000 ms
		// broadcasts the exit action. A later second press counts as a new first press: presses at
		// 0 and 1500 ms exit, while presses at 0 and 2500 ms only toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitCount++;

			if (exitCount == 1) {
				LogUtil.error("1");
				ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
				exitTime = System.currentTimeMillis();
			} else if (exitCount == 2) {
				// 判断两次点击退出的时间差距

				if ((System.currentTimeMillis() - exitTime) > 2000) {
					LogUtil.error("2");
					ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
					exitTime = System.currentTimeMillis();
					// 设置为1
					exitCount = 1;
				} else {
					LogUtil.error("3");
					sendBroadcast(new Intent("com.talnevio.exitApplication"));
				}

			}
			// Consuming every back press keeps the default handling from finishing the activity.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// 下拉刷新，刷新数据清空，页数置0
		downOrUpstate = 2;
		// The list is not cleared here; the clear happens in the success callback, so the old
		// items stay visible until the new page arrives.
		page = 0;
		getData();
	}

	@Override
	public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// 上拉加载 获取下一页数据
		downOrUpstate = 1;
		// page is left as is, so the request asks for the page after the last one loaded.
		getData();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly, so queued messages don't keep a destroyed activity alive; a
	 * message arriving after collection is ignored.
	 */
	static class MyHandler extends Handler {

		private WeakReference<MenuActivity> reference;

		public MyHandler(MenuActivity mActivity) {
			reference = new WeakReference<MenuActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {

			MenuActivity mActivity = reference.get();
			if (mActivity == null) {
				return;
			}
			switch (msg.what) {
			case 100002:
				mActivity.adapter.notifyDataSetChanged();
				mActivity.pullDownView.onRefreshComplete();
				break;
			case 100001:
				// Re-posts 100000 so a pull-down refresh gets the same spinner, adapter and
				// empty-view reset as a first load.
				mActivity.handler.sendEmptyMessage(100000);
				break;
			case 100000:
				mActivity.progressImg.setVisibility(View.GONE);
				mActivity.progressImg.clearAnimation();
				mActivity.progressTitle.setVisibility(View.GONE);
				mActivity.adapter.notifyDataSetChanged();
				mActivity.pullDownView.onRefreshComplete();
				// Shows the empty view with its retry button only when no items are held.
				if (mActivity.data.size() == 0) {
					mActivity.pullDownViewParent.setVisibility(View.GONE);
					mActivity.noResourcesFound.setVisibility(View.VISIBLE);
				} else {
					mActivity.noResourcesFound.setVisibility(View.GONE);
					mActivity.pullDownViewParent.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
}
