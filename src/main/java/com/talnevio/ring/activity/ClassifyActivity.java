/*
 * Shows the category screen as a grid of labelled views. Each view opens ClassifyDetailActivity
 * with a fixed Chinese category name as the ringType extra. The screen runs inside
 * TabLayoutActivity and sets that activity's title on every resume. It handles back presses
 * itself: a first press shows a hint toast, and a second press within two seconds broadcasts an
 * application exit.
 */
package com.talnevio.ring.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

/**
 * exitCount and exitTime track back presses for the double-press exit in onKeyDown.
 */
public class ClassifyActivity extends ParentActivity implements View.OnClickListener {
	private int exitCount = 0;
	private long exitTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classify);
		initObj(this);
		MobclickAgent.onEvent(this, "enter_classify_activity");
		findViewById(R.id.ringtone).setOnClickListener(this);
		findViewById(R.id.phone).setOnClickListener(this);
		findViewById(R.id.notification).setOnClickListener(this);
		findViewById(R.id.alarm).setOnClickListener(this);
		findViewById(R.id.scene).setOnClickListener(this);
		findViewById(R.id.upbeat).setOnClickListener(this);
		findViewById(R.id.sentimental).setOnClickListener(this);
		findViewById(R.id.passion).setOnClickListener(this);
		findViewById(R.id.sweet).setOnClickListener(this);
		findViewById(R.id.calm).setOnClickListener(this);
		findViewById(R.id.funny).setOnClickListener(this);
		findViewById(R.id.china).setOnClickListener(this);
		findViewById(R.id.europeAndAmerica).setOnClickListener(this);
		findViewById(R.id.japanAndKorea).setOnClickListener(this);
		findViewById(R.id.cantonese).setOnClickListener(this);
		findViewById(R.id.others).setOnClickListener(this);
		findViewById(R.id.popular).setOnClickListener(this);
		findViewById(R.id.rockAndRoll).setOnClickListener(this);
		findViewById(R.id.rAndB).setOnClickListener(this);
		findViewById(R.id.ballad).setOnClickListener(this);
		findViewById(R.id.jazz).setOnClickListener(this);
		findViewById(R.id.dj).setOnClickListener(this);
		findViewById(R.id.classical).setOnClickListener(this);
		findViewById(R.id.folkMusic).setOnClickListener(this);
		findViewById(R.id.electronicMusic).setOnClickListener(this);
		findViewById(R.id.absoluteMusic).setOnClickListener(this);
		findViewById(R.id.lightMusic).setOnClickListener(this);
		findViewById(R.id.chinoiserie).setOnClickListener(this);
	}

	/**
	 * Each view id maps to one category label, and an id without a case does nothing.
	 * ClassifyDetailActivity receives the label text rather than the id, so renaming a label
	 * changes the value sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ringtone : startClassifyDetailActivity("彩铃"); break;
		case R.id.phone : startClassifyDetailActivity("来电"); break;
		case R.id.notification : startClassifyDetailActivity("短信"); break;
		case R.id.alarm : startClassifyDetailActivity("闹钟"); break;
		case R.id.scene : startClassifyDetailActivity("情景"); break;
		case R.id.upbeat : startClassifyDetailActivity("欢快"); break;
		case R.id.sentimental : startClassifyDetailActivity("伤感"); break;
		case R.id.passion : startClassifyDetailActivity("激情"); break;
		case R.id.sweet : startClassifyDetailActivity("甜蜜"); break;
		case R.id.calm : startClassifyDetailActivity("平静"); break;
		case R.id.funny : startClassifyDetailActivity("搞笑"); break;
		case R.id.china : startClassifyDetailActivity("华语"); break;
		case R.id.europeAndAmerica : startClassifyDetailActivity("欧美"); break;
		case R.id.japanAndKorea : startClassifyDetailActivity("日韩"); break;
		case R.id.cantonese : startClassifyDetailActivity("粤语"); break;
		case R.id.others : startClassifyDetailActivity("小语种"); break;
		case R.id.popular : startClassifyDetailActivity("流行"); break;
		case R.id.rockAndRoll : startClassifyDetailActivity("摇滚"); break;
		case R.id.rAndB : startClassifyDetailActivity("R&B"); break;
		case R.id.ballad : startClassifyDetailActivity("民谣"); break;
		case R.id.jazz : startClassifyDetailActivity("爵士"); break;
		case R.id.dj : startClassifyDetailActivity("DJ"); break;
		case R.id.classical : startClassifyDetailActivity("古典"); break;
		case R.id.folkMusic : startClassifyDetailActivity("民歌"); break;
		case R.id.electronicMusic : startClassifyDetailActivity("电子"); break;
		case R.id.absoluteMusic : startClassifyDetailActivity("纯音乐"); break;
		case R.id.lightMusic : startClassifyDetailActivity("轻音乐"); break;
		case R.id.chinoiserie : startClassifyDetailActivity("中国风"); break;
		}
	}

	/**
	 * The label is sent as the ringType extra, and nothing else travels with the intent.
	 */
	private void startClassifyDetailActivity(String ringType) {
		Intent i = new Intent(this, ClassifyDetailActivity.class);
		i.putExtra("ringType", ringType);
		startActivity(i);
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * getParent must return a TabLayoutActivity: the cast throws for any other type, and a null
	 * parent fails on setTopTitle. The title is entry 1, the second item, of the tab_strings
	 * array.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		TabLayoutActivity activity = (TabLayoutActivity) getParent();
		activity.setTopTitle(getResources().getStringArray(R.array.tab_strings)[1]);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the back key's down action and returns true for it, so the default back
		// behaviour never finishes this activity. For example, presses at 0 and 1500 ms are within
		// the limit and send the exit broadcast. Presses at 0 and 2500 ms are not, so the second
		// press acts as a new first press: it shows the toast again, resets exitTime and sets
		// exitCount back to 1.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitCount++;
			if (exitCount == 1) {
				LogUtil.error("1");
				ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
				exitTime = System.currentTimeMillis();
			} else if (exitCount == 2) {
				long interval = System.currentTimeMillis() - exitTime;
				if (interval > 2000) {
					// 超出两秒
					LogUtil.error("2");
					ToolsUtil.makeToast(this, "再按一次退出迷上铃声");
					exitTime = System.currentTimeMillis();
					exitCount = 1;
				} else {
					// 2秒内退出
					LogUtil.error("3");
					// The exit is left to whatever receives this broadcast; this method does not
					// finish the activity itself.
					Intent intent = new Intent("com.talnevio.exitApplication");
					this.sendBroadcast(intent);
				}
			}
			return true;
		}
		// Other keys, and back key events that are not ACTION_DOWN, go to the default handler.
		return super.onKeyDown(keyCode, event);
	}
}
