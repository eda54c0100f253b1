/*
 * Shows the user's stored push messages in a list, with a small now-playing bar in the title and a
 * batch mode for deleting messages. Loading is asynchronous: onCreate asks the push service for
 * its data, the broadcast receiver hands the JSON reply to getPushData, and getPushData posts
 * message 100000 to MyHandler, which fills in the list. Every change (marking messages read,
 * deleting one or several) is written back by sending the whole list as JSON to the same service.
 * The isMultiChoice flag is shared by the receiver, deleteItem, the back key and the menu
 * animations.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.PushAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.model.PushCollection;
import com.talnevio.ring.model.PushMessage;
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

public class PushActivity extends ParentActivity {
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName, titleAuthor;

	private ImageView progressImg;
	private TextView progressTitle, titleText;

	/**
	 * Backing list for the adapter; it is cleared and refilled in place rather than replaced, so
	 * the adapter built in onCreate keeps seeing the same instance.
	 */
	private List<PushMessage> data;
	private PushAdapter adapter;
	private RelativeLayout listViewParent;
	private ListView listView;
	private MyHandler handler;
	private Animation rotate, menuInHorizontal, menuOutHorizontal,
			menuInVertical, menuOutVertical;
	private LinearLayout noResourcesFound;
	private TextView messageCount;

	private TextView batchManagement, exitBatchManagement, batchManagementSelectAll, batchManagementTvDelete;
	private LinearLayout batchManagementDelete,batchManagementFunc;
	private ImageView batchManagementIvDelete;
	private RelativeLayout batchManagementMenu;

	/**
	 * True while batch mode is on; it stops incoming push refreshes and holds back deleteItem's
	 * per-item writes to the service so a batch delete is saved once at the end.
	 */
	private boolean isMultiChoice = false;

	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push);
		initObj(this);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("我的消息");
		((TextView)findViewById(R.id.titleText2)).setText("我的消息");
		((TextView)findViewById(R.id.tvBack)).setText("用户");
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(PushActivity.this);
			}
		});
		
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PushActivity.this,
						"use_global_playing_button");

				TalneVioStatistics.onEvent("暂停");

				Intent intent = new Intent(
						"com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity",
						UserConstants.getPlayer(PushActivity.this)
								.getPlayingActivity());
				sendBroadcast(intent);

				UserConstants.getPlayer(PushActivity.this).destroyPlaying();

			}
		});

		// The mini player replaces the plain title only when the shared player is neither stopped
		// nor in error; PLAYING calls start then prepared, while BUFFERING calls only start, so
		// the button looks like it is still loading.
		if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			String titleNameStr = UserConstants.getPlayer(this).getMusicName(),
					titleAuthorStr = UserConstants.getPlayer(this).getAuthor();
			titleName
					.setText(!ToolsUtil.isStringNullOrEmpty(titleNameStr) ? titleNameStr
							: "未知歌曲");
			titleAuthor
					.setText(!ToolsUtil.isStringNullOrEmpty(titleAuthorStr) ? titleAuthorStr
							: "佚名");
			titleButtonPlay.reset();
			switch (UserConstants.getPlayer(this).getPlayState()) {
			case AudioTrackPlayer.PLAYSTATE_PLAYING:
				titleButtonPlay.start();
				titleButtonPlay.prepared();
				break;
			case AudioTrackPlayer.PLAYSTATE_BUFFERING:
				titleButtonPlay.start();
				break;
			}
		}

		// The handler keeps only a weak reference to this activity, so messages still queued after
		// it is destroyed are dropped instead of touching released views.
		handler = new MyHandler(this);

		rotate = AnimationUtils.loadAnimation(this,
				R.anim.progress_rotate);

		progressImg = (ImageView) findViewById(R.id.progress_img);
		progressTitle = (TextView) findViewById(R.id.progress_title);
		
		// The spinner runs until MyHandler's 100000 case hides it and clears the animation.
		progressImg.startAnimation(rotate);
		progressImg.setVisibility(View.VISIBLE);
		progressTitle.setVisibility(View.VISIBLE);
		
		data = new ArrayList<PushMessage>();
		adapter = new PushAdapter(this, data);
		listViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		menuInHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_1);
		menuOutHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_1);
		menuInVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_2);
		menuOutVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_2);

		noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
		findViewById(R.id.nrf_refresh).setVisibility(View.GONE);
		messageCount = (TextView) findViewById(R.id.messageCount);
		batchManagement = (TextView) findViewById(R.id.batchManagement);
		batchManagementFunc = (LinearLayout)findViewById(R.id.batchManagementFunc);
		exitBatchManagement = (TextView) findViewById(R.id.exitBatchManagement);
		exitBatchManagement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitMultiChoiceMode();
			}
		});
		batchManagement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Batch mode needs at least one message, because the select-all and delete paths
				// index the adapter's check array.
				if (data.size() == 0) {
					ToolsUtil.makeToast(PushActivity.this,
							"列表为空，无法进入批量管理模式");
					
				} else {
					PushActivity.this.startMultiChoiceMode();
					
				}
			}
		});
		// 歌单收藏功能隐藏
		findViewById(R.id.batchManagementCollection).setVisibility(View.GONE);
		batchManagementMenu = (RelativeLayout) findViewById(R.id.batchManagementMenu);
		batchManagementSelectAll = (TextView) findViewById(R.id.batchManagementSelectAll);
		batchManagementDelete = (LinearLayout) findViewById(R.id.batchManagementDelete);
		batchManagementIvDelete = (ImageView) findViewById(R.id.batchManagementIvDelete);
		batchManagementTvDelete = (TextView) findViewById(R.id.batchManagementTvDelete);
		batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label text doubles as the toggle state: setSelectAllChecked switches it, so
				// this branch checks every row and the other branch unchecks them all, then the
				// delete button is enabled or greyed out to match.
				if ("全选".equals(batchManagementSelectAll.getText().toString())) {
					for (int i = 0; i < adapter.getIsCheck().length; i++) {
						adapter.getIsCheck()[i] = true;
					}
					adapter.setCheckedNum(adapter.getIsCheck().length);
					adapter.disableHeadImgRefresh();
					adapter.notifyDataSetChanged();
					selectNothing(false);
					setSelectAllChecked(true);
				} else {
					for (int i = 0; i < adapter.getIsCheck().length; i++) {
						adapter.getIsCheck()[i] = false;
					}
					adapter.setCheckedNum(0);
					adapter.disableHeadImgRefresh();
					adapter.notifyDataSetChanged();
					selectNothing(true);
					setSelectAllChecked(false);
				}
			}
		});
		batchManagementDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is given this activity's handler; MyHandler runs deleteItems when it
				// receives 100010.
				MessageDialog md = new MessageDialog(PushActivity.this, handler,
						null, 0);
				md.buildDialog("删除确认", "确定删除这 " + adapter.getCheckedNum()
						+ " 项吗？", 0, null);
			}
		});

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.talnevio.startBuffering"
						.equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					String titleNameStr = intent.getStringExtra("titleName"), titleAuthorStr = intent
							.getStringExtra("titleAuthor");
					PushActivity.this
							.titleName
							.setText(!ToolsUtil.isStringNullOrEmpty(titleNameStr) ? titleNameStr
									: "未知歌曲");
					PushActivity.this
							.titleAuthor
							.setText(!ToolsUtil.isStringNullOrEmpty(titleAuthorStr) ? titleAuthorStr
									: "佚名");
					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying"
						.equals(intent.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress"
						.equals(intent.getAction())) {
					// Progress values outside 0 to 100, including the -1 default for a missing
					// extra, are ignored.
					int progress = intent.getIntExtra("progress", -1);
					if (progress >= 0 && progress <= 100) {
						titleButtonPlay.cusview.setProgress(progress);
					}
				} else if ("com.talnevio.stopPlaying"
						.equals(intent.getAction())) {
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				} else if ("com.talnevio.globalStopPlaying"
						.equals(intent.getAction())) {
					intent.getIntExtra("playingActivity", -1);
				} else if ("com.talnevio.receivePush"
						.equals(intent.getAction()) && !isMultiChoice) {
					data.clear();
					adapter.notifyDataSetChanged();
					Intent intent2 =new Intent("com.talnevio.pushService");
					intent2.putExtra("getPushData", true);
					intent2.setPackage(getPackageName());
					startService(intent2);
				} else if ("com.talnevio.getPushData"
						.equals(intent.getAction())) {
					getPushData(intent.getStringExtra("pushData"));
				} else if (intent.getIntExtra("broadcastType", 0) == 3) {
					int position = intent.getIntExtra("position", -1);
					LogUtil.info("position=" + position);
					if (position >= 0 && position <= data.size() - 1) {
						PushMessage model = data.get(position);
						if ("com.talnevio.menuCollectionChanged"
								.equals(intent.getAction())) {
							PushCollection collectionsModel = null;
							try {
								// A message whose content is not valid playlist JSON is only
								// logged; the collection count is written back only when a num
								// extra other than -1 is present.
								collectionsModel = gson.fromJson(model.getContent(),
										PushCollection.class);
							} catch (JsonSyntaxException e) {

							}
							if (collectionsModel != null) {
								int num = intent.getIntExtra("num", -1);
								if (num != -1) {
									collectionsModel.setLikecount(num);
									model.setContent(gson.toJson(collectionsModel));
									data.set(position, model);
								}
							} else {
								LogUtil.info("歌单数据无效");
							}
						} else if ("com.talnevio.menuPraiseChanged"
								.equals(intent.getAction())) {
							PushCollection collectionsModel = null;
							try {
								// The praise count changes only when num is present, but the
								// content is reserialized and stored back whenever the JSON
								// parses.
								collectionsModel = gson.fromJson(model.getContent(),
										PushCollection.class);
							} catch (JsonSyntaxException e) {

							}
							if (collectionsModel != null) {
								int num = intent.getIntExtra("num", -1);
								if (num != -1) {
									collectionsModel.setPraiseCount(num);
								}
								model.setContent(gson.toJson(collectionsModel));
								data.set(position, model);
							} else {
								LogUtil.info("歌单数据无效");
							}
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.receivePush");
		filter.addAction("com.talnevio.menuCollectionChanged");
		filter.addAction("com.talnevio.menuPraiseChanged");
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		filter.addAction("com.talnevio.getPushData");
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
		// other apps are not delivered to it; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// The initial load is asynchronous. The service answers with a "com.talnevio.getPushData"
		// broadcast, which the receiver passes to getPushData.
		Intent intent = new Intent("com.talnevio.pushService");
		intent.putExtra("getPushData", true);
		// Setting the package makes the service intent explicit, which Android requires for
		// startService since API 21; the same pattern is used for every service call here.
		intent.setPackage(getPackageName());
		startService(intent);
	}

/**
 * Parses the service's JSON into the list; if the JSON is malformed, or null or empty so that
 * parsing yields nothing, the list stays empty and MyHandler shows the empty view instead of an
 * error.
 */
private void getPushData(String pushData){
	data.clear();
	
	List<PushMessage> tempList = null;
	try {
		tempList = gson.fromJson(pushData,
				new TypeToken<List<PushMessage>>() {
				}.getType());
	} catch (JsonSyntaxException e) {

	}
	if (tempList != null) {
		data.addAll(tempList);
	}
	// The UI update is posted through the handler rather than done here, so all list refresh work
	// runs in MyHandler's 100000 case.
	handler.sendEmptyMessage(100000);
}
	/**
	 * Removes one message and lowers the shown count by parsing the label itself, e.g. "消息记录：5 条"
	 * splits on the full-width colon to "5 条", then on the space to "5", giving 4; the label must
	 * keep that exact format or parseInt fails.
	 */
	public void deleteItem(PushMessage model) {
		data.remove(model);
		messageCount.setText("消息记录："
				+ (Integer.parseInt(messageCount
						.getText()
						.toString()
						.split("：")[1]
						.split(" ")[0]) - 1)
				+ " 条");
		// Outside batch mode each single delete is saved at once; in batch mode deleteItems saves
		// once after all removals.
		if (!isMultiChoice) {
			Intent intent = new Intent("com.talnevio.pushService");
			intent.putExtra("updatePushData", true);
			intent.putExtra("pushData", gson.toJson(data));
			intent.setPackage(getPackageName());
			startService(intent);
		}
	}

	/**
	 * Turns on batch mode; if the shared player reports playing activity 16 and is playing,
	 * clicking the title button stops it through that button's own handler.
	 */
	public void startMultiChoiceMode() {
		isMultiChoice = true;
		if (16 == UserConstants
				.getPlayer(this).getPlayingActivity()
				&& UserConstants.getPlayer(this).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
			titleButtonPlay.performClick();
		}
		// The listener is set again on each entry because exitMultiChoiceMode puts a different one
		// on this shared animation; here the batch button slides out, then the function bar slides
		// in when that ends.
		menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				batchManagementFunc.setVisibility(View.VISIBLE);
				batchManagementFunc.startAnimation(menuInHorizontal);
			}
		});
		menuInVertical.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				batchManagementMenu.setVisibility(View.VISIBLE);
			}
		});
		batchManagement.setVisibility(View.GONE);
		batchManagement.startAnimation(menuOutHorizontal);
		batchManagementMenu.startAnimation(menuInVertical);
		
		// The adapter flags are set before notifyDataSetChanged so the redraw already sees the
		// mode change.
		adapter.setExitMode(false);
		adapter.setAnimationLoadCompletedFalse();
		adapter.setCreateIsCheck(true);
		adapter.disableHeadImgRefresh();
		adapter.notifyDataSetChanged();
	}

	private void exitMultiChoiceMode() {
		isMultiChoice = false;
		// Mirrors startMultiChoiceMode: the function bar slides out, and only when that animation
		// ends does the batch button slide back in.
		menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				batchManagement.setVisibility(View.VISIBLE);
				batchManagement.startAnimation(menuInHorizontal);
			}
		});
		batchManagementFunc.setVisibility(View.GONE);
		batchManagementFunc.startAnimation(menuOutHorizontal);
		batchManagementMenu.setVisibility(View.GONE);
		batchManagementMenu.startAnimation(menuOutVertical);
		adapter.setExitMode(true);
		adapter.setAnimationLoadCompletedFalse();
		adapter.setCreateIsCheck(true);
		adapter.disableHeadImgRefresh();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Message 100000 refreshes the list after a load and 100010 performs a confirmed batch delete;
	 * any other code is ignored.
	 */
	static class MyHandler extends Handler {

		private WeakReference<PushActivity> reference;

		public MyHandler(PushActivity activity) {
			reference = new WeakReference<PushActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PushActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 100000:
				// The count label is rebuilt here in the "label：N 条" format that deleteItem later
				// parses.
				activity.messageCount.setText("消息记录：" + activity.data.size() + " 条");
				activity.progressImg.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressTitle.setVisibility(View.GONE);
				activity.adapter.notifyDataSetChanged();
				if (activity.data.size() == 0) {
					activity.listViewParent.setVisibility(View.GONE);
					activity.noResourcesFound.setVisibility(View.VISIBLE);
				} else {
					// A non-empty list scrolls to its last row.
					activity.listView.setSelection(activity.data.size() - 1);
					activity.noResourcesFound.setVisibility(View.GONE);
					activity.listViewParent.setVisibility(View.VISIBLE);
				}
				// Opening the screen marks every loaded message read, and the updated list is sent
				// back to the service right away.
				for(PushMessage model:activity.data){
					model.setIsRead(true);
				}
				Intent intent = new Intent("com.talnevio.pushService");
				intent.putExtra("updatePushData", true);
				intent.putExtra("pushData", activity.gson.toJson(activity.data));
				intent.setPackage(activity.getPackageName());
				activity.startService(intent);
				break;
			case 100010:
				activity.deleteItems();
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// In batch mode, back leaves batch mode and the activity stays open; super is skipped so
		// the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice) {
			exitMultiChoiceMode();
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Passing true disables the delete button and greys its icon and text; passing false enables
	 * it in red.
	 */
	public void selectNothing(boolean flag) {
		if (flag) {
			batchManagementDelete.setEnabled(false);
			batchManagementIvDelete.setImageResource(R.drawable.item_music_delete_disabled);
			batchManagementTvDelete.setTextColor(Color.parseColor("#AAAAAA"));
		} else {
			batchManagementDelete.setEnabled(true);
			batchManagementIvDelete.setImageResource(R.drawable.item_music_delete_press);
			batchManagementTvDelete.setTextColor(Color.parseColor("#FF4742"));
		}
	}

	public boolean isMultiChoice() {
		return isMultiChoice;
	}

	public void setSelectAllChecked(boolean flag) {
		if (flag) {
			batchManagementSelectAll.setText("全不选");
		} else {
			batchManagementSelectAll.setText("全选");
		}
	}

	private void deleteItems() {
		// Walks the check array from the end so each removal cannot shift the rows still to be
		// checked, e.g. with checks [true, false, true] index 2 is removed before index 0; it
		// relies on the array being as long as the list.
		for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
			if (adapter.getIsCheck()[i]) {
				deleteItem(data.get(i));
			}
		}
		selectNothing(true);
		adapter.setCheckedNum(0);
		adapter.setCreateIsCheck(true);
		adapter.notifyDataSetChanged();
		// If the batch removed every message, the empty view is shown and batch mode ends, because
		// batch mode needs a non-empty list.
		if (data.size() == 0) {
			listViewParent.setVisibility(View.GONE);
			noResourcesFound.setVisibility(View.VISIBLE);
			exitMultiChoiceMode();
		}
		// One write for the whole batch, since deleteItem skipped its own writes while
		// isMultiChoice was true.
		Intent intent = new Intent("com.talnevio.pushService");
		intent.putExtra("updatePushData", true);
		intent.putExtra("pushData", gson.toJson(data));
		intent.setPackage(getPackageName());
		startService(intent);
		ToolsUtil.makeToast(this, "删除完成 ");
	}

	public boolean getUpdateUI() {
		return updateUI;
	}

	private boolean updateUI = true;

	@Override
	protected void onDestroy() {
		// The receiver is unregistered here because it was registered in onCreate; the activity is
		// then removed from ScreenManager's stack without a second finish.
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
