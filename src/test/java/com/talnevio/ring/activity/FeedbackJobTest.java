package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

/** Feedback from the settings, as an idea when signed out and as a conversation when signed in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

	private AppRunner app;
	private RingtoneService service;

	@Before
	public void freshProcess() {
		// the app's statics outlive a test in Robolectric's sandbox; a new process starts with these
		UserConstants.hasNewPushMessage = false;
		UserConstants.hasNewFeedbackMessage = false;
		BaseConstants.pushSwitch = true;
		app = new AppRunner();
		service = app.service();
	}

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	private SettingActivity openSettings() throws Exception {
		StartTest.openTabs(app);
		app.tab(4).findViewById(R.id.setting).performClick();
		return app.follow(SettingActivity.class);
	}

	@Test
	public void signedOutTheFeedbackEntrySendsAnIdea() throws Exception {
		int before = service.ideas().size();
		openSettings().findViewById(R.id.feedback).performClick();
		final FeedbackActivity idea = app.follow(FeedbackActivity.class);
		((EditText) idea.findViewById(R.id.content)).setText("铃声能再长一点吗");
		idea.findViewById(R.id.submit).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return idea.isDestroyed();
			}
		});
		assertTrue(((String) service.ideas().get(before).get("content")).startsWith("铃声能再长一点吗"));
	}

	@Test
	public void aReplyShowsItsBadgesUntilTheConversationIsOpenedAndAnswered() throws Exception {
		final String mobile = "13300001401";
		ScreensTestSupport.signedInBefore(mobile);
		service.replyFeedback(mobile, "已收到，下周上线");
		StartTest.openTabs(app);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return UserConstants.hasNewFeedbackMessage;
			}
		});
		Activity user = app.tab(4);
		assertEquals(View.VISIBLE, user.findViewById(R.id.feedbackNewReply).getVisibility());
		user.findViewById(R.id.setting).performClick();
		SettingActivity setting = app.follow(SettingActivity.class);
		assertEquals(View.VISIBLE, setting.findViewById(R.id.newReply).getVisibility());

		setting.findViewById(R.id.feedback).performClick();
		assertEquals(View.GONE, setting.findViewById(R.id.newReply).getVisibility());
		Feedback2Activity talk = app.follow(Feedback2Activity.class);
		final ListView list = (ListView) talk.findViewById(R.id.listView);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("已收到，下周上线",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.csContent)).getText().toString());
		((EditText) talk.findViewById(R.id.content)).setText("谢谢");
		talk.findViewById(R.id.send).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		Map<String, Object> said = service.user(mobile).feedback.get(1);
		assertEquals("谢谢", said.get("content"));
		// the service was told the reply was read
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !service.user(mobile).feedbackUnread;
			}
		});

		talk.findViewById(R.id.backButton).performClick();
		app.idle();
		setting.findViewById(R.id.backButton).performClick();
		app.idle();
		assertEquals(View.GONE, user.findViewById(R.id.feedbackNewReply).getVisibility());
	}
}
