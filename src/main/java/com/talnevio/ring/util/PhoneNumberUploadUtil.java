package com.talnevio.ring.util;

import android.content.Context;

import com.talnevio.ring.db.PhoneNumberHelper;
import com.talnevio.ring.model.Contacts;

/**
 * 手机号码检测
 */
public class PhoneNumberUploadUtil {

	private Context context;

	public PhoneNumberUploadUtil(Context context) {
		this.context = context;
	}

	/**
	 * 检测保存的号码，删除不属于三家运营商的号码。在子线程中进行，因为调用时数据库可能正在升级。
	 */
	public void checkMobile() {
		new Thread() {
			@Override
			public void run() {
				PhoneNumberHelper helper = new PhoneNumberHelper(context);
				for (Contacts contacts : helper.queryNumber()) {
					if (ToolsUtil.judgeMobileTelecom(contacts.getTel()) == -1) {
						LogUtil.info("checkMobile 删除号码: " + contacts.getTel());
						helper.deleteRelation(contacts.getTel());
					}
				}
			}
		}.start();
	}
}
