package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.UrlConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Sharing a ringtone from the home tab's list and a menu from its detail, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

	@After
	public void tearDown() {
		UserConstants.setUserInfo(null);
	}

	/** Shares through the dialog the app shows; gives the text sent once the count reached the service. */
	private static String share(AppRunner app, final RingtoneService service, final String uuid, String title) throws Exception {
		final long before = service.shareCount(uuid);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.shareToFriend).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return service.shareCount(uuid) == before + 1;
			}
		});
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aRingtoneFromTheListAndAMenuFromItsDetailAreSharedAndCounted() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		StartTest.openTabs(app);
		ScreensTestSupport.signIn("13300000091");

		View row = DownloadJobTest.openMenu(app, "r01");
		row.findViewById(R.id.share).performClick();
		assertEquals("晨光序曲 - 林小雨 http://wap.ringtone.example/service/music/share/r01", share(app, service, "r01", "歌曲分享"));
		assertEquals("分享", ((TextView) row.findViewById(R.id.tvShare)).getText().toString());

		final ListView menus = ((PullToRefreshListView) app.tab(3).findViewById(R.id.pull_down_view)).getRefreshableView();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menus.getAdapter().getCount() > menus.getHeaderViewsCount();
			}
		});
		menus.performItemClick(null, menus.getHeaderViewsCount(), 0);
		MenuDetailActivity detail = app.follow(MenuDetailActivity.class);
		String uuid = detail.getMusicMenuModel().getUuid();
		detail.findViewById(R.id.share).performClick();
		String text = share(app, service, uuid, "歌单分享");
		assertEquals(detail.getMusicMenuModel().getTitle() + " - " + detail.getMusicMenuModel().getContent()
				+ " " + UrlConstants.SHARE_COLLECTIONS + uuid, text);
	}
}
