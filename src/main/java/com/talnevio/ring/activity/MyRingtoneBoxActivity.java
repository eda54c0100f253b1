/*
 * Shows the user's ringtone box, marks the ring that is currently set, and lets the user set
 * another ring or delete entries one at a time or in a batch. userType picks one of two backends:
 * 0 calls RingbackManagerInterface on worker threads with ChinaMobileMusic items, and 2 sends
 * token-headed HTTP posts with ChinaTelecomMusic items. Loading runs in a fixed order:
 * getMyRingtone fetches the current ring id and then calls getData, which fills dataList, and
 * refreshShowList copies dataList into showList without the current ring. Every load path ends by
 * sending message 100000 to MyHandler, which hides the spinner and shows either the list or the
 * empty view. Batch deletes share the count, success and failure counters, which deleteCheck
 * compares to know when every request has answered.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtListRsp;
import com.cmsc.cmmusic.common.data.Result;
import com.cmsc.cmmusic.common.data.ToneInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.MyRingtoneBoxAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.DeleteDialog;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.ChinaMobileMusic;
import com.talnevio.ring.model.ChinaTelecomMusic;
import com.talnevio.ring.model.MyRingtoneInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的铃音盒
 */
public class MyRingtoneBoxActivity extends ParentActivity {

	/**
	 * Read from the launching intent's "userType" extra, with -1 as the default. The dispatchers
	 * handle only 0 and 2, so any other value makes loading, setting and deleting do nothing.
	 */
	private int userType;	//用户类型

	// 标题栏
	private TextView titleText, // 标题栏的标题
			titleAuthor; // 标题栏的作者
	private RelativeLayout titlePlayerParent; // 标题栏布局，用于显示播放器，有时会隐藏
	private PlayButton titleButtonPlay; // 标题栏的全局播放按钮
	private TextView titleName; // 播放器的歌名
	private Animation menuInHorizontal; // 水平方向出现的动画
	private Animation menuOutHorizontal; // 水平方向消失的动画
	private Animation menuInVertical; // 竖直方向出现的动画
	private Animation menuOutVertical; // 竖直方向消失的动画
	private Animation rotate; // 进度条动画
	private ImageView progressImg; // 进度条图像
	private TextView progressTitle, // 进度条下方的加载字样
			ringtoneCount, // 显示铃音数量的控件
			exitBatchManagement, // 取消批量管理按钮
			batchManagement; // 批量管理按钮
	private LinearLayout batchManagementFunc, // 批量管理模式下显示的功能布局，用以动画
			noResourcesFound; // 显示暂无资源的视图，用于异常处理
	private ImageView batchManagementIvDelete; // 删除图标
	private TextView batchManagementTvDelete; // 删除按钮中的文字
	private RelativeLayout batchManagementMenu, // 批量管理菜单所在布局，用以动画
			listViewParent; // ListView的外层布局
	private TextView batchManagementSelectAll, // 多选菜单的全选按钮
			setRingtone; // 设为当前彩铃按钮

	private boolean isMultiChoice = false; // 当前模式是否为批量管理模式
	/**
	 * -1 means no row is selected. deleteCheck puts it back to -1 after a batch summary.
	 */
	private int selectedPosition = -1; // 被点击的条目位置
	/**
	 * Holds every entry from the last load, including the ring currently set. refreshShowList
	 * rebuilds showList from this list, so an entry removed only from showList would reappear on
	 * the next rebuild.
	 */
	private List<Object> dataList; // 全部列表数据
	/**
	 * The same instance is handed to the adapter in onCreate, so it is only cleared and refilled
	 * in place. Assigning a new list here would leave the adapter drawing the old one.
	 */
	private List<Object> showList; // 实际显示的列表数据
	private LinearLayout batchManagementDelete; // 批量管理的删除菜单
	private MyRingtoneBoxAdapter adapter; // 列表适配器
	/**
	 * deleteCheck treats a batch as finished once success + failure equals count. Each delete
	 * callback path increments exactly one of the two.
	 */
	private int count, success, failure; // 计数器，因有多条资源同时删除时，需记录删除的多个线程是否全部完成，并根据删除情况给出提示
	private TextView tvMyRing, refresh;
	private DeleteDialog deleteDialog;
	/**
	 * Id of the ring currently set, written by ringMyCM or ringMyCT before they call getData.
	 * refreshShowList hides the entry with this id, and a null value hides nothing.
	 */
	private String ringId;
	private ListView listView;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It keeps the title-bar player in step
	 * with the player's broadcasts.
	 */
	private BroadcastReceiver receiver;

	/** 消息处理 **/
	static class MyHandler extends Handler {

		/**
		 * Held weakly so that messages still queued after the activity is gone do not keep it
		 * alive. handleMessage drops them once the reference is cleared.
		 */
		private WeakReference<MyRingtoneBoxActivity> reference;

		public MyHandler(MyRingtoneBoxActivity activity) {
			reference = new WeakReference<MyRingtoneBoxActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			MyRingtoneBoxActivity activity = reference.get();
			if (activity == null) {
				return;
			}

			// 100000 ends every load, whether or not data arrived, and redraws the list area from
			// showList. 100010 runs deleteItems for the rows that are currently checked.
			switch (msg.what) {
			case 100000:

				// Counts showList, so the current ring, which refreshShowList removes, is not
				// included. deleteItem later parses this exact text format back into a number.
				activity.ringtoneCount.setText("彩铃数量：" + activity.showList.size()
						+ " 首");

				activity.progressImg.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressTitle.setVisibility(View.GONE);
				activity.adapter.setCreateIsCheck(true);
				activity.adapter.notifyDataSetChanged();

				// The list or the empty view is chosen only after the adapter is refreshed. A box
				// holding nothing but the current ring gives an empty showList, so the empty view
				// shows.
				if (activity.showList.size() == 0) {
					activity.listViewParent.setVisibility(View.GONE);
					activity.noResourcesFound.setVisibility(View.VISIBLE);
				} else {
					activity.noResourcesFound.setVisibility(View.GONE);
					activity.listViewParent.setVisibility(View.VISIBLE);
				}
				break;
			case 100010:
				activity.deleteItems();
				break;
			default:
				break;
			}
		}
	}

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ringtone_box);
		initObj(this);

		MobclickAgent.onEvent(this, "enter_my_ringtone_box_activity");
		TalneVioStatistics.onEvent("用户", "铃音盒");

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("我的铃音盒");
		((TextView) findViewById(R.id.titleText2)).setText("我的铃音盒");
		((TextView) findViewById(R.id.tvBack)).setText("用户");
		// Leaves through ScreenManager rather than a plain finish. onDestroy then calls
		// popActivityWithoutFinish for the same activity.
		findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ScreenManager.popActivity(MyRingtoneBoxActivity.this);
					}
				});

		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		// Stops playback on every screen: the id of the playing activity is read and broadcast
		// first, and only then is the shared player from UserConstants destroyed.
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MyRingtoneBoxActivity.this,
						"use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");

				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(MyRingtoneBoxActivity.this).getPlayingActivity());
				sendBroadcast(intent);

				UserConstants.getPlayer(MyRingtoneBoxActivity.this).destroyPlaying();
			}
		});
		// If the shared player is neither stopped nor in error, the title bar shows the player
		// instead of the title text. Empty name or author values get fallback labels.
		if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);

			String nameStr = UserConstants.getPlayer(this).getMusicName();
			titleName
					.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);

			String authorStr = UserConstants.getPlayer(this).getAuthor();
			titleAuthor
					.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);

			titleButtonPlay.reset();

			// PLAYING drives the button through start and then prepared, and BUFFERING only
			// through start. These match the startBuffering and startPlaying broadcasts handled by
			// the receiver below; other states leave the button reset.
			switch (UserConstants.getPlayer(this).getPlayState()) {
			case AudioTrackPlayer.PLAYSTATE_PLAYING:
				titleButtonPlay.start();
				titleButtonPlay.prepared();
				break;
			case AudioTrackPlayer.PLAYSTATE_BUFFERING:
				titleButtonPlay.start();
				break;
			default:
				break;
			}
		}

		// Created before any load starts, because every load and delete path posts to it.
		handler = new MyHandler(this);
		userType = getIntent().getIntExtra("userType", -1);

		rotate = AnimationUtils.loadAnimation(this,
				R.anim.progress_rotate);

		progressImg = (ImageView) findViewById(R.id.progress_img);
		progressTitle = (TextView) findViewById(R.id.progress_title);
		// The spinner runs from here until a 100000 message hides it.
		progressImg.startAnimation(rotate);

		dataList = new ArrayList<Object>();
		showList = new ArrayList<Object>();
		adapter = new MyRingtoneBoxAdapter(this, showList);
		listViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
		listView = (ListView) findViewById(R.id.listView);
		listView.setSelector(R.drawable.list_item_press_1);
		listView.setDrawSelectorOnTop(true);
		listView.setAdapter(adapter);

		noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
		// Retries only the list query. ringId is kept from the earlier getMyRingtone, so the
		// current ring stays hidden.
		findViewById(R.id.nrf_refresh)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ringtoneCount.setText("彩铃数量：查询中...");
						noResourcesFound.setVisibility(View.GONE);
						listViewParent.setVisibility(View.GONE);
						progressImg.startAnimation(rotate);
						progressImg.setVisibility(View.VISIBLE);
						progressTitle.setVisibility(View.VISIBLE);
						getData();
					}
				});

		menuInHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_1);
		menuOutHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_1);
		menuInVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_2);
		menuOutVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_2);

		findViewById(R.id.batchManagementCollection).setVisibility(View.GONE);
		ringtoneCount = (TextView) findViewById(R.id.ringtoneCount);
		batchManagement = (TextView) findViewById(R.id.batchManagement);
		batchManagementFunc = (LinearLayout) findViewById(R.id.batchManagementFunc);
		exitBatchManagement = (TextView) findViewById(R.id.exitBatchManagement);
		exitBatchManagement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitMultiChoiceMode();
			}
		});
		// Batch mode is refused on an empty list, since there would be no rows to check.
		batchManagement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showList.size() == 0) {
					ToolsUtil
							.makeToast(MyRingtoneBoxActivity.this, "列表为空，无法进入批量管理模式");
				} else {
					startMultiChoiceMode();
				}
			}
		});

		batchManagementMenu = (RelativeLayout) findViewById(R.id.batchManagementMenu);
		batchManagementSelectAll = (TextView) findViewById(R.id.batchManagementSelectAll);
		batchManagementDelete = (LinearLayout) findViewById(R.id.batchManagementDelete);
		batchManagementIvDelete = (ImageView) findViewById(R.id.batchManagementIvDelete);
		batchManagementTvDelete = (TextView) findViewById(R.id.batchManagementTvDelete);
		batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own label holds the state: 全选 checks every row and flips the label,
				// and any other label unchecks every row. The checked count is set to the array
				// length or to 0, so it always matches the number of true flags.
				if ("全选".equals(batchManagementSelectAll.getText().toString())) {
					for (int i = 0; i < adapter.getIsCheck().length; i++) {
						adapter.getIsCheck()[i] = true;
					}
					adapter.setCheckedNum(adapter.getIsCheck().length);
					adapter.notifyDataSetChanged();
					selectNothing(false);
					setSelectAllChecked(true);
				} else {
					for (int i = 0; i < adapter.getIsCheck().length; i++) {
						adapter.getIsCheck()[i] = false;
					}
					adapter.setCheckedNum(0);
					adapter.notifyDataSetChanged();
					selectNothing(true);
					setSelectAllChecked(false);
				}
			}
		});
		// This click only asks for confirmation. The dialog is given this activity's handler, and
		// deleteItems runs when message 100010 reaches that handler.
		batchManagementDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialog md = new MessageDialog(MyRingtoneBoxActivity.this, handler, null, 0);
				md.buildDialog("删除确认",
						"确定删除这 " + adapter.getCheckedNum() + " 项吗？" + "请注意："
								+ "删除铃音盒中的2元单曲彩铃后，您可能需要重新付费订购才能使用。", 0, null);
			}
		});
		tvMyRing = (TextView) findViewById(R.id.tvMyRing);
		refresh = (TextView) findViewById(R.id.refresh);
		// Unlike the empty view's retry, this reloads the current ring first. That in turn reloads
		// the list, filtered by the new ringId.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvMyRing.setText("查询中...");
				ringtoneCount.setText("彩铃数量：查询中...");
				refresh.setVisibility(View.GONE);
				noResourcesFound.setVisibility(View.GONE);
				listViewParent.setVisibility(View.GONE);
				progressImg.startAnimation(rotate);
				progressImg.setVisibility(View.VISIBLE);
				progressTitle.setVisibility(View.VISIBLE);
				getMyRingtone();
			}
		});
		setRingtone = (TextView) findViewById(R.id.setRingtone);
		// Disabled while the request runs. Each result path in setRingtoneCM and setRingtoneCT
		// posts back the original text and enables the button again.
		setRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRingtone.setEnabled(false);
				setRingtone.setText("正在设置...");
				setRingtone(adapter.getSelectedPosition());
			}
		});

		deleteDialog = new DeleteDialog(this);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// startBuffering swaps the title for the player and restarts the button animation,
				// and startPlaying then marks it prepared. updateProgress ignores values outside
				// 0..100, including the -1 used when the extra is missing, and stopPlaying
				// restores the plain title.
				if ("com.talnevio.startBuffering".equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);

					String titleName = intent.getStringExtra("titleName");
					MyRingtoneBoxActivity.this.titleName
							.setText(ToolsUtil.isStringNullOrEmpty(titleName) ? "未知歌曲"
									: titleName);

					String titleAuthor = intent.getStringExtra("titleAuthor");
					MyRingtoneBoxActivity.this.titleAuthor
							.setText(ToolsUtil.isStringNullOrEmpty(titleAuthor) ? "佚名"
									: titleAuthor);

					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress".equals(intent.getAction())) {
					int progress = intent.getIntExtra("progress", -1);
					if (progress >= 0 && progress <= 100) {
						titleButtonPlay.cusview.setProgress(progress);
					}
				} else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				} else if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
					intent.getIntExtra("playingActivity", -1);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		registerReceiver(receiver, filter);

		// Starts the load chain. The list is fetched only after the current ring id is known, so
		// the first filtering of showList already hides that ring.
		getMyRingtone();
	}

	private void getData() {
		switch (userType) {
		case 0:
			getDataCM();
			break;
		case 2:
			getDataCT();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取中国移动用户的铃音盒列表
	 */
	private void getDataCM() {
		// The box query blocks, so it runs on its own thread. Only the finished item list is
		// handed back through the handler.
		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a message queue for anything created on it that needs a
				// Looper.
				Looper.prepare();

				CrbtListRsp rsp = RingbackManagerInterface
						.getCrbtBox(MyRingtoneBoxActivity.this);

				if (rsp != null) {
					List<ToneInfo> infos = rsp.getToneInfos();
					if (infos != null) {
						final List<Object> items = new ArrayList<Object>();
						ChinaMobileMusic cm;

						// Each ToneInfo is copied field by field into a ChinaMobileMusic, which is
						// the type refreshShowList and the delete and set paths cast to for
						// userType 0.
						for (ToneInfo info : infos) {
							cm = new ChinaMobileMusic();
							cm.setPrice(info.getPrice());
							cm.setSingerName(info.getSingerName());
							cm.setSingerNameLetter(info.getSingerNameLetter());
							cm.setToneID(info.getToneID());
							cm.setToneName(info.getToneName());
							cm.setToneNameLetter(info.getToneNameLetter());
							cm.setToneType(info.getToneType());
							cm.setToneValidDay(info.getToneValidDay());

							items.add(cm);
						}

						// dataList and showList are changed on the handler's thread. This post is
						// queued before the 100000 message below, so the lists are filled before
						// the UI reads them.
						handler.post(new Runnable() {
							@Override
							public void run() {
								dataList.clear();
								dataList.addAll(items);
								refreshShowList();
							}
						});
					}
				}

				// Sent even when rsp or its tone list is null, so the spinner always stops.
				handler.sendEmptyMessage(100000);
				// quit is called before loop, so loop returns at once and the worker thread ends
				// instead of waiting for messages.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 获取中国电信用户的铃音盒列表
	 */
	private void getDataCT() {
		List<Header> listHeader = new ArrayList<Header>();
		// Every CT request carries the user's token as a "token" header, built from the header
		// list into an array for finalHttp.post.
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		finalHttp.post("http://iface.ringbox.example/service/ring/myRingBox", headers,
				new AjaxParams(), null,new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("myBoxCT onSuccess=" + t);

						String code, message;

						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
							message = json.getString("message");
						} catch (JSONException e) {
							handler.sendEmptyMessage(100000);
							return;
						}

						// Only code S001 replaces the list. Any other code keeps the previous
						// dataList and just ends the load with 100000.
						if ("S001".equals(code)) {
							// The message can hold either one object or an array. An object such
							// as {...} is wrapped to [{...}], so Gson can always parse it as a
							// list.
							if (!"[".equals(message.subSequence(0, 1))) {
								message = "[" + message + "]";
							}

							List<ChinaTelecomMusic> items = null;

							// A JsonSyntaxException leaves items null. dataList is then cleared
							// and stays empty.
							try {
								items = new Gson().fromJson(message,
										new TypeToken<List<ChinaTelecomMusic>>() {
										}.getType());
							} catch (JsonSyntaxException jse) {

							}

							dataList.clear();

							if (items != null) {
								// The entry with this fixed ring id is dropped before the items
								// are stored, so it never appears in the box.
								ChinaTelecomMusic deleteIt = null;
								for (ChinaTelecomMusic music : items) {
									if ("810099993133".equals(music.getRingId())) {
										deleteIt = music;
										break;
									}
								}

								if (deleteIt != null) {
									items.remove(deleteIt);
								}
								dataList.addAll(items);
							}

							refreshShowList();
						}

						handler.sendEmptyMessage(100000);
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("myBoxCT onFailure=" + strMsg
								+ " (" + errorNo + ")");

						// Only errorNo 0 shows the network toast. Other failures end without a
						// message, but 100000 is still sent so the spinner stops.
						if (errorNo == 0) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"网络好像不太给力哦");
						}

						handler.sendEmptyMessage(100000);
					}
				});
	}

	/**
	 * 获取当前正在使用的铃音
	 */
	private void getMyRingtone() {
		switch (userType) {

		case 0:
			ringMyCM();
			break;
		case 2:
			ringMyCT();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取当前中国移动用户的彩铃
	 */
	private void ringMyCM() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				CrbtListRsp rsp = RingbackManagerInterface.getDefaultCrbt(MyRingtoneBoxActivity.this, UserConstants.getUserInfo().getMobile());

				if (rsp != null) {
					List<ToneInfo> infos = rsp.getToneInfos();
					if (infos != null) {
						// The first returned tone is taken as the current ring. Both the found and
						// the empty case go on to getData, whose own end sends 100000; the error
						// branches skip getData and send 100000 themselves.
						if (infos.size() > 0) {
							final ToneInfo info = infos.get(0);
							// Set before getData starts, so the list load that follows filters out
							// this tone.
							ringId = info.getToneID();
							getData();
							handler.post(new Runnable() {
								@Override
								public void run() {
									tvMyRing.setText(ToolsUtil
											.isStringNullOrEmpty(info
													.getToneName()) ? "未知彩铃"
											: info.getToneName());
									refresh.setVisibility(View.GONE);
								}
							});
						} else {
							getData();
							handler.post(new Runnable() {
								@Override
								public void run() {
									tvMyRing.setText("尚未设置彩铃");
									refresh.setVisibility(View.GONE);
								}
							});
						}
					} else {
						// A failed query clears ringId so that nothing is hidden. It shows the
						// refresh button instead of loading the list.
						ringId = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								tvMyRing.setText("获取出错");
								refresh.setVisibility(View.VISIBLE);
							}
						});
						handler.sendEmptyMessage(100000);
					}
				} else {
					ringId = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvMyRing.setText("获取出错");
							refresh.setVisibility(View.VISIBLE);
						}
					});
					handler.sendEmptyMessage(100000);
				}

				// Same quit-then-loop ending as getDataCM: the thread exits as soon as the work is
				// done.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 获取当前中国电信用户的彩铃
	 */
	private void ringMyCT() {
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		finalHttp.post("http://iface.ringbox.example/service/ring/my", headers,
				new AjaxParams(), null, new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("ringMyCT onSuccess=" + t);

						String code, message;

						// A body that is not JSON, or that lacks code or message, is reported as
						// an error with the refresh button shown. The list is not loaded in that
						// case.
						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
							message = json.getString("message");
						} catch (JSONException e) {
							MyRingtoneBoxActivity.this.handler.post(new Runnable() {
								@Override
								public void run() {
									tvMyRing.setText("获取出错");
									refresh.setVisibility(View.VISIBLE);
								}
							});
							handler.sendEmptyMessage(100000);
							return;
						}

						if ("S001".equals(code)) {
							MyRingtoneInfo item;
							try {
								item = gson.fromJson(message,
										MyRingtoneInfo.class);
							} catch (JsonSyntaxException jse) {
								item = null;
							}

							if (item == null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										tvMyRing.setText("获取出错");
										refresh.setVisibility(View.VISIBLE);
									}
								});
								handler.sendEmptyMessage(100000);
							} else {
								// ringId is set before getData. A parsed item with no info, or
								// with an empty music name, still loads the list; only the label
								// says that no ring is set.
								ringId = item.getRingId();
								getData();
								if (item.getInfo() == null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											tvMyRing.setText("尚未设置彩铃");
											refresh.setVisibility(View.GONE);
										}
									});
								} else {
									if (ToolsUtil.isStringNullOrEmpty(item
											.getInfo().getMusicName())) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												tvMyRing.setText("尚未设置彩铃");
												refresh.setVisibility(View.GONE);
											}
										});
									} else {
										final String name = item.getInfo()
												.getMusicName();
										handler.post(new Runnable() {
											@Override
											public void run() {
												tvMyRing.setText(name);
												refresh.setVisibility(View.GONE);
											}
										});
									}
								}
							}
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									tvMyRing.setText("获取出错");
									refresh.setVisibility(View.VISIBLE);
								}
							});
							handler.sendEmptyMessage(100000);
						}
					}

					@Override
					public void onFailure(String t, final int errorNo, final String strMsg) {
						LogUtil.error("ringMyCT onFailure=" + strMsg
								+ " (" + errorNo + ")");
						// Network failure takes the same path as a parse error: the label shows an
						// error, refresh becomes visible, and 100000 stops the spinner.
						handler.post(new Runnable() {
							@Override
							public void run() {
								tvMyRing.setText("获取出错");
								refresh.setVisibility(View.VISIBLE);
							}
						});
						handler.sendEmptyMessage(100000);
					}
				});
	}

	/**
	 * 刷新ShowList，当前正在使用的彩铃不在列表中显示
	 */
	public void refreshShowList() {
		Object musicTemp = null;

		// Finds the first dataList entry whose id equals ringId, comparing tone ids for type 0 and
		// ring ids for type 2. For example, dataList [A, B, C] with ringId equal to B's id gives
		// showList [A, C]; a null ringId matches nothing, so showList equals dataList.
		switch (userType) {

		case 0:
			for (Object item : dataList) {
				if (((ChinaMobileMusic) item).getToneID().equals(ringId)) {
					musicTemp = item;
					break;
				}
			}
			break;
		case 2:
			for (Object item : dataList) {
				if (((ChinaTelecomMusic) item).getRingId().equals(ringId)) {
					musicTemp = item;
					break;
				}
			}
			break;
		default:
			break;
		}

		// Rebuilt in place because the adapter holds this same list object.
		showList.clear();
		showList.addAll(dataList);
		if (musicTemp != null) {
			showList.remove(musicTemp);
		}
	}

	/**
	 * 删除铃音盒的某一项
	 */
	public void deleteRingtone(final int position, final boolean showToast) {
		// position indexes showList as the adapter shows it. With showToast true, each delete
		// shows its own progress dialog and result toast; with false, reporting is left to
		// deleteCheck.
		switch (userType) {

		case 0:
			deleteRingtoneCM(position, showToast);
			break;
		case 2:
			deleteRingtoneCT(position, showToast);
			break;
		default:
			break;
		}
	}

	/**
	 * 中国移动删除（通过服务器接口）
	 */
	private void deleteRingtoneCM_new(final int position, final boolean showToast) {
		if (showToast) {
			deleteDialog.buildDialog(null);
		}

		// The item object is captured now, before the request, so the callbacks remove that object
		// rather than whatever sits at the index later.
		final ChinaMobileMusic music = (ChinaMobileMusic) showList
				.get(position);

		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		AjaxParams params = new AjaxParams();
		params.put("musicId", music.getToneID());

		finalHttp.post("http://iface.ringbox.example/service/chinamobile/deleteRing", headers, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("deleteRing onSuccess=" + t);

						String code;

						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
						} catch (JSONException e) {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
							// An unreadable response counts as a failure, so the batch counters
							// still reach count and deleteCheck can close the batch.
							failure++;
							deleteCheck();
							return;
						}

						if ("S001".equals(code)) {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除成功");
							}
							deleteItem(music);
							success++;
							deleteCheck();
						} else {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
							failure++;
							deleteCheck();
						}
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("deleteRing onFailure=" + strMsg + " ("
								+ errorNo + ")");
						if (showToast) {
							deleteDialog.dismissDialog();
							if (errorNo == 0) {
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"网络好像不太给力哦");
							} else {
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
						}
						failure++;
						deleteCheck();
					}
				});
	}

	/**
	 * 中国移动删除
	 */
	private void deleteRingtoneCM(final int position, final boolean showToast) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				// Toasts made from this thread need the queue that Looper.prepare created above.
				if (showToast) {
					deleteDialog.buildDialog(null);
				}

				final ChinaMobileMusic music = (ChinaMobileMusic) showList
						.get(position);

				// Blocking call on the worker thread. A null result and any code other than 000000
				// both count as failure.
				Result rsp = RingbackManagerInterface.deletePersonRing(
						MyRingtoneBoxActivity.this, music.getToneID());

				LogUtil.error("deleteRing onSuccess=" + rsp);

				if (rsp != null) {
					if ("000000".equals(rsp.getResCode())) {
						if (showToast) {
							deleteDialog.dismissDialog();
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"删除成功");
						}
						// Bookkeeping is posted to the handler, so the lists and counters change
						// on the same thread that handles 100000.
						handler.post(new Runnable() {
							public void run() {
								deleteItem(music);
								success++;
								deleteCheck();
							}
						});
					} else {
						if (showToast) {
							deleteDialog.dismissDialog();
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"删除失败");
						}
						handler.post(new Runnable() {
							public void run() {
								failure++;
								deleteCheck();
							}
						});
					}
				} else {
					if (showToast) {
						deleteDialog.dismissDialog();
						ToolsUtil.makeToast(MyRingtoneBoxActivity.this, "删除失败");
					}
					handler.post(new Runnable() {
						public void run() {
							failure++;
							deleteCheck();
						}
					});
				}

				// Runs this thread's queue after the request, so that toasts made from it are
				// processed.
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 中国电信删除
	 */
	private void deleteRingtoneCT(final int position, final boolean showToast) {
		if (showToast) {
			deleteDialog.buildDialog(null);
		}

		// Read when the method is called, before the request is sent, so the callbacks hold the
		// object and not an index.
		final ChinaTelecomMusic music = (ChinaTelecomMusic) showList
				.get(position);

		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		AjaxParams params = new AjaxParams();
		params.put("ringId", music.getRingId());

		finalHttp.post("http://iface.ringbox.example/service/ring/deleteRing", headers, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("deleteRing onSuccess=" + t);

						String code;

						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
						} catch (JSONException e) {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
							failure++;
							deleteCheck();
							return;
						}

						// S001 is the only success code. Every branch, including the JSON error
						// and onFailure, ends in deleteCheck.
						if ("S001".equals(code)) {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除成功");
							}
							deleteItem(music);
							success++;
							deleteCheck();
						} else {
							if (showToast) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
							failure++;
							deleteCheck();
						}
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("deleteRing onFailure=" + strMsg + " ("
								+ errorNo + ")");
						if (showToast) {
							deleteDialog.dismissDialog();
							if (errorNo == 0) {
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"网络好像不太给力哦");
							} else {
								ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
										"删除失败");
							}
						}
						failure++;
						deleteCheck();
					}
				});
	}

	/**
	 * 开始批量管理模式
	 */
	public void startMultiChoiceMode() {
		isMultiChoice = true;

		// The same four Animation objects serve both directions, so each mode switch replaces
		// their listeners. When the outgoing view finishes sliding out, the incoming view is made
		// visible and slides in.
		menuOutVertical
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						batchManagementMenu.setVisibility(View.VISIBLE);
						batchManagementMenu.startAnimation(menuInVertical);
					}
				});
		menuOutHorizontal
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						batchManagementFunc.setVisibility(View.VISIBLE);
						batchManagementFunc.startAnimation(menuInHorizontal);
					}
				});

		// The set button is hidden and its background reset, and the adapter's single selection is
		// cleared, so no single-row selection carries into batch mode.
		setRingtone.setBackgroundResource(R.drawable.button_enabled_false);
		setRingtone.setVisibility(View.GONE);
		setRingtone.startAnimation(menuOutVertical);
		batchManagement.setVisibility(View.GONE);
		batchManagement.startAnimation(menuOutHorizontal);
		adapter.setSelectedPosition(-1);
		adapter.setExitMode(false);
		adapter.setAnimationLoadCompletedFalse();
		adapter.setCreateIsCheck(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 退出批量管理模式
	 */
	private void exitMultiChoiceMode() {
		isMultiChoice = false;

		menuOutVertical
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						setRingtone.setVisibility(View.VISIBLE);
						setRingtone.startAnimation(menuInVertical);
					}
				});
		menuOutHorizontal
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						batchManagement.setVisibility(View.VISIBLE);
						batchManagement.startAnimation(menuInHorizontal);
					}
				});

		setRingtone.setBackgroundResource(R.drawable.button_enabled_false);
		batchManagementMenu.setVisibility(View.GONE);
		batchManagementMenu.startAnimation(menuOutVertical);
		batchManagementFunc.setVisibility(View.GONE);
		batchManagementFunc.startAnimation(menuOutHorizontal);
		// The adapter is told it is leaving batch mode and its check state is reset, so leftover
		// checks are not kept for the next batch.
		adapter.setExitMode(true);
		adapter.setAnimationLoadCompletedFalse();
		adapter.setCreateIsCheck(true);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In batch mode, back only leaves batch mode. super.onKeyDown is skipped, so the activity
		// does not start its normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice) {
			exitMultiChoiceMode();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 是否未选择任何
	 */
	public void selectNothing(boolean dontSelectAnything) {
		// true disables the delete button and shows the disabled icon with grey text. false
		// enables it with the pressed icon and the highlight colour.
		if (dontSelectAnything) {
			batchManagementDelete.setEnabled(false);
			batchManagementIvDelete
					.setImageResource(R.drawable.item_music_delete_disabled);
			batchManagementTvDelete.setTextColor(Color.parseColor("#AAAAAA"));
		} else {
			batchManagementDelete.setEnabled(true);
			batchManagementIvDelete
					.setImageResource(R.drawable.item_music_delete_press);
			batchManagementTvDelete.setTextColor(Color.parseColor("#FF4742"));
		}
	}

	public boolean isMultiChoice() {
		return isMultiChoice;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * The label text is the only record of the select-all state, and the select-all click reads it
	 * back.
	 */
	public void setSelectAllChecked(boolean isSelect) {
		if (isSelect) {
			batchManagementSelectAll.setText("全不选");
		} else {
			batchManagementSelectAll.setText("全选");
		}
	}
	
	public TextView getSetRingtone() {
		return setRingtone;
	}

	/**
	 * count is fixed to the checked number, and the counters are reset, before any request starts;
	 * deleteCheck needs this to detect the last answer. Indices are visited from last to first:
	 * with checks at 1 and 4, deleteRingtone(4, false) runs before deleteRingtone(1, false).
	 */
	private void deleteItems() {
		count = adapter.getCheckedNum();
		success = failure = 0;
		deleteDialog.buildDialog(null);
		for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
			if (adapter.getIsCheck()[i]) {
				deleteRingtone(i, false);
			}
		}
	}

	/**
	 * Decrements the number in the count label: 彩铃数量：5 首 splits on ： to give 5 首, then on the
	 * space to give 5, and becomes 彩铃数量：4 首. The label must be in the format the 100000 handler
	 * writes. The object is removed from dataList, and refreshShowList then rebuilds showList
	 * without it.
	 */
	private void deleteItem(final Object music) {
		if (music != null) {
			handler.post(new Runnable() {
				public void run() {
					ringtoneCount.setText("彩铃数量："
							+ (Integer.parseInt(ringtoneCount
									.getText().toString()
									.split("：")[1].split(" ")[0]) - 1) + " 首");
				}
			});
			dataList.remove(music);
			refreshShowList();
			adapter.setCreateIsCheck(true);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts only on the last answer of a batch. For example, count 3 with two successes and one
	 * failure reaches 2 + 1 = 3 on the third callback and shows a toast that one item failed. When
	 * count is 1 outside batch mode, the summary toast and selection reset are skipped, but the
	 * list or empty-view switch still runs, and an emptied list also leaves batch mode.
	 */
	private void deleteCheck() {
		if (success + failure == count) {
			deleteDialog.dismissDialog();
			if (count != 1 || isMultiChoice) {
				ToolsUtil.makeToast(
						MyRingtoneBoxActivity.this,
						failure == 0 ? "删除成功" : ("删除完成，其中 " + failure
								+ " 项删除失败"));
				selectNothing(true);
				setSelectAllChecked(false);
				adapter.setCheckedNum(0);
				selectedPosition = -1;
				adapter.setCreateIsCheck(true);
				adapter.notifyDataSetChanged();
			}
			if (showList.size() == 0) {
				exitMultiChoiceMode();
				listViewParent.setVisibility(View.GONE);
				noResourcesFound.setVisibility(View.VISIBLE);
			} else {
				noResourcesFound.setVisibility(View.GONE);
				listViewParent.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setRingtone(int position) {
		switch (userType) {

		case 0:
			setRingtoneCM(position);
			break;
		case 2:
			setRingtoneCT(position);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置中国移动铃音（通过服务器接口）
	 */
	@SuppressWarnings("unused")
	private void setRingtoneCM_new(final int position) {
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		AjaxParams params = new AjaxParams();
		params.put("musicId", ((ChinaMobileMusic) showList.get(position))
				.getToneID());

		// Sends the tone id as musicId with the token header. S001 counts as success, and any
		// other code shows the server's message.
		finalHttp.post("http://iface.ringbox.example/service/chinamobile/setDefault", headers, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("setRingtoneCM onSuccess=" + t);

						String code, message;

						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
							message = json.getString("message");
						} catch (JSONException e) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"彩铃设置失败，请稍后重试");
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
							return;
						}

						if ("S001".equals(code)) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"彩铃设置请求已提交，请稍后查看");
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The id is read before refreshShowList, which rebuilds
									// showList and can move the row at position.
									ringId = ((ChinaMobileMusic) showList
											.get(position)).getToneID();
									refreshShowList();
									adapter.setSelectedPosition(-1);
									adapter.notifyDataSetChanged();
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
									setRingtone
											.setBackgroundResource(R.drawable.button_enabled_false);
								}
							});
						} else {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									message);
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
						}
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("setRingtoneCM onFailure=" + strMsg
								+ " (" + errorNo + ")");
						ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
								"彩铃设置失败，请稍后重试");
						handler.post(new Runnable() {
							@Override
							public void run() {
								setRingtone.setText("设为当前彩铃");
								setRingtone.setEnabled(true);
							}
						});
					}
				});
	}

	/**
	 * 设置中国移动铃音
	 */
	private void setRingtoneCM(final int position) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				LogUtil.info("id=" + ((ChinaMobileMusic) showList
						.get(position)).getToneID());
				// Blocking call on the worker thread. The tone id is read from showList at the
				// clicked position.
				Result rsp = RingbackManagerInterface.setDefaultCrbt(
						MyRingtoneBoxActivity.this,
						((ChinaMobileMusic) showList.get(position))
								.getToneID());

				LogUtil.error("ringSet onSuccess=" + rsp);

				if (rsp != null) {
					// 000000 counts as success. Any other code shows a failure toast, adding
					// resMsg in brackets when a code is present.
					if ("000000".equals(rsp.getResCode())) {
						ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
								"彩铃设置请求已提交，请稍后查看");
						handler.post(new Runnable() {
							@Override
							public void run() {
								// ringId and the label are read from showList before
								// refreshShowList rebuilds it. The rebuild hides the new ring and
								// brings the previous ring back into view, since it is still in
								// dataList.
								ringId = ((ChinaMobileMusic) showList
										.get(position)).getToneID();
								tvMyRing.setText(((ChinaMobileMusic) showList
										.get(position)).getToneName());
								refreshShowList();
								adapter.setSelectedPosition(-1);
								adapter.notifyDataSetChanged();
								setRingtone.setText("设为当前彩铃");
								setRingtone.setEnabled(true);
								setRingtone
										.setBackgroundResource(R.drawable.button_enabled_false);
							}
						});
					} else {
						if (ToolsUtil.isStringNullOrEmpty(rsp.getResCode())) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"彩铃设置失败，请稍后重试");
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
						} else {
							ToolsUtil.makeToast(
									MyRingtoneBoxActivity.this,
									"彩铃设置失败，请稍后重试（"
											+ rsp.getResMsg() + "）");
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
						}
					}
				} else {
					ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
							"彩铃设置失败，请稍后重试");
					handler.post(new Runnable() {
						@Override
						public void run() {
							setRingtone.setText("设为当前彩铃");
							setRingtone.setEnabled(true);
						}
					});
				}

				Looper.loop();
			}
		}.start();
	}

	/**
	 * 设置中国电信铃音
	 */
	private void setRingtoneCT(final int position) {
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants
				.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		AjaxParams params = new AjaxParams();
		// position is the adapter's selected row at the time of the click. The same index is read
		// again in the success callback.
		params.put("ringId", ((ChinaTelecomMusic) showList.get(position))
				.getRingId());
		LogUtil.info("position=" + position + ", ringId="
				+ ((ChinaTelecomMusic) showList.get(position)).getRingId());

		finalHttp.post("http://iface.ringbox.example/service/ring/setDefaultRing",
				headers, params, null, new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						LogUtil.error("setRingtoneCT onSuccess=" + t);

						String code, message;

						try {
							JSONObject json = new JSONObject(t);
							code = json.getString("code");
							message = json.getString("message");
						} catch (JSONException e) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"彩铃设置失败，请稍后重试");
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
							return;
						}

						if ("S001".equals(code)) {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									"彩铃设置请求已提交，请稍后查看");
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Read before refreshShowList for the same reason as in
									// setRingtoneCM: the rebuild can shift rows.
									ringId = ((ChinaTelecomMusic) showList
											.get(position)).getRingId();
									refreshShowList();
									adapter.setSelectedPosition(-1);
									adapter.notifyDataSetChanged();
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
									setRingtone
											.setBackgroundResource(R.drawable.button_enabled_false);
								}
							});
						} else {
							ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
									message);
							handler.post(new Runnable() {
								@Override
								public void run() {
									setRingtone.setText("设为当前彩铃");
									setRingtone.setEnabled(true);
								}
							});
						}
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("setRingtoneCT onFailure=" + strMsg
								+ " (" + errorNo + ")");
						ToolsUtil.makeToast(MyRingtoneBoxActivity.this,
								"彩铃设置失败，请稍后重试");
						handler.post(new Runnable() {
							@Override
							public void run() {
								setRingtone.setText("设为当前彩铃");
								setRingtone.setEnabled(true);
							}
						});
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking is paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * deleteCheck fires when success + failure reaches count, so count has to be set before the
	 * deletions it covers begin.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public void setFailure(int failure) {
		this.failure = failure;
	}
}
