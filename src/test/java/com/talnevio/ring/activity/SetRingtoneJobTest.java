package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.DownloadManagerAdapter;
import com.talnevio.ring.adapter.NativeMusicAdapter;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Ringtones set from the user tab's rows (RingtoneSetActivity) and for a contact from a list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneJobTest {

	/** The device's media store, which also tells the audio type of its files (RingtoneManager asks it). */
	public static class AudioProvider extends ContactsActivityTest.MediaProvider {
		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}
	}

	/** A media store that refuses new rows: insert gives no address. */
	public static class RefusingProvider extends ContactsActivityTest.MediaProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private ContactsActivityTest.ContactsProvider contacts;

	@Before
	public void setUp() {
		contacts = Robolectric.buildContentProvider(ContactsActivityTest.ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
		Robolectric.buildContentProvider(AudioProvider.class).create(MediaStore.AUTHORITY);
		contacts.phones.put(7L, new String[] { "王小明", "13300000081" });
		contacts.phones.put(9L, new String[] { "Alice", "13300000082" });
	}

	/** The file behind a media store address. */
	private String file(Uri uri) {
		return new RingtoneUtil(context).getRingtoneName(uri);
	}

	@Test
	public void userTabRowSetsThePhoneRingtoneFromLocalMusicAndFromTheDownloads() throws Exception {
		AppRunner app = new AppRunner();
		Activity tabs = StartTest.openTabs(app);
		// two songs on the phone's storage
		File dir = new File(FileUtil.getPath(tabs), "Music");
		dir.mkdirs();
		File autumn = new File(dir, "Autumn.mp3");
		Files.copy(new File("stubs/server/data/media/tone1.mp3").toPath(), autumn.toPath());
		Files.copy(autumn.toPath(), new File(dir, "晚风.mp3").toPath());
		// and a download
		DownloadJobTest.openMenu(app, "r12").findViewById(R.id.download).performClick();
		DownloadJobTest.toast(app, "“月光小夜曲” 下载完成");

		app.tab(4).findViewById(R.id.changePhone).performClick();
		final RingtoneSetActivity set = app.follow(RingtoneSetActivity.class);
		assertEquals("设置来电铃声", ((TextView) set.findViewById(R.id.titleText)).getText().toString());

		set.findViewById(R.id.rl3).performClick();
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return set.quickSelector.isEnabled();
			}
		});
		ListView local = set.listViews.get(2);
		NativeMusicAdapter songs = (NativeMusicAdapter) local.getAdapter();
		assertEquals(2, songs.getCount());
		assertEquals("Autumn.mp3", songs.getItem(0).getName());
		assertEquals(0, set.quickSelector.getLastSelectPosition()); // A
		// touching B, a letter without songs, tells so and goes back to A
		PhoneUtil phone = new PhoneUtil(set);
		float cell = (phone.getDPI()[1] - phone.getStatusBarHeight() - PhoneUtil.dip2px(set, 85.0F)) / 27f;
		long t = SystemClock.uptimeMillis();
		set.quickSelector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, cell * 1.5f, 0));
		set.quickSelector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, cell * 1.5f, 0));
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return set.quickSelector.getLastSelectPosition() == 0;
			}
		});
		assertEquals("找不到 \"B\" 项的数据", ShadowToast.getTextOfLatestToast());
		songs.getView(0, null, local).findViewById(R.id.setRingByType).performClick();
		assertEquals("设置来电铃声成功", ShadowToast.getTextOfLatestToast());
		assertEquals(autumn.getPath(), file(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));

		set.findViewById(R.id.rl2).performClick();
		final ListView downloaded = set.listViews.get(1);
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return downloaded.getAdapter().getCount() > 0;
			}
		});
		DownloadManagerAdapter downloads = (DownloadManagerAdapter) downloaded.getAdapter();
		int pos = 0;
		while (!"r12".equals(downloads.getItem(pos).getMusicId())) {
			pos++;
		}
		downloads.getView(pos, null, downloaded).findViewById(R.id.setRingByType).performClick();
		assertEquals("设置来电铃声成功", ShadowToast.getTextOfLatestToast());
		String music = BaseConstants.musicPath(tabs) + "月光小夜曲 - 陈默.mp3";
		assertEquals(music, file(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));

		// back in the user tab, its row shows the new ringtone
		set.findViewById(R.id.backButton).performClick();
		app.idle();
		assertEquals("月光小夜曲 - 陈默", ((TextView) app.currentTab().findViewById(R.id.tvPhone)).getText().toString());
	}

	@Test
	public void pullingTheRecommendedTabDownReloadsItAndEndsTheRefresh() throws Exception {
		AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		app.tab(4).findViewById(R.id.changePhone).performClick();
		RingtoneSetActivity set = app.follow(RingtoneSetActivity.class);
		final ListView recommended = set.listViews.get(0);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return recommended.getAdapter().getCount() > 1;
			}
		});
		int rows = recommended.getAdapter().getCount();
		PullToRefreshListView pull = (PullToRefreshListView) recommended.getParent();
		final View tip = pull.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 350, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 350, 0));
		assertEquals("正在刷新...", ((TextView) tip).getText().toString());
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tip.getVisibility() == View.GONE;
			}
		});
		assertEquals(rows, recommended.getAdapter().getCount());
	}

	@Test
	public void aFileTheMediaStoreRefusesIsNotSetAsRingtone() {
		Robolectric.buildContentProvider(RefusingProvider.class).create(MediaStore.AUTHORITY);
		assertFalse(new RingtoneUtil(context).setRingtoneForPhone(new File(FileUtil.getPath(context), "a.mp3").getPath()));
	}

	@Test
	public void aRingtoneSetForAContactFromAListReachesThatContact() throws Exception {
		AppRunner app = new AppRunner();
		Activity tabs = StartTest.openTabs(app);
		DownloadJobTest.openMenu(app, "r03").findViewById(R.id.setRing).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.setContacts).performClick();
		ContactsActivity activity = app.follow(ContactsActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("Alice".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				row.findViewById(R.id.mainBtn).performClick();
			}
		}
		activity.findViewById(R.id.ok).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.ringtones.containsKey(9L);
			}
		});
		assertEquals(BaseConstants.musicPath(tabs) + "午后咖啡 - 苏晴.mp3", file(Uri.parse(contacts.ringtones.get(9L))));
		assertNull(contacts.ringtones.get(7L));
	}
}
