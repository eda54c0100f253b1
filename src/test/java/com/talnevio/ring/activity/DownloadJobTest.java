package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.DownloadManagerAdapter;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

/** A ringtone set as alarm from its menu in the home tab is downloaded, then listed, played and deleted in the downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

	/** The row of this ringtone in the home tab's list, its menu opened by a tap. */
	static View openMenu(AppRunner app, String uuid) throws Exception {
		ListView list = ((PullToRefreshListView) app.tab(0).findViewById(R.id.pull_down_view)).getRefreshableView();
		final MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		int pos = 0;
		while (!uuid.equals(adapter.getItem(pos).getUuid())) {
			pos++;
		}
		View row = adapter.getView(pos, null, list);
		Thread.sleep(500); // taps half a second apart, as a user does
		row.findViewById(R.id.playerBtn).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.menuParent).getVisibility());
		return row;
	}

	/** Idles until the latest toast reads so. */
	static void toast(AppRunner app, final String text) throws Exception {
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aRingtoneIsDownloadedOnceThenListedPlayedAndDeleted() throws Exception {
		AppRunner app = new AppRunner();
		Activity tabs = StartTest.openTabs(app);
		final RingtoneHelper2 helper = new RingtoneHelper2(tabs);
		final File music = new File(BaseConstants.musicPath(tabs) + "夏日汽水 - 林小雨.mp3");
		Robolectric.buildContentProvider(SetRingtoneJobTest.AudioProvider.class).create(MediaStore.AUTHORITY);
		// the device's media player reads the file's length (3.6 s)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(3631, 0));

		View row = openMenu(app, "r11");
		row.findViewById(R.id.setRing).performClick();
		Dialog set = ShadowDialog.getLatestDialog();
		set.findViewById(R.id.setAlarm).performClick();
		assertFalse(set.isShowing());
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return music.length() > 0 && helper.queryDownload().get(0).getState() == 3;
			}
		});
		assertTrue(ToolsUtil.isDownloadServiceRunning(tabs));
		assertEquals(new File("stubs/server/data/media/tone2.mp3").length(), music.length());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(tabs, RingtoneManager.TYPE_ALARM);
		assertEquals(music.getPath(), new RingtoneUtil(tabs).getRingtoneName(alarm));

		// downloaded again from the same menu: the file is there, the record stays one
		row.findViewById(R.id.download).performClick();
		toast(app, "“夏日汽水” 已存在于本地，无需下载");
		assertEquals(1, helper.queryDownload().size());
		assertEquals(music.getPath(), helper.queryDownload().get(0).getPath());

		app.tab(4).findViewById(R.id.download).performClick();
		DownloadManagerActivity downloads = app.follow(DownloadManagerActivity.class);
		ListView list = (ListView) downloads.findViewById(R.id.listView);
		DownloadManagerAdapter adapter = (DownloadManagerAdapter) list.getAdapter();
		TextView count = (TextView) downloads.findViewById(R.id.downloadCount);
		int listed = adapter.getCount();
		assertEquals("下载铃声：" + listed + " 首", count.getText().toString());
		int pos = 0;
		while (!"r11".equals(adapter.getItem(pos).getMusicId())) {
			pos++;
		}
		for (int i = pos + 1; i < listed; i++) {
			assertFalse("r11".equals(adapter.getItem(i).getMusicId()));
		}
		View item = adapter.getView(pos, null, list);
		assertEquals("林小雨", ((TextView) item.findViewById(R.id.name)).getText().toString());

		Thread.sleep(500);
		item.findViewById(R.id.playerBtn).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return UserConstants.getPlayer(downloads).isPlaying();
			}
		});
		assertEquals("r11", UserConstants.getPlayer(downloads).getMusicId());

		item.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		app.idle();
		assertFalse(UserConstants.getPlayer(downloads).isPlaying());
		assertFalse(music.exists());
		assertTrue(helper.queryDownload().isEmpty());
		assertEquals(listed - 1, adapter.getCount());
		assertEquals("下载铃声：" + (listed - 1) + " 首", count.getText().toString());
	}
}
