/*
 * Builds the settings screen and wires each row to its action: logout, cache size and clearing,
 * update check, feedback, the image-data and push switches, and the download path. onCreate binds
 * every view, mirrors the shared player's state into the title bar, creates the MyHandler, and
 * registers a receiver that keeps the title bar in step with playback broadcasts. Slow file work
 * runs on plain threads and returns to the UI through handler.post. Dialogs that change settings
 * are given the same handler and report back through handleMessage. The receiver registered in
 * onCreate must be unregistered in onDestroy.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.ChannelConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.DoNotRemainDialog;
import com.talnevio.ring.dialog.DownloadMusicMoveDialog;
import com.talnevio.ring.dialog.DownloadPathSettingDialog;
import com.talnevio.ring.dialog.UpdateDialog;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.Update;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.SwitchButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class SettingActivity extends ParentActivity {

	// Start - 标题
	private TextView titleText, titleName, titleAuthor;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	// End - 标题

	// Start - 通用处理
	private TextView exitLogin, tvClearCache;
	private LinearLayout clearCache;
	/**
	 * Holds the last value read from the "clearCacheDoNotRemain" preference; it is re-read on
	 * every click, so it is never stale when checked.
	 */
	private boolean userConfirm = false;
	private DoNotRemainDialog dialog;// 页面弹框提示
	/**
	 * Created in onCreate before getCacheSize and the dialogs, all of which post to or send
	 * messages through it, so it must exist before any of them run.
	 */
	private MyHandler handler;
	/**
	 * Used for the network check before an update request and for the installed version code that
	 * the server's version is compared against.
	 */
	private PhoneUtil util;
	private ImageView newReply;
	// End - 通用处理

	// Start - 一般按钮点击监听事件
	private BroadcastReceiver receiver;
	/**
	 * Shows the music download path; MyHandler rewrites it when a new path is chosen.
	 */
	private TextView dataSwitchState, messageSwitchState, path;
	private SwitchButton dataSwitch, messageSwitch;

	// End - 一般按钮点击监听事件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initObj(this);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("设置");
		((TextView) findViewById(R.id.titleText2)).setText("设置");
		((TextView) findViewById(R.id.tvBack)).setText("用户");
		// Back pops this activity through ScreenManager; onDestroy later removes it again without
		// finishing it.
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(SettingActivity.this);
			}
		});

		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping from the title bar broadcasts which activity owns playback before the
				// shared player is destroyed, so that owner can reset its own controls.
				MobclickAgent.onEvent(SettingActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(SettingActivity.this).getPlayingActivity());
				sendBroadcast(intent);
				UserConstants.getPlayer(SettingActivity.this).destroyPlaying();
			}
		});
		// The mini-player replaces the plain title only while the shared player is neither stopped
		// nor in error. The switch then restores the button: playing calls start then prepared,
		// buffering calls only start, and any other state leaves the button reset.
		if (UserConstants.getPlayer(SettingActivity.this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(SettingActivity.this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			String nameStr = UserConstants.getPlayer(SettingActivity.this).getMusicName();
			titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
			String authorStr = UserConstants.getPlayer(SettingActivity.this).getAuthor();
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
			titleButtonPlay.reset();
			switch (UserConstants.getPlayer(SettingActivity.this).getPlayState()) {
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

		exitLogin = (TextView) findViewById(R.id.exitLogin);
		// Logout is offered only when a user is cached in UserConstants.
		if (UserConstants.getUserInfo() != null) {
			exitLogin.setVisibility(View.VISIBLE);
		} else {
			exitLogin.setVisibility(View.GONE);
		}

		exitLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitLogin.setVisibility(View.GONE);
				ToolsUtil.makeToast(SettingActivity.this, "已退出登录");
				if ("0000000009".equals("00000000100")) {
					exitLogin.setText("一键登录");
				} else {
					exitLogin.setText("登录");
				}
				// Clears the user both in memory and in the local database, then stops the push
				// service and broadcasts the logout so other screens can react.
				UserConstants.setUserInfo(null);
				new UserHelper(SettingActivity.this).clearUserInfo();

				// 退出登录后停止pushService
				Intent intent = new Intent("com.talnevio.pushService");
				// Limiting the intent to this package turns it into an explicit service call,
				// which newer Android versions require for startService and stopService.
				intent.setPackage(getPackageName());// 隐式调用封闭
				stopService(intent);
				sendBroadcast(new Intent("com.talnevio.userLogout"));
			}
		});

		handler = new MyHandler(this);
		util = new PhoneUtil(this);
		newReply = (ImageView) findViewById(R.id.newReply);
		// The red dot mirrors the global new-feedback flag at the moment the screen is created.
		if (UserConstants.hasNewFeedbackMessage) {
			newReply.setVisibility(View.VISIBLE);
		} else {
			newReply.setVisibility(View.GONE);
		}

		findViewById(R.id.aboutUs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
			}
		});

		tvClearCache = (TextView) findViewById(R.id.tvClearCache);
		clearCache = (LinearLayout) findViewById(R.id.clearCache);
		clearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 判断该选项的是否已确定选中不再提示
				SharedPreferences preferences = getSharedPreferences("appInfo", 0);// Context.MODE_PRIVATE
				// The same preference key is handed to DoNotRemainDialog at creation, so once it
				// is true the warning is skipped and the cache is cleared at once.
				userConfirm = preferences.getBoolean("clearCacheDoNotRemain", false);
				if (userConfirm) {
					clearUserCache();
				} else {
					dialog.buildDialog("温馨提示", "　　清除缓存会清除手机中保存的已下载的缓存数据（例如通过网络加载的图片和听过的歌曲、本地扫描的歌曲索引，不包括用户下载的歌曲和播放历史），这些缓存数据可以让您下次使用同样功能时无需重复下载或扫描以节省流量和提高软件的加载速度。\n　　如果您清除这些数据，可能会在继续使用时产生较多的流量或等待较长的时间。建议您仅在手机存储空间不足或界面加载出现异常时清理。\n　　是否确定清除这些缓存数据？");
				}
			}
		});

		findViewById(R.id.checkUpdate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A net state of -1 is treated as no connection and no request is made.
				if (util.getNetState() == -1) {
					ToolsUtil.makeToast(SettingActivity.this, "亲~ 网络好像不给力哦！请检查网络");
				} else {
					getVersionMsg();
				}
			}
		});

		findViewById(R.id.serviceHelp).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SettingActivity.this, ServiceHelpActivity.class), 0);
			}
		});

		findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not logged in get the old feedback page. Logged-in users have
				// pending replies marked read on the server, a read broadcast with type 0, then
				// the new page with the user passed as an extra.
				if (UserConstants.getUserInfo() == null) {
					// 未登录时进入旧版反馈页面
					startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
				} else {
					newReply.setVisibility(View.GONE);
					if (UserConstants.hasNewFeedbackMessage) {
						// 告知服务器
						readNewReply(UserConstants.getUserInfo());
						// 广播通知新消息已读
						Intent intent = new Intent("com.talnevio.newMessageHasBeenRead");
						intent.putExtra("type", 0);
						sendBroadcast(intent);
					}
					Intent intent = new Intent(SettingActivity.this, Feedback2Activity.class);
					intent.putExtra("userInfo", UserConstants.getUserInfo());
					startActivity(intent);
				}
				newReply.setVisibility(View.GONE);
			}
		});

		// Start - 一般设置事项监听
		dataSwitch = (SwitchButton) findViewById(R.id.dataSwitch);
		dataSwitchState = (TextView) findViewById(R.id.dataSwitchState);
		// The switch starts from the in-memory flag; a change updates both that flag and the
		// "dataEconomy" preference, with commit writing it synchronously.
		if (BaseConstants.dataSwitch) {
			dataSwitch.setSwitchState(true);
			dataSwitchState.setText("已打开，只在WIFI网络加载图片。");
		} else {
			dataSwitch.setSwitchState(false);
			dataSwitchState.setText("已关闭，所有网络下均加载图片。");
		}
		dataSwitch.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				LogUtil.info("state=" + state);
				if (state) {
					dataSwitchState.setText("已打开，只在WIFI网络加载图片。");
				} else {
					dataSwitchState.setText("已关闭，所有网络下均加载图片。");
				}
				BaseConstants.dataSwitch = state;
				getSharedPreferences("appInfo", 0).edit().putBoolean("dataEconomy", state).commit();
			}
		});

		messageSwitch = (SwitchButton) findViewById(R.id.messageSwitch);
		messageSwitchState = (TextView) findViewById(R.id.messageSwitchState);
		if (BaseConstants.pushSwitch) {
			messageSwitch.setSwitchState(true);
			messageSwitchState.setText("已打开，接收所有消息。");
		} else {
			messageSwitch.setSwitchState(false);
			messageSwitchState.setText("已关闭，只接收重要通知消息。");
		}
		messageSwitch.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				LogUtil.info("state=" + state);
				if (state) {
					messageSwitchState.setText("已打开，接收所有消息。");
				} else {
					messageSwitchState.setText("已关闭，只接收重要通知消息。");
				}
				// Here the push state is set on the in-memory flag and passed to the push service
				// as intent extras; the service reads isPushSwitchBroadcast to tell this apart
				// from other start requests.
				BaseConstants.pushSwitch = state;

				// Start - 打开或关闭消息通知实时服务
				Intent intent = new Intent("com.talnevio.pushService");
				intent.setPackage(getPackageName());// 隐式调用封闭
				intent.putExtra("isPushSwitchBroadcast", true);
				intent.putExtra("pushSwitch", state);
				startService(intent);
				// End - 打开或关闭消息通知实时服务
			}
		});

		path = (TextView) findViewById(R.id.path);
		String pathStr = BaseConstants.musicPath(this);
		path.setText(ToolsUtil.isStringNullOrEmpty(pathStr) ? BaseConstants.musicPath(this) : pathStr);
		// End - 一般设置事项监听

		findViewById(R.id.changeDownloadPath).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog gets the handler so that a chosen path comes back as a message
				// handled in MyHandler.
				DownloadPathSettingDialog dialog = new DownloadPathSettingDialog(SettingActivity.this, handler);
				dialog.buildDialog();
			}
		});

		// Built late in onCreate, but it is only used from the clear-cache click, which cannot
		// fire until onCreate has returned.
		dialog = new DoNotRemainDialog(this, handler, "clearCacheDoNotRemain");

		// Start - 广播监听播放状态
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Buffering shows the mini-player with the names from the broadcast and starts the
				// button animation, playing marks it prepared, and stop hides it again. Progress
				// is applied only in the range 0 to 100, so the -1 default for a missing extra is
				// ignored.
				if ("com.talnevio.startBuffering".equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					String nameStr = intent.getStringExtra("titleName");
					titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
					String authorStr = intent.getStringExtra("titleAuthor");
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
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
		// Registration here pairs with unregisterReceiver in onDestroy; without it the receiver
		// would outlive the activity.
		registerReceiver(receiver, filter);
		// End - 广播监听播放状态

		getCacheSize();
	}

	/**
	 * Sends the user's token as a header so the server marks feedback replies as read; both
	 * results are only logged.
	 */
	private void readNewReply(UserInfo userInfo) {
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", userInfo.getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.ringtone-service.example/iface/token/idea2/isReader", headers, new AjaxParams(), null, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				LogUtil.error("readNewReply onSuccess=" + t);
			}

			@Override
			public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("readNewReply onFailure=" + strMsg + " (" + errorNo + ")");
			}
		});
	}

	/**
	 * 获取版本信息
	 */
	private void getVersionMsg() {
		// The reply is parsed as JSON into Update. A JsonSyntaxException is swallowed, which
		// leaves model null and leads to the failure toast.
		finalHttp.get(ChannelConstants.UPDATE_MSG_URL, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				LogUtil.error("getVersionMsg onSuccess=" + t);
				Update model = null;
				try {
					model = gson.fromJson(t, Update.class);
				} catch (JsonSyntaxException e) {

				}
				if (null != model) {
					// Only a strictly newer server version opens the update dialog: for example,
					// server 12 against installed 11 does, while 11 against 11 shows the
					// up-to-date toast.
					if (model.getVersionCode() > util.getAppVersionCode()) {
						UpdateDialog updateDialog = new UpdateDialog(SettingActivity.this, model, null);
						updateDialog.buildDialog();
					} else {
						ToolsUtil.makeToast(SettingActivity.this, "恭喜，您现在安装的是最新版！");
					}
				} else {
					ToolsUtil.makeToast(SettingActivity.this, "获取新版本失败，请稍后重试");
				}
			}

			@Override
			public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("getVersionMsg onFailure=" + strMsg + " (" + errorNo + ")");
				// An error number of 0 gets the network toast; every other failure gets the
				// generic retry toast.
				if (errorNo == 0) {
					ToolsUtil.makeToast(SettingActivity.this, "网络好像不太给力哦");
				} else {
					ToolsUtil.makeToast(SettingActivity.this, "获取新版本失败，请稍后重试");
				}
			}
		});
	}

	/**
	 * Deletes on a background thread because it walks whole directories. The row is made
	 * unclickable first so a second clear cannot start until the final post re-enables it.
	 */
	private void clearUserCache() {
		new Thread() {

			@Override
			public void run() {
				// Views may only be touched on the main thread, so both UI updates go through the
				// handler that was created there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						clearCache.setClickable(false);
						tvClearCache.setText("应用程序缓存（正在删除...）");
					}
				});
				// 清除专题分类JSON
				getSharedPreferences("appInfo", 0).edit().putString("nativeCache", "").commit();
				// 删除缓存的图片
				FileUtil.delAllFile(BaseConstants.imageCachePath(SettingActivity.this));
				// 删除下载的APK
				FileUtil.delAllFile(BaseConstants.apkPath(SettingActivity.this));
				// 删除播放缓存的文件
				FileUtil.delAllFile(BaseConstants.playCachePath(SettingActivity.this));
				// 删除下载的歌曲文件列表
				FileUtil.delAllFile(BaseConstants.musicDownloadCachePath(SettingActivity.this));
				// 删除日志文件
				FileUtil.delAllFile(BaseConstants.logPath(SettingActivity.this));

				// The label is set straight to 0 KB instead of measuring the directories again
				// after deletion.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToolsUtil.makeToast(SettingActivity.this, "缓存清除完成");
						tvClearCache.setText("应用程序缓存（0 KB）");
						clearCache.setClickable(true);
					}
				});
			}
		}.start();
	}

	/**
	 * 获取各缓存目录大小文件大小和扫描SharedPreferences专题分类JSON数据大小之和
	 */
	private void getCacheSize() {
		// Adds up the same five directories that clearUserCache empties, plus the cached JSON
		// string. Any negative size from FileUtil counts as 0: for example, 2048, -1, 0, 512 and 0
		// bytes sum to 2560. The JSON part counts characters, not bytes.
		new Thread() {
			@Override
			public void run() {
				long size = 0;
				// 图片缓存文件大小
				long temp = FileUtil.getFilePathSize(BaseConstants.imageCachePath(SettingActivity.this));
				size += temp >= 0 ? temp : 0;
				// 下载的APK文件大小
				temp = FileUtil.getFilePathSize(BaseConstants.apkPath(SettingActivity.this));
				size += temp >= 0 ? temp : 0;
				// 播放缓存文件大小
				temp = FileUtil.getFilePathSize(BaseConstants.playCachePath(SettingActivity.this));
				size += temp >= 0 ? temp : 0;
				// 下载的歌曲文件列表大小
				temp = FileUtil.getFilePathSize(BaseConstants.musicDownloadCachePath(SettingActivity.this));
				size += temp >= 0 ? temp : 0;
				// 日志文件列表大小
				temp = FileUtil.getFilePathSize(BaseConstants.logPath(SettingActivity.this));
				size += temp >= 0 ? temp : 0;

				// 专题分类JSON数据大小，按String.length()估算
				size += getSharedPreferences("appInfo", 0).getString("nativeCache", "").length();

				LogUtil.info("getCacheSize()=" + size);
				final String str = FileUtil.getFileSizeString(size);
				handler.post(new Runnable() {
					@Override
					public void run() {
						tvClearCache.setText("应用程序缓存（");
						// A formatted size of "0" is shown as "0 KB" so it matches the label used
						// after clearing; any other string is appended as it is.
						if ("0".equals(str)) {
							tvClearCache.append("0 KB）");
						} else {
							tvClearCache.append(str + "）");
						}

						// Clearing is enabled only once a size has been shown.
						clearCache.setClickable(true);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// Removes the activity from ScreenManager's stack without calling finish, since it is
		// already being destroyed.
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive; handleMessage drops messages once the activity has been collected.
	 */
	static class MyHandler extends Handler {
		/**
		 * 静态内部类通过弱引用持有外部Activity，避免Handler导致内存泄露。
		 */
		private WeakReference<SettingActivity> reference;

		public MyHandler(SettingActivity activity) {
			reference = new WeakReference<SettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// Message 100150 clears the cache on the activity.
			case 100150:
				activity.clearUserCache();
				break;

			case 100180:
				// The old path is kept before the global is overwritten so it can be compared with
				// the new one and handed to the move dialog.
				String path = BaseConstants.downloadPath;
				BaseConstants.downloadPath = String.valueOf(msg.obj);
				activity.path.setText(BaseConstants.musicPath(activity));
				// 通知下载服务更新下载路径
				Intent intent = new Intent("com.talnevio.downloadService");// action方式隐式调用
				intent.setPackage(activity.getPackageName());// 隐式调用封闭
				intent.putExtra("isDownloadPathBroadcast", true);
				// The download service is told the new path through extras;
				// isDownloadPathBroadcast marks the request as a path change.
				intent.putExtra("downloadPath", String.valueOf(msg.obj));
				activity.startService(intent);
				LogUtil.info("msg.obj=" + msg.obj + ", path=" + path);
				// The move dialog opens only when the displayed music path differs from the
				// previous download path, and it is given the old path as its argument.
				if (!activity.path.getText().toString().equals(path)) {
					DownloadMusicMoveDialog dialog = new DownloadMusicMoveDialog(activity);
					dialog.buildDialog(path);
				}
				break;

			default:
				break;
			}
		}
	}

}
