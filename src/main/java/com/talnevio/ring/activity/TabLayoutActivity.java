package com.talnevio.ring.activity;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.TalnevioApplication;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;

public class TabLayoutActivity extends TabActivity {
	private TabHost mTabHost;
	private int resIdTrue[] = { R.drawable.host_recommend_true, R.drawable.host_classify_true, R.drawable.host_search_true, R.drawable.host_menu_true, R.drawable.host_user_true };
	private int resIdFalse[] = { R.drawable.host_recommend_false, R.drawable.host_classify_false, R.drawable.host_search_false, R.drawable.host_menu_false, R.drawable.host_user_false };
	private String title[] = null;
	private BroadcastReceiver receiver;
	private ImageView[] countImgs;// 每个标签的角标，目前只用到第4个（用户），对应反馈消息和推送消息
	private TalnevioApplication application;
	private TextView titleText;
	private TextView titleText2;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		InitCmmInterface.initSDK(this);
		new Thread(){
			public void run() {
				Hashtable<String, String> table = InitCmmInterface.initCmmEnv(TabLayoutActivity.this);
				LogUtil.info("initCmmEnv=" + table.toString());
				String code = table.get("code");
		        if("0".equals(code)){
		             LogUtil.info("initCheck=true");
		             UserConstants.isCmmInitSuccessful = true;
		        }else{
		             LogUtil.info("initCheck=false");
		             UserConstants.isCmmInitSuccessful = false;
		        }
			};
		}.start();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_host);
		
		ScreenManager.pushActivity(this);
		
		application = (TalnevioApplication) getApplication();
		
		titleText = (TextView) findViewById(R.id.titleText);
		titleText2 = (TextView) findViewById(R.id.titleText2);
		findViewById(R.id.backButton).setVisibility(View.GONE);
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titlePlayerParent.getLayoutParams();
		params.leftMargin = PhoneUtil.dip2px(this, 20f);
		titlePlayerParent.setLayoutParams(params);

		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(TabLayoutActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(TabLayoutActivity.this).getPlayingActivity());
				sendBroadcast(intent);
				UserConstants.getPlayer(TabLayoutActivity.this).destroyPlaying();
				sendBroadcast(new Intent("com.talnevio.stopPlaying"));
			}
		});
		
		title = getResources().getStringArray(R.array.tab_strings);
		countImgs = new ImageView[resIdFalse.length];
		mTabHost = getTabHost();

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String string) {
				int pos = Integer.parseInt(string);
				TalneVioStatistics.onEvent("底部", title[pos]);
				TabLayoutActivity.this.setBottomImage(pos);
				application.intentTo = true;
			}
		});

		setBottomMenuAndIntent(new int[] { 0, 1, 2, 3, 4 }, resIdFalse, getIntentArr());

		if (UserConstants.hasNewFeedbackMessage || UserConstants.hasNewPushMessage) {
			countImgs[4].setVisibility(View.VISIBLE);
		} else {
			countImgs[4].setVisibility(View.GONE);
		}

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.talnevio.newMessageHasBeenRead".equals(intent.getAction()))		{
					int type = intent.getIntExtra("type", -1);
					switch (type)
					{
						case 0:
							UserConstants.hasNewFeedbackMessage = false;
							break;
						case 1:
							UserConstants.hasNewPushMessage = false;
							break;
						default:
							break;
					}
					if (!UserConstants.hasNewFeedbackMessage && !UserConstants.hasNewPushMessage)	{
						countImgs[4].setVisibility(View.GONE);
					}
				} else if ("com.talnevio.receivePush".equals(intent.getAction())) {
					UserConstants.hasNewPushMessage = true;
					countImgs[4].setVisibility(View.VISIBLE);
				} else if ("com.talnevio.tabLayoutChangeByIndex".equals(intent.getAction())) {
					int index = intent.getIntExtra("index", -1);
					if (index >= 0 && index <= 4) {
						mTabHost.setCurrentTab(index);
						
						int ringBoxIndex = intent.getIntExtra("ringBoxIndex", -1);
						if (ringBoxIndex != -1) {
							Intent ringBoxNavIntent = new Intent("com.talnevio.ringBoxChangeByIndex");
							ringBoxNavIntent.putExtra("index", ringBoxIndex);
							sendBroadcast(ringBoxNavIntent);
						}
					}
				} else if ("com.talnevio.startBuffering".equals(intent.getAction())) {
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
				} else if ("com.talnevio.requestCurrentActivity".equals(intent.getAction())) {
					Intent res = new Intent("com.talnevio.responseCurrentActivity");
					res.putExtra("currentActivityClass", ScreenManager.getCurrentActivity().getClass().getName());
					sendBroadcast(res);
				} else if ("com.talnevio.exitApplication".equals(intent.getAction())) {
					UserConstants.getPlayer(TabLayoutActivity.this).destroyPlaying();
					// 清除推送通知
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12138);

					finish();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talnevio.newMessageHasBeenRead");
		intentFilter.addAction("com.talnevio.tabLayoutChangeByIndex");
		intentFilter.addAction("com.talnevio.startBuffering");
		intentFilter.addAction("com.talnevio.startPlaying");
		intentFilter.addAction("com.talnevio.stopPlaying");
		intentFilter.addAction("com.talnevio.updateProgress");
		intentFilter.addAction("com.talnevio.receivePush");
		intentFilter.addAction("com.talnevio.requestCurrentActivity");
		intentFilter.addAction("com.talnevio.exitApplication");
		registerReceiver(receiver, intentFilter);
	}

	public void visibleTab(int visibility){
		this.findViewById(R.id.parent_tab).setVisibility(visibility);
	}

	public void setTopTitle(String topTitle)	{
		titleText.setText(topTitle);
		titleText2.setText(topTitle);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);

		ScreenManager.popAllActivityExceptOne(TabLayoutActivity.class);
		ScreenManager.popActivityWithoutFinish(this);
		
		ImageUtilForNative.from(this).destroyResources();
		InitCmmInterface.exitApp();
		super.onDestroy();
	}

	private Intent createIntent(Class<?> claz) {
		Intent intent = new Intent(this, claz);
		return intent;
	}

	private Intent[] getIntentArr() {
		Intent homeIntent = createIntent(RingBoxActivity.class);

		Intent classifyIntent = createIntent(ClassifyActivity.class);
		Intent searchIntent = createIntent(SearchActivity.class);
		Intent menuIntent = createIntent(MenuActivity.class);
		Intent usermanagerIntent = createIntent(UserManagerActivity.class);
		return new Intent[] { homeIntent, classifyIntent, searchIntent, menuIntent, usermanagerIntent };
	}

	public void setBottomImage(int where) {

		TabWidget tabWidget = mTabHost.getTabWidget();

		for (int i = 0; i < tabWidget.getChildCount(); i++) {

			View mView = tabWidget.getChildAt(i);

			ImageView imageView = (ImageView) mView.findViewById(R.id.tab_imageview_icon);

			if (i == where) {

				imageView.setImageDrawable(getResources().getDrawable(resIdTrue[where]));

				TextView textView = (TextView) mView.findViewById(R.id.tab_text);

				textView.setTextColor(Color.parseColor("#FF4742"));

			} else {

				imageView.setImageDrawable(getResources().getDrawable(resIdFalse[i]));

				TextView textView = (TextView) mView.findViewById(R.id.tab_text);
				textView.setTextColor(getResources().getColor(R.color.tab_text_uncheck));

			}

		}
	}

	public void hideBottomMenu(boolean isvisibility) {
		if (isvisibility) {
			mTabHost.getTabWidget().setVisibility(View.GONE);
		} else {
			mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
	}

	public void setBottomMenuAndIntent(int[] menuId, int[] topIconResid, Intent[] intent) {

		if (mTabHost != null) {

			for (int j = 0; j < menuId.length; j++) {

				View view = View.inflate(this, R.layout.tab_icon, null);

				ImageView imageView = (ImageView) view.findViewById(R.id.tab_imageview_icon);

				imageView.setImageResource(topIconResid[j]);

				TextView textView = (TextView) view.findViewById(R.id.tab_text);

				textView.setTextColor(getResources().getColor(R.color.tab_text_uncheck));

				textView.setText(title[j]);
				
				ImageView countImg = (ImageView) view.findViewById(R.id.countImg);
				countImgs[j] = countImg;

				mTabHost.addTab(buildTabSpec(menuId[j] + "", view, intent[j]));
			}

		}
	}

	public void setTabBackground(int bgResid) {
		mTabHost.getTabWidget().setBackgroundResource(bgResid);
	}

	private TabHost.TabSpec buildTabSpec(String tag, View view, Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(view).setContent(content);
	}
}
