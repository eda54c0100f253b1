package com.talnevio.ring.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.activity.StartTest;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.PushHelper2;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The daily sign-in from the user tab, and the egg activity. */
@RunWith(RobolectricTestRunner.class)
public class PromotionJobTest {

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	@Test
	public void theUserTabSignsInOnceSignedIn() throws Exception {
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		Activity user = app.tab(4);
		user.findViewById(R.id.signIn).performClick();
		assertEquals("您还未登录，请登录后再使用", ShadowToast.getTextOfLatestToast());

		ScreensTestSupport.signIn("13318000001");
		user.findViewById(R.id.signIn).performClick();
		final TextView result = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.signInResult);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "签到成功，明天记得再来哦".equals(result.getText().toString());
			}
		});
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
		assertEquals(today, app.service().user("13318000001").signDay);
	}

	/** Hits the egg and waits (the result shows 1.5 s after the answer) until the dialog shows it. */
	private static Dialog hitEgg(AppRunner app, Activity host) throws Exception {
		new HitEggDialog(host, null).buildDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.egg).performClick();
		final View gift = dialog.findViewById(R.id.giftLayout);
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gift.getVisibility() == View.VISIBLE;
			}
		});
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theEggShowsThePrizeOrTheMissAsTheServiceGivesIt() throws Exception {
		final AppRunner app = new AppRunner();
		// the home tab's ringtone list is where the egg is offered, to a signed-in user
		StartTest.openTabs(app);
		Activity home = app.currentTab();
		boolean won = false, missed = false;
		for (int n = 0; n < 40 && !(won && missed); n++) {
			String mobile = String.format("133180001%02d", n);
			new UserHelper(home).insertRelation(ScreensTestSupport.signIn(mobile));
			Dialog dialog = hitEgg(app, home);
			final String gift = app.service().user(mobile).eggGift;
			if (gift.isEmpty()) {
				missed = true;
				assertEquals("很遗憾没有中奖！明天努力吧！", text(dialog, R.id.content1));
				assertEquals(View.GONE, dialog.findViewById(R.id.gift).getVisibility());
			} else {
				assertEquals("恭喜你！你获得了：", text(dialog, R.id.content1));
				assertEquals(gift, text(dialog, R.id.gift));
				if (!won) {
					// the first prize's notice reaches the message list through the push service
					won = true;
					final PushHelper2 messages = new PushHelper2(home);
					app.idleUntil(new Callable<Boolean>() {
						public Boolean call() {
							return !messages.queryPush().isEmpty();
						}
					});
					PushMessage notice = messages.queryPush().get(0);
					assertEquals("MESSAGE", notice.getType());
					assertTrue(notice.getContent().contains("恭喜您获得奖品：" + gift));
					assertEquals(mobile, notice.getPhone());
				}
			}
			dialog.findViewById(R.id.ok).performClick();
			assertFalse(dialog.isShowing());
		}
		assertTrue(won && missed);

		// a second egg the same day is refused by the service
		Dialog again = hitEgg(app, home);
		assertEquals("今天的砸蛋次数已用完", text(again, R.id.content1));
	}
}
