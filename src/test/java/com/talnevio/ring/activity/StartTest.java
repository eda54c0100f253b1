package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The app's start, from LoadingActivity as the launcher, with the ringtone service's stand-in.
 * Run alone it is the app's start: {@code mvn -B test -Dtest=StartTest}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app and declines the update that the stand-in offers (version 2 over 1). */
	public static void startAndDeclineUpdate(AppRunner app) throws Exception {
		assertTrue(app.start() instanceof LoadingActivity);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("1.1.0", ((TextView) update.findViewById(R.id.versionStr)).getText().toString());
		update.findViewById(R.id.cancel).performClick();
	}

	/** On the guide's last page, taps the enter button. */
	public static void enterFromGuide(AppGuideActivity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePager);
		pager.setCurrentItem(2);
		View page = pager.getChildAt(2);
		assertEquals(View.VISIBLE, page.findViewById(R.id.enter).getVisibility());
		page.findViewById(R.id.enter).performClick();
	}

	/** A user's way from the start to the tabs: declines the update, enters from the guide when shown. */
	public static TabLayoutActivity openTabs(AppRunner app) throws Exception {
		startAndDeclineUpdate(app);
		Activity next = app.follow();
		if (next instanceof AppGuideActivity) {
			enterFromGuide((AppGuideActivity) next);
			next = app.follow();
		}
		return (TabLayoutActivity) next;
	}

	@Test
	public void firstRunGoesThroughTheGuideToTheTabsAndTheHomeTabListsTheServedRingtones() throws Exception {
		AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		startAndDeclineUpdate(app);
		AppGuideActivity guide = app.follow(AppGuideActivity.class);
		enterFromGuide(guide);
		assertTrue(guide.isFinishing());
		app.follow(TabLayoutActivity.class);

		Activity home = app.currentTab();
		assertTrue(home instanceof RingBoxActivity);
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.pull_down_view)).getRefreshableView();
		final MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		// a page of the most played ringtones the stand-in serves, most played first
		assertEquals(10, adapter.getCount());
		for (int i = 1; i < adapter.getCount(); i++) {
			assertTrue(service.playCount(adapter.getItem(i - 1).getUuid()) >= service.playCount(adapter.getItem(i).getUuid()));
		}
		View row = adapter.getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().startsWith(adapter.getItem(0).getMusicName()));
	}

	@Test
	public void aSecondRunGoesStraightToTheTabsAndBackTwiceClosesThem() throws Exception {
		AppRunner app = new AppRunner();
		openTabs(app);

		startAndDeclineUpdate(app);
		TabLayoutActivity tabs = app.follow(TabLayoutActivity.class);

		// back twice on the home tab closes the app
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		app.currentTab().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		app.currentTab().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		app.idle();
		assertTrue(tabs.isDestroyed());
	}
}
