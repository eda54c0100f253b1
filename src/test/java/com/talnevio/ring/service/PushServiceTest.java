package com.talnevio.ring.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.activity.PushActivity;
import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.activity.StartTest;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.PushHelper2;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ringtwo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() {
		// the app's statics outlive a test in Robolectric's sandbox; a new process starts with these
		UserConstants.hasNewPushMessage = false;
		UserConstants.hasNewFeedbackMessage = false;
		BaseConstants.pushSwitch = true;
	}

	private static Map<String, Object> text(String des, String content) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("des", des);
		m.put("content", content);
		return m;
	}

	@Test
	public void aMessageHeldForTheUserLightsTheBadgeAndReachesTheMessageList() throws Exception {
		AppRunner app = new AppRunner();
		ScreensTestSupport.signedInBefore("13300000061");
		app.service().push("13300000061", "MESSAGE", text("活动通知", "周末铃声上新"));

		TabHost host = StartTest.openTabs(app).getTabHost();
		final View badge = shadowOf(shadowOf(host).getSpecByTag("4")).getIndicatorAsView().findViewById(R.id.countImg);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});

		app.tab(4).findViewById(R.id.myMessage).performClick();
		final PushActivity messages = app.follow(PushActivity.class);
		final ListView list = (ListView) messages.findViewById(R.id.listView);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			contents.add(((PushMessage) list.getAdapter().getItem(i)).getContent());
		}
		// the three welcome messages of a new user, then this one
		assertEquals(4, contents.size());
		assertTrue(contents.get(3).contains("周末铃声上新"));
		assertEquals(View.GONE, badge.getVisibility());
		// opening the list marked them read, which the service keeps
		app.idle();
		for (PushMessage kept : new PushHelper2(context).queryPush()) {
			assertTrue(kept.getIsRead());
		}
	}

	@Test
	public void withThePushSwitchOffOnlyNoticesAndRepliesAreKept() throws Exception {
		AppRunner app = new AppRunner();
		ScreensTestSupport.signedInBefore("13300000062");
		Intent off = new Intent("com.talnevio.pushService").setPackage(context.getPackageName());
		off.putExtra("isPushSwitchBroadcast", true);
		off.putExtra("pushSwitch", false);
		context.startService(off);
		context.startService(new Intent("com.talnevio.pushService").setPackage(context.getPackageName()).putExtra("hasNet", true));
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !new PushHelper2(context).queryPush().isEmpty();
			}
		});
		// of the welcome messages (MESSAGE, COLLECTIONS, MUSIC) only the notice is kept
		List<PushMessage> kept = new PushHelper2(context).queryPush();
		assertEquals(1, kept.size());
		assertEquals("MESSAGE", kept.get(0).getType());
		assertFalse(context.getSharedPreferences("appInfo", 0).getBoolean("pushSwitch", true));
	}
}
