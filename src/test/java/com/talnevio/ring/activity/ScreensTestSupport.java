package com.talnevio.ring.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneServer;

import java.util.concurrent.Callable;

/** Shared by the screen tests: wait while the stand-in answers, and sign a user in. */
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
}
