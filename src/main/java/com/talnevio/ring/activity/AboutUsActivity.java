/*
 * Shows the about screen with the app icon, the about text, the version name and a group number
 * that is copied to the clipboard on tap. The header switches between a plain title and a mini
 * player that follows the shared player. onCreate reads the player state once, and a broadcast
 * receiver then keeps the header in step with buffering, playing, progress and stop events until
 * onDestroy unregisters it. dispatchTouchEvent sees every touch before the views do, and opens a
 * debug information dialog when two presses land within 500 ms.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends ParentActivity {
	private TextView titleText, titleName, titleAuthor;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	
	private ImageUtilForNative imageUtil;
	private ClipboardManager cbm;
	private PhoneUtil util;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy. The two calls must stay
	 * paired: without the unregister the activity leaks, and unregistering a receiver that was
	 * never registered throws.
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * Tap counter and timestamps for the double tap in dispatchTouchEvent. count never goes past
	 * 2, because the second press resets all three to zero.
	 */
	private int count = 0;
	private long firstClick = 0, secondClick = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initObj(this);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("关于我们");
		((TextView) findViewById(R.id.titleText2)).setText("关于我们");
		((TextView) findViewById(R.id.tvBack)).setText("设置");
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreenManager.popActivity(AboutUsActivity.this);
			}
		});
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		// Stops playback from the header. The broadcast carries the player's getPlayingActivity
		// value, which is read before destroyPlaying tears the player down.
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(AboutUsActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				Intent i = new Intent("com.talnevio.globalStopPlaying");
				i.putExtra("playingActivity", UserConstants.getPlayer(AboutUsActivity.this).getPlayingActivity());
				sendBroadcast(i);
				UserConstants.getPlayer(AboutUsActivity.this).destroyPlaying();
			}
		});
		
		// The mini player replaces the title for any state other than STOPPED or ERROR. A null or
		// empty name or author falls back to the placeholder strings for an unknown song and an
		// anonymous author.
		if (!(UserConstants.getPlayer(this).getPlayState() == AudioTrackPlayer.PLAYSTATE_STOPPED) &&
				!(UserConstants.getPlayer(this).getPlayState() == AudioTrackPlayer.PLAYSTATE_ERROR)) {
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			String nameStr = UserConstants.getPlayer(this).getMusicName();
			titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)?"未知歌曲":nameStr);
			String authorStr = UserConstants.getPlayer(this).getAuthor();
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)?"佚名":authorStr);
			// The button is reset first and then rebuilt. PLAYING runs start and then prepared,
			// BUFFERING runs only start, and any other state leaves the button reset.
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
		
		cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		imageUtil = ImageUtilForNative.from(this);
		imageUtil.displayFromResource((ImageView) findViewById(R.id.icon), 
				R.drawable.app_icon);
		imageUtil.displayFromResource((ImageView) findViewById(R.id.content), 
				R.drawable.about_us_text);
		util = new PhoneUtil(this);
		((TextView) findViewById(R.id.version_code)).setText("Android  "+util.getAppVersionName());
		// Copies the text currently shown in tvGroup, so changing that text in the layout changes
		// what gets copied.
		findViewById(R.id.group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cbm.setText(((TextView) findViewById(
						R.id.tvGroup)).getText().toString());
				ToolsUtil.makeToast(AboutUsActivity.this, "已复制到剪贴板");
			}
		});
		// Mirrors player events onto the header. startBuffering shows the mini player with the
		// name and author sent in the intent and starts the button, startPlaying marks the button
		// prepared, and stopPlaying restores the plain title.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.talnevio.startBuffering".equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					String nameStr = intent.getStringExtra("titleName");
					titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)?"未知歌曲":nameStr);
					String authorStr = intent.getStringExtra("titleAuthor");
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)?"佚名":authorStr);
					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress".equals(intent.getAction())) {
					// A missing extra gives -1, so it is ignored along with any value outside 0 to
					// 100. A value of 42 would set the progress to 42.
					int progress = intent.getIntExtra("progress", -1);
					if (progress < 0 || progress > 100) {
						return;
					}
					titleButtonPlay.cusview.setProgress(progress);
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
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN counts as a press, so each tap adds one. The first press stores its
		// time and the second press compares against it. For example, presses at 1000 and 1300 ms
		// differ by 300 and open the dialog, while presses at 1000 and 1700 do not. Either way the
		// counters reset, so a slow second press never carries over into a third.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			count++;
			if (count == 1) {
				firstClick = System.currentTimeMillis();
			} else if (count == 2) {
				secondClick = System.currentTimeMillis();
				// a double tap shows the debug information dialog
				if (secondClick - firstClick < 500) {
					MessageDialog dialog = new MessageDialog(this, null, 0, 0);
					String info = "";
					info += "Version Name: "+util.getAppVersionName()+"\n";
					info += "Version Code: "+util.getAppVersionCode()+"\n";
					info += "Channel Code: 09\n";
					info += "Channel Name: mumayi\n";
					info += "Software Developing State: ";
					// Stage values 0 to 3 each get a name. Any other value leaves the line empty
					// after its label.
					switch (BaseConstants.currentStage) {
					case 0:
						info += "DEVELOP";
						break;
					case 1:
						info += "DEBUG";
						break;
					case 2:
						info += "BETA";
						break;
					case 3:
						info += "RELEASE";
						break;
					}
					info += "\n";
					info += "Local Phone Number: ";
					// The "+86" prefix is stripped before the device number is shown. A null or
					// empty number shows N/A, as do the other lines below.
					if (!ToolsUtil.isStringNullOrEmpty(util.getPhoneNumber())) {
						info += util.getPhoneNumber().replace("+86", "");
					} else {
						info += "N/A";
					}
					info += "\n";
					info += "Logined Phone Number: ";
					if (UserConstants.getUserInfo() != null && 
							!ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getMobile()))  {
						info += UserConstants.getUserInfo().getMobile();
					} else {
						info += "N/A";
					}
					info += "\n";
					info += "IMEI: ";
					if (!ToolsUtil.isStringNullOrEmpty(util.getDeviceId())) {
						info += util.getDeviceId();
					} else {
						info += "N/A";
					}
					info += "\n";
					info += "IMSI: ";
					if (!ToolsUtil.isStringNullOrEmpty(util.getLocalIMSI())) {
						info += util.getLocalIMSI();
					} else {
						info += "N/A";
					}
					info += "\n";
					// This extra IMSI line appears only when there is a logged-in mobile number
					// for which judgeMobileTelecom returns 0.
					if (UserConstants.getUserInfo() != null && 
							!ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getMobile()) && 
							ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile()) == 0) {
						info += "IMSI for ChinaMobile: "+util.getIMSI(UserConstants.getUserInfo().getMobile())+"\n";
					}
					info += "Resolution: "+util.getDPI()[0]+"x"+util.getDPI()[1]+"\n";
					info += "Android Version: "+Build.VERSION.RELEASE+"\n";
					info += "Android SDK Version: "+Build.VERSION.SDK_INT;
					dialog.buildDialog("调试信息", info, 12, 1, null);
				}
				count = 0; 
				firstClick = 0; 
				secondClick = 0;
			}
		}
		
		// The event is always passed on, so the double-tap check never blocks normal taps on the
		// views.
		return super.dispatchTouchEvent(ev);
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

	/**
	 * The receiver is unregistered before super.onDestroy, so no further broadcast reaches this
	 * activity's views.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}
}
