package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	private static String text(UserInfoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static UserInfoActivity open() {
		// as UserManagerActivity opens it
		return Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)).setup().get();
	}

	@Test
	public void showsTheSignedInUsersNickname() {
		// as LoginActivity keeps it after user/info/all
		ScreensTestSupport.signIn("18900000051").setNickname("铃声控");
		UserInfoActivity activity = open();
		assertEquals("铃声控", text(activity, R.id.nickname));
		assertEquals("更改", text(activity, R.id.tvChange));
		assertEquals("189****0051", text(activity, R.id.phone));
		assertEquals("中国电信", text(activity, R.id.carrieroperator));
	}

	@Test
	public void asksForANicknameOrASignIn() {
		ScreensTestSupport.signIn("13500000052");
		assertEquals("您还没有昵称，赶快去设置", text(open(), R.id.nickname));
		UserConstants.setUserInfo(null);
		assertEquals("您还未登录", text(open(), R.id.nickname));
	}
}
