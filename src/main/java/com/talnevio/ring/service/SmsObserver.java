package com.talnevio.ring.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;

/**
 * Watches the SMS inbox for a message from the given number containing the keyword. The text
 * between "：" and "；" is passed to the handler as message 1000070.
 */
public class SmsObserver extends ContentObserver {

	private String number;
	private String keyword;
	private Handler handler;
	private Context context;

	public SmsObserver(Context context, String number, String keyword, Handler handler) {
		super(handler);
		this.context = context;
		this.number = number;
		this.keyword = keyword;
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		LogUtil.error("SmsObserver");
		getSmsFromPhone(number, keyword);
	}

	private void getSmsFromPhone(String number, String keyword) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "body" };
		// Only messages dated within the last 30 seconds match.
		String where = " address like ? AND body like ? AND date > " + (System.currentTimeMillis() - 30 * 1000.0);// 最后30秒
		// The number and the keyword may appear anywhere in the address and the body.
		String[] whereArgs = new String[] { "%" + number + "%", "%" + keyword + "%" };
		LogUtil.info("where=" + where);
		// Newest first; only the top row is examined.
		Cursor cur = cr.query(BaseConstants.SMS_INBOX, projection, where, whereArgs, "date desc");

		if (null != cur) {
			if (cur.moveToFirst()) {
				String body = cur.getString(cur.getColumnIndex("body"));
				if (!ToolsUtil.isStringNullOrEmpty(body)) {
					LogUtil.error("body=" + body + ", lastSmsContent=" + UserConstants.lastSmsContent);
					// lastSmsContent keeps one message from being delivered again when the
					// observer fires several times.
					if (!body.equals(UserConstants.lastSmsContent)) {
						int i = body.indexOf("：");
						int j = body.indexOf("；");
						// 内容位于“：”与“；”之间，缺少分隔符时跳过
						if (j > i) {
							// e.g. "code：1234；end" gives "1234".
							String content = body.substring(i + 1, j);
							if (!ToolsUtil.isStringNullOrEmpty(content) && handler != null) {
								UserConstants.lastSmsContent = body;
								Message message = new Message();
								message.what = 1000070;
								message.obj = content;
								handler.sendMessage(message);
							}
						}
					}
				}
			}
			cur.close();
		}
	}

}
