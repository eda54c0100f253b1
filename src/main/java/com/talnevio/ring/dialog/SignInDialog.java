package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnevio.ring.config.UrlConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ringtwo.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日签到：已登录的用户每天可签到一次，结果显示在对话框中
 */
public class SignInDialog {
	private Context context;
	/** 调用者的Handler，结果经它回到界面 */
	private Handler handler;
	private FinalHttp finalHttp;

	public SignInDialog(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		finalHttp = new FinalHttp();
	}

	@SuppressLint("InflateParams")
	public void buildDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_sign_in, null);
		final TextView content = (TextView) view.findViewById(R.id.signInResult);
		final Dialog dialog = new DialogUtil().buildSettingDialog(context, view, "每日签到", true, true, false, 1, 0, false);
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		Header[] headers = { new BasicHeader("token", UserConstants.getUserInfo().getToken()) };
		finalHttp.get(UrlConstants.IFACE_URL + "/token/activity/sign", headers, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("signIn onSuccess=" + t);
				String code;
				try {
					code = new JSONObject(t).getString("code");
				} catch (JSONException e) {
					code = "";
				}
				if ("SUCCESS".equals(code)) {
					show(content, "签到成功，明天记得再来哦");
				} else if ("S014".equals(code)) {
					show(content, "今天已经签到过了，明天再来吧");
				} else {
					show(content, "签到失败，请稍后重试");
				}
			}

			@Override
			public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("signIn onFailure=" + strMsg + " (" + errorNo + ")");
				show(content, "网络好像不太给力哦，请稍后重试");
			}
		});
	}

	private void show(final TextView content, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				content.setText(text);
			}
		});
	}
}
