package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The categories tab; a category opens its ringtones, paged. */
@RunWith(RobolectricTestRunner.class)
public class ClassifyJobTest {

	@Test
	public void aCategoryListsItsRingtonesMostPlayedFirstAndLoadingMoreFindsTheEnd() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		StartTest.openTabs(app);
		app.tab(1).findViewById(R.id.phone).performClick();
		ClassifyDetailActivity detail = app.follow(ClassifyDetailActivity.class);
		assertEquals("来电", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());

		PullToRefreshListView pull = (PullToRefreshListView) detail.findViewById(R.id.pull_down_view);
		MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) pull.getRefreshableView().getAdapter()).getWrappedAdapter();
		// r01, r02, r07, r08 and r12 are the stand-in's ringtones of this category
		HomeJobTest.waitForRows(app, adapter, 5);
		for (int i = 0; i < 5; i++) {
			assertTrue(adapter.getItem(i).getUuid().matches("r0[1278]|r12"));
			assertTrue(i == 0 || service.playCount(adapter.getItem(i - 1).getUuid()) >= service.playCount(adapter.getItem(i).getUuid()));
		}
		assertEquals(View.VISIBLE, detail.findViewById(R.id.listViewParent).getVisibility());

		HomeJobTest.pull(app, pull, true);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下面没有了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(5, adapter.getCount());
	}
}
