package com.talnevio.ring.dialog;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void tearDown() {
		BaseConstants.downloadPath = "";
	}

	@Test
	public void pathSettingDialogGivesTheChosenFolderOrTheDefault() throws Exception {
		String root = FileUtil.getPath(activity) + File.separator;
		for (String name : new String[] { "Music", "铃声", ".hidden" }) {
			new File(root + name).mkdirs();
		}
		final List<Object> paths = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(100180, msg.what);
				paths.add(msg.obj);
			}
		};

		new DownloadPathSettingDialog(activity, handler).buildDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		// hidden folders left out, sorted by pinyin
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("铃声", list.getAdapter().getItem(0));
		list.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());

		new DownloadPathSettingDialog(activity, handler).buildDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return paths.size() == 2;
			}
		});
		assertEquals(root + "Music" + File.separator, paths.get(0));
		assertEquals("", paths.get(1));
	}

	@Test
	public void musicMoveDialogMovesTheFilesAndTheirRecords() throws Exception {
		File oldDir = new File(activity.getFilesDir(), "old");
		File newDir = new File(activity.getFilesDir(), "new");
		oldDir.mkdirs();
		byte[] tone = "ID3 tone".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(oldDir, "a.mp3").toPath(), tone);
		Files.write(new File(oldDir, "b.mp3").toPath(), tone);
		Files.write(new File(oldDir, "c.txt").toPath(), tone);
		RingtoneHelper2 helper = new RingtoneHelper2(activity);
		DownloadRingtone record = new DownloadRingtone("晨光序曲", "r01", null, null, null, null, "林小雨",
				"http://audio.ringtone.example/ring/r01/tone1.mp3", 8, 8, null);
		record.setPath(new File(oldDir, "a.mp3").getAbsolutePath());
		helper.insertDownload(record);
		// a record whose file already lies in the new folder keeps it
		newDir.mkdirs();
		Files.write(new File(newDir, "d.mp3").toPath(), tone);
		DownloadRingtone there = new DownloadRingtone("晨光序曲", "r02", null, null, null, null, "林小雨",
				"http://audio.ringtone.example/ring/r02/tone1.mp3", 8, 8, null);
		there.setPath(new File(newDir, "d.mp3").getAbsolutePath());
		helper.insertDownload(there);
		BaseConstants.downloadPath = newDir.getAbsolutePath() + File.separator;

		new DownloadMusicMoveDialog(activity).buildDialog(oldDir.getAbsolutePath());
		final Dialog dialog = ShadowDialog.getLatestDialog();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
		assertArrayEquals(tone, Files.readAllBytes(new File(newDir, "a.mp3").toPath()));
		assertArrayEquals(tone, Files.readAllBytes(new File(newDir, "b.mp3").toPath()));
		assertFalse(new File(oldDir, "a.mp3").exists() || new File(oldDir, "b.mp3").exists());
		assertTrue(new File(oldDir, "c.txt").exists());
		assertEquals(new File(newDir, "a.mp3").getAbsolutePath(), helper.queryDownload().get(0).getPath());
		assertArrayEquals(tone, Files.readAllBytes(new File(newDir, "d.mp3").toPath()));
		assertEquals(new File(newDir, "d.mp3").getAbsolutePath(), helper.queryDownload().get(1).getPath());
	}
}
