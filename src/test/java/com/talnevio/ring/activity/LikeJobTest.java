package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MenuDetailAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The heart of a ringtone in the home tab's list and in a menu's. */
@RunWith(RobolectricTestRunner.class)
public class LikeJobTest {

	@After
	public void tearDown() {
		UserConstants.setUserInfo(null);
	}

	@Test
	public void likingSignedOutAsksToSignInThenLikesAndUnlikes() throws Exception {
		final AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		final String mobile = "13300000071";
		final String uuid = "r05";
		StartTest.openTabs(app);
		View row = DownloadJobTest.openMenu(app, uuid);

		row.findViewById(R.id.collection).performClick();
		final Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertEquals("登录", ((TextView) login.findViewById(R.id.title)).getText().toString());
		ScreensTestSupport.signInWith(app, login, mobile);
		final TextView tvCollection = (TextView) row.findViewById(R.id.tvCollection);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已收藏".equals(tvCollection.getText().toString());
			}
		});
		assertFalse(login.isShowing());
		assertTrue(service.user(mobile).likes.contains(uuid));
		assertFalse(service.sentInTheClear("iface.ringapp.example/iface/token/like"));

		row.findViewById(R.id.collection).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏".equals(tvCollection.getText().toString());
			}
		});
		assertFalse(service.user(mobile).likes.contains(uuid));
	}

	@Test
	public void aRingtoneLikedBeforeShowsLikedInAMenuAndIsUnliked() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		String mobile = "13300000072";
		StartTest.openTabs(app);
		ScreensTestSupport.signIn(mobile);
		final ListView menus = ((PullToRefreshListView) app.tab(3).findViewById(R.id.pull_down_view)).getRefreshableView();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menus.getAdapter().getCount() > menus.getHeaderViewsCount();
			}
		});
		menus.performItemClick(null, menus.getHeaderViewsCount(), 0);
		MenuDetailActivity detail = app.follow(MenuDetailActivity.class);
		ListView rings = (ListView) detail.findViewById(R.id.listView1);
		final MenuDetailAdapter adapter = (MenuDetailAdapter) ((HeaderViewListAdapter) rings.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		String uuid = adapter.getItem(0).getMusicUUID();
		service.user(mobile).likes.add(uuid);

		View row = adapter.getView(0, null, rings);
		Thread.sleep(500);
		row.findViewById(R.id.playerBtn).performClick();
		final TextView tvCollection = (TextView) row.findViewById(R.id.tvCollection);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已收藏".equals(tvCollection.getText().toString());
			}
		});
		row.findViewById(R.id.collection).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏".equals(tvCollection.getText().toString());
			}
		});
		assertFalse(service.user(mobile).likes.contains(uuid));
	}
}
