package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyRingtoneBoxActivityTest {

	/** Opens the box as UserManagerActivity does for the signed-in number and waits for its empty state. */
	private static MyRingtoneBoxActivity openEmptyBox(String mobile) throws Exception {
		ScreensTestSupport.signIn(mobile);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyRingtoneBoxActivity.class);
		intent.putExtra("userType", ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile()));
		final MyRingtoneBoxActivity activity = Robolectric.buildActivity(MyRingtoneBoxActivity.class, intent).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.noResourcesFound).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, activity.findViewById(R.id.listViewParent).getVisibility());
		assertEquals("彩铃数量：0 首", ((TextView) activity.findViewById(R.id.ringtoneCount)).getText().toString());
		assertEquals("尚未设置彩铃", ((TextView) activity.findViewById(R.id.tvMyRing)).getText().toString());
		return activity;
	}

	@Test
	public void unpaidTelecomLineHasAnEmptyBox() throws Exception {
		openEmptyBox("18900000071");
	}

	@Test
	public void unpaidMobileLineHasAnEmptyBox() throws Exception {
		openEmptyBox("13900000072");
	}
}
