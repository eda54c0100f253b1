package com.talnevio.ring.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Shared by the screen tests: wait while the stand-in answers, sign a user in, seed a paid line. */
public class ScreensTestSupport {

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for the screen", condition.call());
	}

	/** Signs the number in at the stand-in and keeps the user where the app reads it. */
	public static UserInfo signIn(String mobile) {
		UserInfo info = new UserInfo();
		info.setMobile(mobile);
		info.setToken(RingtoneServer.start().service().signIn(mobile));
		UserConstants.setUserInfo(info);
		return info;
	}

	/** A user signed in on an earlier run, kept where the sign-in keeps it (UserHelper). */
	public static UserInfo signedInBefore(String mobile) {
		UserInfo info = new UserInfo();
		info.setMobile(mobile);
		info.setToken(RingtoneServer.start().service().signIn(mobile));
		new UserHelper(RuntimeEnvironment.getApplication()).insertRelation(info);
		return info;
	}

	/** Signs in through the login dialog the app shows: the number, the code the stand-in sent, OK. */
	public static void signInWith(final AppRunner app, Dialog login, final String mobile) throws Exception {
		((EditText) login.findViewById(R.id.phone)).setText(mobile);
		login.findViewById(R.id.getRandom).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.service().smsCode(mobile) != null;
			}
		});
		((EditText) login.findViewById(R.id.etRandom)).setText(app.service().smsCode(mobile));
		login.findViewById(R.id.ok).performClick();
	}

	/**
	 * Seeds a paid carrier account at the stand-in (test code only): orders are then accepted, and
	 * vip, pkg and the ringtone box (carrier ring ids, the first as default) are set.
	 */
	public static void seedPaid(RingtoneService service, String mobile, boolean vip, boolean pkg, String... ringIds) {
		synchronized (service) {
			RingtoneService.User u = service.user(mobile);
			u.paid = true;
			u.vip = vip;
			u.pkg = pkg;
			u.box.clear();
			u.box.addAll(Arrays.asList(ringIds));
			u.defaultRing = ringIds.length > 0 ? ringIds[0] : null;
		}
	}
}
