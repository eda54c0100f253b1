package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.PushAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.PushHelper2;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Push messages, from the user tab's message row. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private AppRunner app;
	private View badge;

	@Before
	public void freshProcess() {
		UserConstants.hasNewPushMessage = false;
		UserConstants.hasNewFeedbackMessage = false;
	}

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	/** A user signed in on an earlier run; the app is started and the tab badge waited for. */
	private void startSignedIn(String mobile) throws Exception {
		app = new AppRunner();
		ScreensTestSupport.signedInBefore(mobile);
		TabHost host = StartTest.openTabs(app).getTabHost();
		badge = shadowOf(shadowOf(host).getSpecByTag("4")).getIndicatorAsView().findViewById(R.id.countImg);
		waitFor(badge, View.VISIBLE);
	}

	private void waitFor(final View view, final int visibility) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		});
	}

	/** Taps the user tab's message row and waits until the list holds this many messages. */
	private PushActivity openMessages(int count) throws Exception {
		app.tab(4).findViewById(R.id.myMessage).performClick();
		PushActivity messages = app.follow(PushActivity.class);
		waitForList(messages, count);
		return messages;
	}

	private void waitForList(PushActivity messages, final int count) throws Exception {
		final ListView list = (ListView) messages.findViewById(R.id.listView);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	private static PushAdapter adapter(PushActivity messages) {
		return (PushAdapter) ((ListView) messages.findViewById(R.id.listView)).getAdapter();
	}

	private static View row(PushActivity messages, int i) {
		ListView list = (ListView) messages.findViewById(R.id.listView);
		return list.getAdapter().getView(i, null, list);
	}

	private static int indexOf(PushActivity messages, String type) {
		for (int i = 0; i < adapter(messages).getCount(); i++) {
			if (type.equals(adapter(messages).getItem(i).getType())) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " message");
	}

	private static List<String> contents(PushActivity messages) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter(messages).getCount(); i++) {
			out.add(adapter(messages).getItem(i).getContent());
		}
		return out;
	}

	/** The network comes back: the system tells the app's receiver, which asks the push service again. */
	private void networkReturns() {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idle();
	}

	private static Map<String, Object> content(String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** In batch mode, taps delete and confirms it in the dialog. */
	private void confirmDelete(PushActivity messages) {
		messages.findViewById(R.id.batchManagementDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		app.idle();
		// the list is written back through the push service
		app.idle();
	}

	@Test
	public void eachMessageOpensAsItsKind() throws Exception {
		startSignedIn("13315000001");
		app.service().push("13315000001", "WAP", content("des", "活动", "content", "周末活动", "url", "http://iface.app.example/service/wap/activity"));
		networkReturns();
		PushActivity messages = openMessages(4);

		// a notice is shown as its text and opens nothing
		View text = row(messages, indexOf(messages, "MESSAGE"));
		assertEquals("欢迎使用铃声，登录后可以收藏铃声和歌单。", ((TextView) text.findViewById(R.id.message)).getText().toString());
		text.findViewById(R.id.msgBtn).performClick();
		assertNull(shadowOf(context).peekNextStartedActivity());

		// a web page opens in PushWebActivity at its address
		row(messages, indexOf(messages, "WAP")).findViewById(R.id.msgBtn).performClick();
		PushWebActivity web = app.follow(PushWebActivity.class);
		assertEquals("http://iface.app.example/service/wap/activity", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		// a menu opens its detail
		row(messages, indexOf(messages, "COLLECTIONS")).findViewById(R.id.msgBtn).performClick();
		MenuDetailActivity menu = app.follow(MenuDetailActivity.class);
		assertEquals("m01", ((Menu) menu.getIntent().getSerializableExtra("data")).getUuid());

		// a ringtone closes the list and shows the home tab's ringtones
		row(messages, indexOf(messages, "MUSIC")).findViewById(R.id.msgBtn).performClick();
		app.idle();
		assertTrue(messages.isFinishing());
		assertTrue(app.currentTab() instanceof RingBoxActivity);
	}

	@Test
	public void readMessagesLoseTheBadgeAndDeletedOnesStayGoneWhenTheServiceAnswersAgain() throws Exception {
		startSignedIn("13315000002");
		View userBadge = app.tab(4).findViewById(R.id.pushNewReply);
		assertEquals(View.VISIBLE, userBadge.getVisibility());
		// read: the tab's badge goes, and the row's badge once the user tab shows again
		openMessages(3).findViewById(R.id.backButton).performClick();
		app.idle();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.GONE, userBadge.getVisibility());
		for (PushMessage kept : new PushHelper2(context).queryPush()) {
			assertTrue(kept.getIsRead());
		}
		PushActivity messages = openMessages(3);

		// delete one: batch mode, tick the first row, confirm
		String deleted = adapter(messages).getItem(0).getContent();
		messages.findViewById(R.id.batchManagement).performClick();
		row(messages, 0).findViewById(R.id.msgBtn).performClick();
		confirmDelete(messages);
		assertEquals("删除完成 ", ShadowToast.getTextOfLatestToast());
		assertEquals("消息记录：2 条", ((TextView) messages.findViewById(R.id.messageCount)).getText().toString());
		messages.findViewById(R.id.exitBatchManagement).performClick();

		// the service answers again with a new message: the badge is back, the deleted one stays gone
		app.service().push("13315000002", "MESSAGE", content("des", "通知", "content", "新铃声上架"));
		networkReturns();
		waitFor(badge, View.VISIBLE);
		assertEquals(View.VISIBLE, userBadge.getVisibility());
		waitForList(messages, 3);
		assertFalse(contents(messages).contains(deleted));
		assertTrue(contents(messages).get(2).contains("新铃声上架"));
		assertEquals(3, new PushHelper2(context).queryPush().size());

		// delete all: batch mode, select all, confirm
		messages.findViewById(R.id.batchManagement).performClick();
		messages.findViewById(R.id.batchManagementSelectAll).performClick();
		confirmDelete(messages);
		assertEquals(0, adapter(messages).getCount());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.noResourcesFound).getVisibility());
		assertTrue(new PushHelper2(context).queryPush().isEmpty());

		app.service().push("13315000002", "MESSAGE", content("des", "通知", "content", "再次上新"));
		networkReturns();
		waitForList(messages, 1);
		assertTrue(contents(messages).get(0).contains("再次上新"));
	}

	@Test
	public void theListHoldsTheSignedInUsersOwnMessagesAndDeletingOneKeepsTheOthers() throws Exception {
		PushMessage other = new PushMessage();
		other.setUuid("other1");
		other.setPhone("18915150001");
		other.setType("MESSAGE");
		other.setContent("{\"des\":\"通知\",\"content\":\"上一位用户的消息\"}");
		other.setTime(String.valueOf(System.currentTimeMillis()));
		new PushHelper2(context).insertPush(other);
		startSignedIn("13315000003");
		PushActivity messages = openMessages(3);
		assertFalse(contents(messages).contains(other.getContent()));

		messages.findViewById(R.id.batchManagement).performClick();
		row(messages, 0).findViewById(R.id.msgBtn).performClick();
		confirmDelete(messages);
		assertEquals(2, new PushHelper2(context).queryPushByPhoneNumber("13315000003").size());
		assertEquals("other1", new PushHelper2(context).queryPushByPhoneNumber("18915150001").get(0).getUuid());
	}
}
