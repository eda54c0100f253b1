package com.talnevio.ring.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The user's nickname and head photo, changed from the user tab. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoJobTest {

	private static final String MOBILE = "18900001301";

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The width of the picture an image view shows (the placeholder is 64 wide). */
	private static int shownWidth(ImageView view) {
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	@Test
	public void changesTheNicknameAndTheHeadPhotoFromTheUserTab() throws Exception {
		AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		// signed in on an earlier run
		service.user(MOBILE).nickname = "旧名字";
		UserInfo info = new UserInfo();
		info.setMobile(MOBILE);
		info.setToken(service.signIn(MOBILE));
		info.setNickname("旧名字");
		new UserHelper(RuntimeEnvironment.getApplication()).insertRelation(info);
		StartTest.openTabs(app);
		Activity user = app.tab(4);
		assertEquals("旧名字", text(user, R.id.username));

		user.findViewById(R.id.userHead).performClick();
		final UserInfoActivity screen = app.follow(UserInfoActivity.class);
		assertEquals("旧名字", text(screen, R.id.nickname));

		screen.findViewById(R.id.changeNickname).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.nickname)).setText("新铃友");
		dialog.findViewById(R.id.ok).performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "新铃友".equals(text(screen, R.id.nickname));
			}
		});
		assertEquals("新铃友", service.user(MOBILE).nickname);
		assertEquals("新铃友", new UserHelper(screen).queryUserInfo().getNickname());

		// a picture from the gallery, cut square by the device's crop tool
		screen.findViewById(R.id.changeHeadImg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pictures).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		final ImageView head = (ImageView) screen.findViewById(R.id.userHeadImg);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownWidth(head) == 200;
			}
		});
		String url = service.user(MOBILE).headImg;
		assertArrayEquals(Files.readAllBytes(new File(BaseConstants.imageCachePath(screen) + "tempcut.jpg").toPath()),
				service.upload(url.substring("http://img.ringtone.example/".length())));
		assertEquals(url, new UserHelper(screen).queryUserInfo().getHeadImg());
		assertFalse(service.sentInTheClear("api.ringtone.example/iface/token/user/header"));

		// back on the user tab
		screen.findViewById(R.id.backButton).performClick();
		app.idle();
		assertEquals("新铃友", text(user, R.id.username));
		final ImageView tabHead = (ImageView) user.findViewById(R.id.userHead);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownWidth(tabHead) == 200;
			}
		});
	}
}
