package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.db.SearchTextHelper;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The search tab, its hot list and history, and the results of a word. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	private static void search(android.app.Activity screen, String word) {
		((EditText) screen.findViewById(R.id.search_edit)).setText(word);
		screen.findViewById(R.id.search_btn).performClick();
	}

	@Test
	public void aWordGivesItsResultsNamesFirstAndIsKeptInTheHistory() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		StartTest.openTabs(app);
		SearchActivity tab = (SearchActivity) app.tab(2);
		ListView hotList = (ListView) tab.findViewById(R.id.listView);
		HomeJobTest.waitForRows(app, (MusicAdapter) hotList.getAdapter(), 10);

		search(tab, "林");
		SearchListActivity results = app.follow(SearchListActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) results.findViewById(R.id.pull_down_view);
		MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) pull.getRefreshableView().getAdapter()).getWrappedAdapter();
		HomeJobTest.waitForRows(app, adapter, 4);
		// 竹林清音 has the word in its name; the other three are by 林小雨, most played first
		assertEquals("r10", adapter.getItem(0).getUuid());
		for (int i = 2; i < 4; i++) {
			assertTrue(service.playCount(adapter.getItem(i - 1).getUuid()) >= service.playCount(adapter.getItem(i).getUuid()));
		}
		assertTrue(((TextView) results.findViewById(R.id.search_count)).getText().toString().contains("共有 4 条相关铃声"));
		HomeJobTest.pull(app, pull, true);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下面没有了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(4, adapter.getCount());

		// a second word from the results screen
		search(results, "海");
		HomeJobTest.waitForRows(app, adapter, 1);
		assertEquals("r02", adapter.getItem(0).getUuid());

		// both words are in the history, newest last, and in the suggestions, newest first
		ListView history = (ListView) tab.findViewById(R.id.historyList);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) history.getAdapter();
		assertEquals(2, rows.getCount() - rows.getFootersCount());
		assertEquals(Arrays.asList("林", "海"), Arrays.asList(rows.getItem(0), rows.getItem(1)));
		assertEquals("林", new SearchTextHelper(tab).search().get(0));

		// a row's delete control removes it, also from what is stored
		rows.getView(0, null, history).findViewById(R.id.deleteHistory).performClick();
		assertEquals("海", rows.getItem(0));
		assertEquals("[\"海\"]", tab.getSharedPreferences("appInfo", 0).getString("searchKeywordHistory", ""));

		// the Enter key searches once, on its release
		EditText edit = (EditText) tab.findViewById(R.id.search_edit);
		edit.setText("海");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		app.follow(SearchListActivity.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void anEmptyWordIsRefusedOnBothScreens() throws Exception {
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		SearchActivity tab = (SearchActivity) app.tab(2);

		search(tab, "");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.historyList).getVisibility());

		search(tab, "晨光");
		SearchListActivity results = app.follow(SearchListActivity.class);
		MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) ((PullToRefreshListView) results.findViewById(R.id.pull_down_view)).getRefreshableView().getAdapter()).getWrappedAdapter();
		HomeJobTest.waitForRows(app, adapter, 1);
		ShadowToast.reset();
		search(results, "");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		app.idle();
		assertEquals(1, adapter.getCount());
		assertEquals(View.GONE, results.findViewById(R.id.progress_img).getVisibility());
	}
}
