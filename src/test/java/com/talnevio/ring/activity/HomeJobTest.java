package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The home tab, RingBoxActivity, with the stand-in's banners, packages and ringtone lists. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	/** The pull-to-refresh list of the home tab's page i. */
	static PullToRefreshListView page(RingBoxActivity home, int i) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.ringPager);
		for (int c = 0; c < pager.getChildCount(); c++) {
			PullToRefreshListView pull = (PullToRefreshListView) pager.getChildAt(c).findViewById(R.id.pull_down_view);
			if (((HeaderViewListAdapter) pull.getRefreshableView().getAdapter()).getWrappedAdapter() == home.getAdapters().get(i)) {
				return pull;
			}
		}
		throw new AssertionError("no page " + i);
	}

	static void waitForRows(AppRunner app, final MusicAdapter adapter, final int rows) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == rows;
			}
		});
	}

	/** Pulls the list down from its top, or (up) from its bottom, as a finger does. */
	static void pull(AppRunner app, PullToRefreshListView view, boolean up) {
		ListView list = view.getRefreshableView();
		list.setSelection(up ? list.getCount() - 1 : 0);
		app.idle();
		if (!up) list.scrollListBy(-list.getHeight()); // setSelection(0) stops below the unselectable header row: scroll it into view
		float from = up ? 350 : 50, to = up ? 50 : 350;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, to, 0));
	}

	@Test
	public void homeListsRingtonesAndPackagesAndItsBannersOpenAMenuOrAPage() throws Exception {
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		RingBoxActivity home = (RingBoxActivity) app.currentTab();
		MusicAdapter hot = home.getAdapters().get(0);
		waitForRows(app, hot, 10);
		// the most played first
		assertTrue(app.service().playCount(hot.getItem(0).getUuid()) >= app.service().playCount(hot.getItem(9).getUuid()));

		// the first banner, once shown, is a menu
		final ImageView banner = (ImageView) page(home, 0).getRefreshableView().findViewById(R.id.tabImg);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return banner.getDrawable() != null;
			}
		});
		banner.performClick();
		MenuDetailActivity menu = app.follow(MenuDetailActivity.class);
		assertEquals("m01", ((Menu) menu.getIntent().getSerializableExtra("data")).getUuid());

		// the second page and its banner, a web page
		home.findViewById(R.id.text2).performClick();
		waitForRows(app, home.getAdapters().get(1), 5);
		page(home, 1).getRefreshableView().findViewById(R.id.tabImg).performClick();
		PushWebActivity web = app.follow(PushWebActivity.class);
		assertEquals("http://wap.ringtone.example/service/wap/help", web.getIntent().getStringExtra("url"));

		// ringtone packages: three rows each
		home.findViewById(R.id.text3).performClick();
		MusicAdapter packages = home.getAdapters().get(2);
		waitForRows(app, packages, 6);
		assertEquals("清新一日", packages.getItem(0).getRingtonePackageTitle());
		assertEquals("r01", packages.getItem(0).getUuid());
	}

	@Test
	public void loadMoreAddsTheNextPageUntilNoneIsLeftAndPullingDownStartsOver() throws Exception {
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		RingBoxActivity home = (RingBoxActivity) app.currentTab();
		MusicAdapter hot = home.getAdapters().get(0);
		waitForRows(app, hot, 10);
		String first = hot.getItem(0).getUuid();

		pull(app, page(home, 0), true);
		waitForRows(app, hot, 12);
		pull(app, page(home, 0), true);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下面没有了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(12, hot.getCount());

		pull(app, page(home, 0), false);
		waitForRows(app, hot, 10);
		assertEquals(first, hot.getItem(0).getUuid());
	}
}
