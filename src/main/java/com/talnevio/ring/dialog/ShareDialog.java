package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnevio.ring.config.UrlConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool.ShareModel;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * 分享对话框：经系统分享发出铃声或歌单的标题、介绍和链接，并把分享数发给服务器
 */
public class ShareDialog {
	private Activity activity;
	private ShareModel model;
	/** 已登录的用户，游客为null */
	private UserInfo userInfo;
	private Dialog dialog;

	public ShareDialog(Activity activity, ShareModel model, UserInfo userInfo) {
		this.activity = activity;
		this.model = model;
		this.userInfo = userInfo;
	}

	@SuppressLint("InflateParams")
	public void buildDialog(String title) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
		((TextView) view.findViewById(R.id.shareTitle)).setText(model.getTitle());
		view.findViewById(R.id.shareToFriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolsUtil.shareIntent(getShareText(), activity);
				shared();
			}
		});
		dialog = new DialogUtil().buildSettingDialog(activity, view, title, true, true, true, 2, 0, true);
		dialog.show();
	}

	/** 标题、介绍和链接 */
	private String getShareText() {
		StringBuilder text = new StringBuilder(model.getTitle());
		if (!ToolsUtil.isStringNullOrEmpty(model.getContent())) {
			text.append(" - ").append(model.getContent());
		}
		return text.append(" ").append(model.getUrl()).toString();
	}

	/** 关闭对话框，并发送分享数：登录用户带token，游客走非登录接口 */
	private void shared() {
		dialog.dismiss();
		Header[] headers = null;
		String url = UrlConstants.SHARE_COUNT_NO_LOGIN;
		if (userInfo != null) {
			headers = new Header[] { new BasicHeader("token", userInfo.getToken()) };
			url = UrlConstants.SHARE_COUNT;
		}
		new FinalHttp().get(url, headers, new AjaxParams("uuid", model.getUuid()), new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("shareCount onSuccess=" + t);
			}

			@Override
			public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("shareCount onFailure=" + strMsg + " (" + errorNo + ")");
			}
		});
	}
}
