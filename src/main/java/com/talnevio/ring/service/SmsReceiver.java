package com.talnevio.ring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;

/**
 * Receives incoming SMS. A message from the given number containing the keyword passes the text
 * between "：" and "；" to the handler as message 1000070, like SmsObserver.
 */
public class SmsReceiver extends BroadcastReceiver {

	private String number;
	private String keyword;
	private Handler handler;

	public SmsReceiver(String number, String keyword, Handler handler) {
		this.number = number;
		this.keyword = keyword;
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		// A long SMS arrives in several parts, which are joined in order.
		String address = null;
		StringBuilder body = new StringBuilder();
		String format = intent.getStringExtra("format");
		for (Object pdu : pdus) {
			SmsMessage sms = format != null && Build.VERSION.SDK_INT >= 23
					? SmsMessage.createFromPdu((byte[]) pdu, format)
					: SmsMessage.createFromPdu((byte[]) pdu);
			if (sms == null) {
				continue;
			}
			address = sms.getOriginatingAddress();
			body.append(sms.getMessageBody());
		}
		String content = body.toString();
		LogUtil.error("SmsReceiver address=" + address + ", body=" + content);
		if (address == null || !address.contains(number) || !content.contains(keyword)) {
			return;
		}
		// lastSmsContent is shared with SmsObserver, so one message is delivered only once.
		if (content.equals(UserConstants.lastSmsContent)) {
			return;
		}
		int i = content.indexOf("：");
		int j = content.indexOf("；");
		if (j > i) {
			String code = content.substring(i + 1, j);
			if (!ToolsUtil.isStringNullOrEmpty(code) && handler != null) {
				UserConstants.lastSmsContent = content;
				Message message = new Message();
				message.what = 1000070;
				message.obj = code;
				handler.sendMessage(message);
			}
		}
	}
}
