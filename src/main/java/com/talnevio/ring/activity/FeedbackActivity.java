/*
 * Feedback screen that collects a message and an optional mobile number, checks them, and posts
 * them with the app version name to a feedback endpoint. It closes itself only when the server
 * answers with code SUCCESS. Its title bar doubles as a mini player: onCreate sets it from the
 * shared player's current state, and a broadcast receiver registered there and unregistered in
 * onDestroy keeps it in step with buffering, playing, progress and stop broadcasts. The privacy
 * consent state lives in readmeCheck, which two click targets toggle and the submit handler reads
 * before sending.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends ParentActivity {
	private EditText content;
	private EditText phone;
	/**
	 * Consent flag read by submit; each toggle also swaps the check image, so the flag and the
	 * image stay in step.
	 */
	private boolean readmeCheck = true;
	private ImageView ivReadmeCheck;
	private TextView readme;
	private TextView submit;
	private MessageDialog dialog;
	private PhoneUtil util;
	private TextView titleText;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;
	private BroadcastReceiver receiver;
	private ImageUtilForNative imageUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		initObj(this);

		util = new PhoneUtil(this);

		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("意见反馈");
		((TextView) findViewById(R.id.titleText2)).setText("意见反馈");
		((TextView) findViewById(R.id.tvBack)).setText("设置");
		findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ScreenManager.popActivity(FeedbackActivity.this);
					}
				});
		 
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FeedbackActivity.this,
						"use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");

				// Tells listeners to stop, passing which activity owns playback, then tears down
				// the shared player. This screen's own receiver hides the mini player only on
				// stopPlaying, not on this broadcast.
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants
						.getPlayer(FeedbackActivity.this)
						.getPlayingActivity());
				sendBroadcast(intent);
				UserConstants.getPlayer(FeedbackActivity.this)
						.destroyPlaying();
			}
		});

		// Show the mini player in the title bar unless the player is in state 1 or has nothing selected (-1)
		if (UserConstants.getPlayer(this)
				.getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(this)
						.getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			// Swaps the plain title for the mini player; a missing name or author falls back to
			// the placeholder text for an unknown song or an anonymous author.
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);

			String nameStr = UserConstants.getPlayer(this)
					.getMusicName();
			titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲"
					: nameStr);

			String authorStr = UserConstants.getPlayer(this)
					.getAuthor();
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名"
					: authorStr);

			// Reset first so the button reflects only the current state: playing calls start then
			// prepared, buffering calls only start, and any other state that is neither stopped
			// nor error leaves it reset.
			titleButtonPlay.reset();

			switch (UserConstants.getPlayer(this)
					.getPlayState()) {
			case AudioTrackPlayer.PLAYSTATE_PLAYING:
				titleButtonPlay.start();
				titleButtonPlay.prepared();
				break;
			case AudioTrackPlayer.PLAYSTATE_BUFFERING:
				titleButtonPlay.start();
				break;
			}
		}

		imageUtil = ImageUtilForNative.from(this);
		imageUtil.displayFromResource((ImageView) findViewById(R.id.icon), R.drawable.app_icon);
		
		content = (EditText) findViewById(R.id.content);
		phone = (EditText) findViewById(R.id.phone);
		ivReadmeCheck = (ImageView) findViewById(R.id.readmeCheck);
		ivReadmeCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (readmeCheck) {
					readmeCheck = false;
					ivReadmeCheck
							.setImageResource(R.drawable.select_false_2);
				} else {
					readmeCheck = true;
					ivReadmeCheck
							.setImageResource(R.drawable.select_true_2);
				}
			}
		});

		// The label beside the checkbox toggles the same flag, so tapping either the image or the
		// text flips consent.
		findViewById(R.id.tv1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (readmeCheck) {
							readmeCheck = false;
							ivReadmeCheck.setImageResource(R.drawable.select_false_2);
						} else {
							readmeCheck = true;
							ivReadmeCheck.setImageResource(R.drawable.select_true_2);
						}
					}
				});

		readme = (TextView) findViewById(R.id.readme);
		readme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the privacy statement, which says the contact number is optional and used
				// only for replies. The dialog field is assigned later in onCreate, which finishes
				// before any click can run this.
				dialog.buildDialog(
						"用户隐私声明",
						"　　为了更好地和用户沟通以完善软件，提供给您更好的体验，我们收集您的联系方式用于我们的工程师回复。联系方式并非强制填写，若您不同意我们的隐私声明，可以选择该项留空。"
								+ "\n　　回复方式包括但不限于软件内消息和电话。"
								+ "\n　　我们承诺，仅将您的联系方式用于工程师回复，不会透露给任何第三方，也不会以此非法获取商业利益。",
						1, null);
			}
		});

		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order, and the first failure shows a toast and stops: empty
				// content, then a phone number that is non-empty yet rejected by
				// judgeMobileTelecom with -1, then missing consent. An empty phone passes, so the
				// number stays optional.
				if (ToolsUtil.isStringNullOrEmpty(content.getText().toString()))
					ToolsUtil.makeToast(FeedbackActivity.this, "亲，给点意见吧~");
				else if (!ToolsUtil.isStringNullOrEmpty(phone.getText()
						.toString())
						&& ToolsUtil
								.judgeMobileTelecom(phone.getText().toString()) == -1) {
					ToolsUtil.makeToast(FeedbackActivity.this, "亲，请输入正确的手机号~");
				} else if (!readmeCheck) {
					ToolsUtil.makeToast(FeedbackActivity.this, "请先阅读并同意用户隐私声明");
				} else {
					submitFeedback();
				}
			}
		});

		dialog = new MessageDialog(this, null, null, 0);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The buffering broadcast carries the track's name and author as extras, so the
				// mini player is filled from the intent rather than from the shared player.
				if ("com.talnevio.startBuffering"
						.equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);

					String nameStr = intent.getStringExtra("titleName");
					titleName
							.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲"
									: nameStr);

					String authorStr = intent.getStringExtra("titleAuthor");
					titleAuthor
							.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名"
									: authorStr);

					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying"
						.equals(intent.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress"
						.equals(intent.getAction())) {
					int progress = intent.getIntExtra("progress", -1);
					// Progress defaults to -1 when the extra is missing; only values from 0 to 100
					// reach the progress view, so 150 or a missing extra is ignored.
					if (0 <= progress && progress <= 100) {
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
				}
			};
		};
		// The receiver listens for these five actions and stays registered until onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		registerReceiver(receiver, filter);
	}

	private void submitFeedback() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("mobile", phone.getText().toString());
		// The version name is appended after " @"; for example, content "crash" with version "3.0"
		// is sent as "crash @3.0".
		ajaxParams.put(
				"content",
				content.getText().toString() + " @" + util.getAppVersionName());
		finalHttp.post("http://iface.ringapp.example/iface/idea", ajaxParams,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						LogUtil.error("submitFeedback onSuccess=" + t);
						String code;
						try {
							// The reply must be JSON with a string code; a body that fails to
							// parse or lacks code is treated as a failure.
							code = new JSONObject(t).getString("code");
						} catch (JSONException e) {
							ToolsUtil.makeToast(FeedbackActivity.this, "提交失败了，请稍后重试");
							return;
						}
						if ("SUCCESS".equals(code)) {
							ToolsUtil.makeToast(FeedbackActivity.this, "提交成功，感谢您的反馈");
							// Only SUCCESS closes the screen; any other code keeps the typed text
							// so the user can retry.
							finish();
						} else {
							ToolsUtil.makeToast(FeedbackActivity.this, "提交失败了，请稍后重试");
						}
					}

					@Override
					public void onFailure(String s, int errorNo, String strMsg) {
						LogUtil.error("submitFeedback onFailure=" + strMsg
								+ " (" + errorNo + ")");
						// errorNo 0 gets the network message; any other number gets the generic
						// retry message.
						if (errorNo == 0) {
							ToolsUtil.makeToast(FeedbackActivity.this, "网络好像不太给力哦");
						} else {
							ToolsUtil.makeToast(FeedbackActivity.this, "提交失败了，请稍后重试");
						}
					}
				});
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

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate, so no broadcast reaches this activity's views
		// after it is destroyed.
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}
}
