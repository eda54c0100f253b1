/*
 * Shows a web page in an in-app WebView, either from a URL passed in the intent or from a URL held
 * in the JSON content of a push message, while a title bar mirrors the shared audio player's
 * state. On the URL path, a "token" header goes with every load whose host matches the first
 * page's host. The `urls` list records each page the WebView loads so that Back can step through
 * it. A receiver registered in onCreate and unregistered in onDestroy keeps the title bar in step
 * with player broadcasts. The page can reach `setSmething` through the script bridge to finish a
 * token login.
 */
package com.talnevio.ring.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.enums.WebTypeEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWebActivity extends ParentActivity {

	private String currentUrl = "";
	private PushMessage model = null;
	private WebView mWebView;
	private TextView titleText;
	private List<String> urls;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private BroadcastReceiver receiver;
	private TextView titleName;
	private TextView titleAuthor;
	/**
	 * Read from the intent: 0 and 1 select different title and back-label texts, and any other
	 * value leaves the layout's texts as they are.
	 */
	private int activityType = 0;
	private Animation rotate;
	/**
	 * Created only on the URL path; it holds a "token" entry only when user info existed at that
	 * moment, and it stays null on the push path.
	 */
	private HashMap<String, String> additionalHttpHeaders;
	/**
	 * Host of the first loaded URL; null on the push path, so `isTokenHost` is false there.
	 */
	private String tokenHost;

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_web);
		initObj(this);
		activityType = getIntent().getIntExtra("activityType", 0);
		titleText = (TextView) findViewById(R.id.titleText);
		TextView titleText2 = (TextView) findViewById(R.id.titleText2);
		TextView tvBack = (TextView) findViewById(R.id.tvBack);
		switch (activityType) {
		case 0:
			titleText.setText("活动详情");
			titleText2.setText("活动详情");
			tvBack.setText("铃音馆");
			break;
		case 1:
			titleText.setText("消息详情");
			titleText2.setText("消息详情");
			tvBack.setText("我的消息");
			break;
		default:
			break;
		}
		findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ScreenManager.popActivity(PushWebActivity.this);
					}
				});

		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 统计全局播放暂停控制
				MobclickAgent.onEvent(PushWebActivity.this,
						"use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				// Sends the player's current playing activity along with the stop broadcast, then
				// destroys playback through the shared player.
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(
						PushWebActivity.this).getPlayingActivity());
				sendBroadcast(intent);
				UserConstants.getPlayer(PushWebActivity.this).destroyPlaying();

			}
		});

		// 刷新播放状态
		if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			// Reached only when the shared player is neither stopped nor in error, so the player
			// strip replaces the title. The button state is rebuilt from reset: playing calls
			// start then prepared, buffering calls only start.
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			titleName.setText(ToolsUtil.isStringNullOrEmpty(UserConstants
					.getPlayer(this).getMusicName()) ? "未知歌曲" : UserConstants
					.getPlayer(this).getMusicName());
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(UserConstants
					.getPlayer(this).getAuthor()) ? "佚名" : UserConstants.getPlayer(
					this).getAuthor());
			titleButtonPlay.reset();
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

		urls = new ArrayList<String>();
		final ImageView refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// `rotate` is assigned further down, but the click reads the field later, after
				// onCreate has finished.
				refresh.startAnimation(rotate);
				if (!ToolsUtil.isStringNullOrEmpty(currentUrl)) {
					// Headers go only to the token host; a missing URL means the click only spins
					// the icon.
					if (additionalHttpHeaders != null && isTokenHost(currentUrl)) {
						mWebView.loadUrl(currentUrl,additionalHttpHeaders);
					}else {
						mWebView.loadUrl(currentUrl);
					}
				}
			}
		});
		rotate = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);

		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Below 17 every public method would reach the page, so the bridge starts at 17.
		if (Build.VERSION.SDK_INT >= 17) {
			mWebView.addJavascriptInterface(this, "someThing");
		}
		mWebView.setWebChromeClient(new WebChromeClient());

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		if (WebTypeEnum.URL.name().equals(type)) {

			String url = intent.getStringExtra("url");
			if (ToolsUtil.isStringNullOrEmpty(url)) {
				// Fallback page used when the intent carries no URL.
				url = "http://iface.app.example/service/wap/activity";
			}
			LogUtil.error("url=" + url);
			if (url.contains("http://") || url.contains("https://")) {
				// 包括http://的外链
				currentUrl = url;
			} else {
				currentUrl = "http://" + url;
			}
			additionalHttpHeaders = new HashMap<String, String>();
			if (UserConstants.getUserInfo() !=null) {
				additionalHttpHeaders.put("token", UserConstants.getUserInfo().getToken());
			}else {
				currentUrl += (currentUrl.contains("?") ? "&" : "?") + "channel=Android";
			}
			// Taken after the channel tag is appended, so it is the host of the exact first URL.
			// Later pages get the header only while they stay on this host.
			tokenHost = Uri.parse(currentUrl).getHost();
			
			mWebView.loadUrl(currentUrl,additionalHttpHeaders);

			// The first entry; while the list holds one item, Back closes the activity.
			urls.add(currentUrl);
			mWebView.setWebViewClient(new WebViewClient() {
				// 重写此方法否则页面跳转到系统浏览器中
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					LogUtil.info("111url=" + url);
					currentUrl = url;
					// Each followed link is loaded inside the WebView and pushed onto `urls`.
					// Returning true stops the default handling of the link.
					if (isTokenHost(url)) {
						view.loadUrl(url,additionalHttpHeaders);
					} else {
						view.loadUrl(url);
					}
					urls.add(url);
					return true;
				}
			});
		} else {
			// The push path expects the message content to be JSON with a "url" field. If parsing
			// fails or the field is empty, nothing loads and no WebViewClient is set.
			model = (PushMessage) intent.getSerializableExtra("model");
			String url = null;
			if (model != null) {
				try {
					url = new JSONObject(model.getContent()).getString("url");
				} catch (JSONException je) {
				}
			}
			if (model != null && !ToolsUtil.isStringNullOrEmpty(url)) {
				if (url.contains("http://") || url.contains("https://")) {
					// 包括http://的外链
					currentUrl = url;
				} else {
					currentUrl = "http://" + url;
				}
				mWebView.loadUrl(currentUrl);
				urls.add(currentUrl);
				mWebView.setWebViewClient(new WebViewClient() {
					// 重写此方法否则页面跳转到系统浏览器中
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						currentUrl = url;
						view.loadUrl(url);
						urls.add(url);
						return true;
					}
				});
			}
		}

		// Drives the title bar from player broadcasts. Buffering shows the strip with fallback
		// name and author texts, playing marks the button prepared, and stop restores the plain
		// title.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.talnevio.startBuffering".equals(intent.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					titleName
							.setText(ToolsUtil.isStringNullOrEmpty(intent
									.getStringExtra("titleName")) ? "未知歌曲"
									: intent.getStringExtra("titleName"));

					titleAuthor
							.setText(ToolsUtil.isStringNullOrEmpty(intent
									.getStringExtra("titleAuthor")) ? "佚名"
									: intent.getStringExtra("titleAuthor"));
					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress".equals(intent
						.getAction())) {
					// A missing extra gives -1, which is skipped like any value outside 0–100.
					int progress = intent.getIntExtra("progress", -1);
					if (progress >= 0 && progress <= 100) {
						titleButtonPlay.cusview.setProgress(progress);
					}
				} else if ("com.talnevio.stopPlaying".equals(intent
						.getAction())) {
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				} else if ("com.talnevio.globalStopPlaying".equals(intent
						.getAction())) {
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
	
	
	private boolean isTokenHost(String url) {
		if (tokenHost == null || url == null) {
			return false;
		}
		return tokenHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/**
	 * Posts the given token as a header to the user-info endpoint. On success, the response's
	 * "message" field becomes the head image on the stored user info, or on a new UserInfo
	 * carrying only this token if none is stored; that record is saved and inserted through
	 * UserHelper, and a success broadcast is sent. A reply without "message" and a request failure
	 * both send the failure broadcast.
	 */
	public void setSmething(String token){
		Header header = new BasicHeader("token", token);
		final Header[] headers = new Header[] { header };
		
		AjaxParams params = new AjaxParams();
		final UserInfo info = new UserInfo();
		info.setToken(token);
		
		finalHttp.post("http://iface.app.example/iface/token/user/info",  headers, params,null,new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("setSmething onSuccess=" + t);
				String  message= "";
				try {
					message = new JSONObject(t).getString("message");
				} catch (JSONException e) {
					sendBroadcast(new Intent("com.talnevio.oneKeyLoginFailure"));
					return;
				}
				// An existing stored user keeps its own token, and only the head image changes.
				UserInfo userInfo = UserConstants.getUserInfo() != null ? UserConstants.getUserInfo() : info;
				userInfo.setHeadImg(message);
				UserConstants.setUserInfo(userInfo);
				new UserHelper(PushWebActivity.this).insertRelation(userInfo);
				sendBroadcast(new Intent("com.talnevio.oneKeyLoginSuccess"));
				
			}
			@Override
			public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("setSmethine onFailure=" + strMsg + " ("
						+ errorNo + ")");
				sendBroadcast(new Intent("com.talnevio.oneKeyLoginFailure"));
			}
		});
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// The list acts as a back stack. For example, with [A, B], Back calls goBack and leaves
		// [A], and the next Back closes the activity.
		LogUtil.info("urls.size()=" + urls.size());
		for (int i = 0; i < urls.size(); i++) {
			LogUtil.info("url=" + urls.get(i).toString());
		}
		// The super call still runs after popActivity, so the default Back handling also applies.
		if (urls.size() <= 1) {
			ScreenManager.popActivity(this);
			return super.onKeyDown(keyCode, event);
		} else {
			mWebView.goBack();
			urls.remove(urls.size() - 1);
			return true;
		}

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		// The analytics pause is recorded before the superclass pause runs.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver in onCreate; the receiver must be removed before the
		// activity goes away.
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}



}
