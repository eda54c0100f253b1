package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity open() {
		// UserManagerActivity opens it with startActivityForResult
		return Robolectric.buildActivity(LoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
	}

	@Test
	public void signsInWithTheCodeTheServiceSent() throws Exception {
		final RingtoneService service = RingtoneServer.start().service();
		service.user("13300000031").nickname = "小铃";
		final LoginActivity activity = open();
		((EditText) activity.findViewById(R.id.phone)).setText("13300000031");
		activity.findViewById(R.id.getRandom).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return service.smsCode("13300000031") != null;
			}
		});
		((EditText) activity.findViewById(R.id.etRandom)).setText(service.smsCode("13300000031"));
		activity.findViewById(R.id.ok).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("login", false));
		UserInfo saved = new UserHelper(activity).queryUserInfo();
		assertEquals("13300000031", saved.getMobile());
		assertEquals(saved.getToken(), UserConstants.getUserInfo().getToken());
		// read with the new token from user/info/all
		assertEquals("小铃", saved.getNickname());
		// the code and the new token went over TLS
		assertFalse(service.sentInTheClear("iface.ringtone.example/iface/user/login"));
		assertFalse(service.sentInTheClear("iface.ringtone.example/iface/token/user/info/all"));
	}

	@Test
	public void refusesAnEmptyNumberAndAWrongCode() throws Exception {
		RingtoneServer.start();
		UserConstants.setUserInfo(null);
		final LoginActivity activity = open();
		activity.findViewById(R.id.ok).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.phone)).setText("13300000032");
		((EditText) activity.findViewById(R.id.etRandom)).setText("abcdef");
		activity.findViewById(R.id.ok).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(activity.isFinishing());
		assertEquals("登　录", ((TextView) activity.findViewById(R.id.ok)).getText().toString());
		assertNull(UserConstants.getUserInfo());
		assertNull(new UserHelper(activity).queryUserInfo());
	}
}
