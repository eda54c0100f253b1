package com.talnevio.ring.dialog;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/** Shares through the dialog's button; gives the share sheet's intent once the count reached the service. */
	private static Intent share(Activity activity, final RingtoneService service, final String uuid,
			ShareDialog dialog, String title) throws Exception {
		final long before = service.shareCount(uuid);
		dialog.buildDialog(title);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) shown.findViewById(R.id.title)).getText().toString());
		shown.findViewById(R.id.shareToFriend).performClick();
		assertFalse(shown.isShowing());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return service.shareCount(uuid) == before + 1;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void sharesARingtoneAsGuestAndAMenuSignedInAndCountsEach() throws Exception {
		RingtoneService service = RingtoneServer.start().service();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		MusicInfo ring = new MusicInfo();
		ring.setUuid("r01");
		ring.setMusicName("晨光序曲");
		ring.setAuthor("林小雨");
		Intent sent = share(activity, service, "r01",
				new ShareDialog(activity, MusicModelConvertTool.getShareModel(ring), null), "歌曲分享");
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("晨光序曲 - 林小雨 http://wap.ringtone.example/service/music/share/r01",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		Menu menu = new Menu();
		menu.setUuid("m01");
		menu.setTitle("清晨唤醒歌单");
		menu.setContent("让每个早晨都有好心情");
		sent = share(activity, service, "m01", new ShareDialog(activity, MusicModelConvertTool.getShareModel(menu),
				ScreensTestSupport.signIn("13300000061")), "歌单分享");
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/service/share/collections/info/m01"));
	}
}
