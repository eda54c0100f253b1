package com.talnevio.ringtwo;

import android.app.Activity;

import com.google.gson.Gson;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.ScreenManager;

/**
 * 所有界面的父类：网络请求、JSON解析，并把界面加入界面栈
 */
public class ParentActivity extends Activity {

	public FinalHttp finalHttp;
	public Gson gson;
	public TalnevioApplication application;

	public void initObj(Activity activity) {
		ScreenManager.pushActivity(activity);
		finalHttp = new FinalHttp();
		gson = new Gson();
		application = (TalnevioApplication) getApplication();
	}
}
