package com.talnevio.ring.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The settings, opened from the user tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final AppRunner app = new AppRunner();

	@After
	public void tearDown() {
		BaseConstants.downloadPath = "";
		BaseConstants.dataSwitch = false;
		BaseConstants.pushSwitch = true;
	}

	private SettingActivity openSettings() throws Exception {
		StartTest.openTabs(app);
		app.tab(4).findViewById(R.id.setting).performClick();
		return app.follow(SettingActivity.class);
	}

	private static String text(SettingActivity setting, int id) {
		return ((TextView) setting.findViewById(id)).getText().toString();
	}

	@Test
	public void movesTheDownloadsToANewFolderSwitchesDataAndPushAndClearsTheCache() throws Exception {
		File tone = new File(BaseConstants.musicPath(context), "晨光序曲.mp3");
		Files.write(tone.toPath(), "ID3 tone".getBytes(StandardCharsets.UTF_8));
		File cached = new File(BaseConstants.imageCachePath(context), "cover");
		Files.write(cached.toPath(), new byte[3000]);
		File folder = new File(FileUtil.getPath(context), "Ringtones");
		folder.mkdirs();
		final SettingActivity setting = openSettings();
		assertEquals(BaseConstants.musicPath(context), text(setting, R.id.path));

		setting.findViewById(R.id.changeDownloadPath).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) pick.findViewById(R.id.listView);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if ("Ringtones".equals(folders.getAdapter().getItem(i))) {
				folders.performItemClick(null, i, i);
			}
		}
		pick.findViewById(R.id.ok).performClick();
		app.idle();
		final Dialog move = ShadowDialog.getLatestDialog();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !move.isShowing();
			}
		});
		String path = folder.getAbsolutePath() + File.separator;
		assertEquals(path, text(setting, R.id.path));
		assertTrue(new File(folder, "晨光序曲.mp3").isFile());
		assertFalse(tone.exists());
		SharedPreferences prefs = context.getSharedPreferences("appInfo", 0);
		// the download service keeps the new path
		assertEquals(path, prefs.getString("downloadPath", null));

		setting.findViewById(R.id.dataSwitch).performClick();
		assertEquals("已打开，只在WIFI网络加载图片。", text(setting, R.id.dataSwitchState));
		assertTrue(prefs.getBoolean("dataEconomy", false));
		setting.findViewById(R.id.messageSwitch).performClick();
		app.idle();
		assertEquals("已关闭，只接收重要通知消息。", text(setting, R.id.messageSwitchState));
		// the push service was told
		assertFalse(prefs.getBoolean("pushSwitch", true));

		// the size counted when the screen opened (the image cache also holds the pictures seen on the way)
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(setting, R.id.tvClearCache).endsWith("）");
			}
		});
		assertFalse("应用程序缓存（0 KB）".equals(text(setting, R.id.tvClearCache)));
		setting.findViewById(R.id.clearCache).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "应用程序缓存（0 KB）".equals(text(setting, R.id.tvClearCache));
			}
		});
		assertFalse(cached.exists());
		// and can be cleared again
		assertTrue(setting.findViewById(R.id.clearCache).isClickable());
	}

	@Test
	public void showsAboutAndHelpAndDownloadsTheUpdateToInstallIt() throws Exception {
		SettingActivity setting = openSettings();
		setting.findViewById(R.id.aboutUs).performClick();
		AboutUsActivity about = app.follow(AboutUsActivity.class);
		assertEquals("Android  1.0", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
		about.findViewById(R.id.backButton).performClick();
		app.idle();

		setting.findViewById(R.id.serviceHelp).performClick();
		ServiceHelpActivity help = app.follow(ServiceHelpActivity.class);
		assertTrue(((TextView) help.findViewById(R.id.content)).getText().toString().contains("电信VIP：5元/月"));
		help.findViewById(R.id.backButton).performClick();
		app.idle();

		final Dialog declined = ShadowDialog.getLatestDialog();
		setting.findViewById(R.id.checkUpdate).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != declined;
			}
		});
		assertEquals("1.1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.versionStr)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(context).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/media/talnevio.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(setting.isFinishing());
	}
}
