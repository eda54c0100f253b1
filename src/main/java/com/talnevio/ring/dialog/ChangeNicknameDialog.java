/*
 * Lets the user change their nickname through a dialog and a server request. The submit button
 * validates the text, locks the dialog and hides the keyboard, then posts the nickname with the
 * stored token as a header. The response callbacks only post a success or failure code to
 * MyHandler. On success it toasts, broadcasts the new name and dismisses; on failure it unlocks
 * the dialog. The local user table is only read, for the token.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.EmojiFilter;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNicknameDialog {
	/**
	 * Message codes posted by the request callbacks and handled in MyHandler.
	 */
	private static final int WHAT_DID_CHANGE_NICKNAME_SUCCESS = 1000;
	private static final int WHAT_DID_CHANGE_NICKNAME_FAILURE = 1001;
	private Context context;
	private Dialog dialog;
	private TextView change;
	private EditText nickname;
	private InputMethodManager imm;
	private MyHandler handler;
	private FinalHttp finalHttp;
	private UserHelper helper;
	
	public ChangeNicknameDialog(Context context) {
		this.context = context;
		handler = new MyHandler(this);
		finalHttp = new FinalHttp();
		helper = new UserHelper(context);
	}
	
	/**
	 * Holds the dialog weakly, so a late reply after it is collected does nothing; handleMessage
	 * uses its view fields directly, so buildDialog must have run.
	 */
	static class MyHandler extends Handler {
		private WeakReference<ChangeNicknameDialog> reference;
		
		public MyHandler(ChangeNicknameDialog context) {
			super();
			reference = new WeakReference<ChangeNicknameDialog>(context);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ChangeNicknameDialog dialog = reference.get();
			if (dialog == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_DID_CHANGE_NICKNAME_SUCCESS:
				ToolsUtil.makeToast(dialog.context, "设置成功");
				//广播昵称修改成功
				Intent mIntent = new Intent("com.talnevio.changeNicknameSuccess");
				// The name in the broadcast is read from the field when the message is handled,
				// not at submit time.
				mIntent.putExtra("nickname", dialog.nickname.getText().toString());
				dialog.context.sendBroadcast(mIntent);
				dialog.dialog.dismiss();
				break;
			case WHAT_DID_CHANGE_NICKNAME_FAILURE:
				ToolsUtil.makeToast(dialog.context, "设置失败，请稍后重试");
				// Undoes the locking done on submit so the user can retry or close the dialog.
				dialog.change.setText("提　交");
				dialog.change.setEnabled(true);
				dialog.dialog.setCancelable(true);
				break;
			}
		}
	}
	
	/**
	 * 显示更改昵称对话框
	 */
	@SuppressLint("InflateParams")
	public void buildDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_change_nickname, null);
		nickname = (EditText) view.findViewById(R.id.nickname);
		change = (TextView) view.findViewById(R.id.ok);
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mNickname = nickname.getText().toString();
				// Empty input is rejected here, before the substring checks below, which need at
				// least one character.
				if (ToolsUtil.isStringNullOrEmpty(mNickname)) {
					ToolsUtil.makeToast(context, "请输入您的昵称");
					return;
				}
				// Checks only the first and last characters: "Tom " and " Tom" are rejected, "To
				// m" passes.
				if (" ".equals(mNickname.substring(0,1))||" ".equals(mNickname.substring(mNickname.length()-1,mNickname.length()))) {
					ToolsUtil.makeToast(context, "昵称首尾不能包含空格，请检查");
					return;
				}else if (EmojiFilter.containsEmoji(mNickname)) {
					ToolsUtil.makeToast(context, "昵称中不能包含表情等特殊内容");
					return;
				}else if (mNickname.length()>10) {
					ToolsUtil.makeToast(context, "昵称不能超过10字，请检查");
					return;
				}
				// The button stays disabled and the dialog non-cancellable until MyHandler gets a
				// reply, which keeps a second request from being sent.
				change.setText("正在提交...");
				change.setEnabled(false);
				dialog.setCancelable(false);
				//点击更换
				imm.hideSoftInputFromWindow(change.getWindowToken(), 0);
				changeNickname();
			}
		});
		// Set after the listener is attached but before show, so it is ready before any click can
		// happen.
		imm = (InputMethodManager) nickname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		dialog = new DialogUtil().buildSettingDialog(context, view, "更改昵称", true, true, true, 1,0,false);
		dialog.show();
	}
	
	/**
	 * 更换昵称
	 * @param nickname
	 */
	public void changeNickname(String nickname) {
		List<Header> listHeader = new ArrayList<>();
		// The token is read from the user table on every call.
		listHeader.add(new BasicHeader("token", helper.queryUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		AjaxParams params = new AjaxParams();
		params.put("nickname", nickname);
		finalHttp.post("http://iface.example/iface/token/user/update/nickname", headers, params, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("changeNickname onSuccess="+t);
				String result = null;
				try {
					// A body that isn't JSON or lacks a code field counts as failure, as does any
					// code other than SUCCESS.
					result = new JSONObject(t).getString("code");
				} catch (JSONException e) {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
					return;
				}
				if ("SUCCESS".equals(result)) {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_SUCCESS);
				}else {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
				}
			}
			
			@Override
			public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("changeNickname onFailure="+strMsg+" ("+errorNo+")");
				// An errorNo of 0 adds a network toast before the common failure handling.
				if (errorNo==0) {
					ToolsUtil.makeToast(context, "网络好像不太给力哦");
				}
				handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
			}
		});
	}
	
	/**
	 * 以输入框中的内容更换昵称
	 */
	private void changeNickname() {
		List<Header> listHeader = new ArrayList<>();
		listHeader.add(new BasicHeader("token", helper.queryUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		AjaxParams params = new AjaxParams();
		params.put("nickname", nickname.getText().toString());
		finalHttp.post("http://iface.example/iface/token/user/update/nickname", headers, params, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("changeNickname onSuccess="+t);
				String result = null;
				try {
					result = new JSONObject(t).getString("code");
				} catch (JSONException e) {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
					return;
				}
				if ("SUCCESS".equals(result)) {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_SUCCESS);
				}else {
					handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
				}
			}
			
			@Override
			public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("changeNickname onFailure="+strMsg+" ("+errorNo+")");
				if (errorNo==0) {
					ToolsUtil.makeToast(context, "网络好像不太给力哦");
				}
				handler.sendEmptyMessage(WHAT_DID_CHANGE_NICKNAME_FAILURE);
			}
		});
	}
}
