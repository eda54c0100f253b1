package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Signing in from the user tab with the texted code, and out from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

	private static final String MOBILE = "13300001201";

	/** The gateway's SMS as the network delivers it: a 3GPP SMS-DELIVER pdu with UCS-2 text. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre
		out.write(0x04); // SMS-DELIVER
		out.write(from.length());
		out.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0); // protocol
		out.write(0x08); // UCS-2
		out.write(new byte[] { 0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x23 }, 0, 7);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** From the user tab's login entry: types the number and asks for the code, which the service sends. */
	private static LoginActivity askForCode(final AppRunner app, Activity user, final String mobile) throws Exception {
		user.findViewById(R.id.login).performClick();
		LoginActivity login = app.follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.phone)).setText(mobile);
		login.findViewById(R.id.getRandom).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.service().smsCode(mobile) != null;
			}
		});
		return login;
	}

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	@Test
	public void signsInFromTheUserTabWithTheTextedCodeAndOutFromTheSettings() throws Exception {
		AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		service.user(MOBILE).nickname = "铃友";
		StartTest.openTabs(app);
		Activity user = app.tab(4);
		assertEquals("未登录", text(user, R.id.username));

		final LoginActivity login = askForCode(app, user, MOBILE);
		String code = service.smsCode(MOBILE);
		login.findViewById(R.id.ok).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		// the code's SMS arrives; the app reads it, fills it in and signs in
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(BaseConstants.LOGIN_SMS_NUMBER, "【迷上铃声】您的登录验证码：" + code + "；3分钟内有效") });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(code, text(login, R.id.etRandom));
		assertEquals(MOBILE, new UserHelper(user).queryUserInfo().getMobile());
		app.result(login, user, 147);
		assertEquals("铃友", text(user, R.id.username));
		assertEquals("编辑", text(user, R.id.tvLogin));

		user.findViewById(R.id.setting).performClick();
		SettingActivity setting = app.follow(SettingActivity.class);
		setting.findViewById(R.id.exitLogin).performClick();
		assertEquals("com.talnevio.pushService", shadowOf(setting).getNextStoppedService().getAction());
		app.idle();
		assertNull(UserConstants.getUserInfo());
		assertNull(new UserHelper(user).queryUserInfo());
		assertEquals("未登录", text(user, R.id.username));
		assertEquals("点击登录", text(user, R.id.tvLogin));
	}

	@Test
	public void theCodeIsAlsoReadWhenTheSmsReachesTheInbox() throws Exception {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		Activity user = app.tab(4);
		final LoginActivity login = askForCode(app, user, "13300001202");
		String code = app.service().smsCode("13300001202");

		ContentValues sms = new ContentValues();
		sms.put("address", "+86" + BaseConstants.LOGIN_SMS_NUMBER);
		sms.put("body", "【迷上铃声】您的登录验证码：" + code + "；3分钟内有效");
		sms.put("date", System.currentTimeMillis());
		login.getContentResolver().insert(BaseConstants.SMS_INBOX, sms);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(code, text(login, R.id.etRandom));
		app.result(login, user, 147);
		assertEquals("133****1202", text(user, R.id.username));
	}

	/** The device's SMS store (content://sms): the inbox rows, and a change notice for each new one. */
	public static class SmsInbox extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("inbox", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = ContentUris.withAppendedId(uri, db.insert("inbox", null, values));
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
