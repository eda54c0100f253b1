package com.talnevio.ring.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.server.RingtoneServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Test
	public void downloadsARingtoneIntoTheDownloadPathAndRecordsIt() throws Exception {
		RingtoneServer.start();
		Context context = RuntimeEnvironment.getApplication();
		DownloadRingtone bean = new DownloadRingtone("雨后彩虹", "r08", "810027000008", "600902000008", "SINGLE", "SINGLE",
				"苏晴", "http://audio.ringtone.example/ring/r08/tone2.mp3", 0L, 14524L,
				"http://img.ringtone.example/icon/r08/blue.png");
		Intent intent = new Intent("com.talnevio.downloadService");
		intent.setPackage(context.getPackageName());
		intent.putExtra("bean", bean);
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);

		File music = new File(BaseConstants.musicPath(context) + "雨后彩虹 - 苏晴.mp3");
		final RingtoneHelper2 helper = new RingtoneHelper2(context);
		ScreensTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<DownloadRingtone> rows = helper.queryDownload();
				return !rows.isEmpty() && rows.get(0).getState() == 3;
			}
		});
		DownloadRingtone saved = helper.queryDownload().get(0);
		assertEquals(3, saved.getState());
		assertEquals("r08", saved.getMusicId());
		assertEquals(music.getPath(), saved.getPath());
		assertEquals(new File("stubs/server/data/media/tone2.mp3").length(), music.length());
	}
}
