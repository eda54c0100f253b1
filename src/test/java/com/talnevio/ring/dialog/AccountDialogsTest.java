package com.talnevio.ring.dialog;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** LoginDialog, ChangeNicknameDialog and SignInDialog against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {

	private RingtoneService service;
	private Activity activity;
	private final List<Integer> messages = new ArrayList<Integer>();
	private Handler handler;

	@Before
	public void setUp() {
		service = RingtoneServer.start().service();
		UserConstants.setUserInfo(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
	}

	private static Dialog shown() {
		return ShadowDialog.getLatestDialog();
	}

	private static void toastIs(final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void loginDialogSignsInWithTheServicesCodeAndRefusesAWrongOne() throws Exception {
		final String mobile = "13300000051";
		new LoginDialog(activity, handler).buildDialog();
		final Dialog dialog = shown();
		((EditText) dialog.findViewById(R.id.phone)).setText(mobile);
		dialog.findViewById(R.id.getRandom).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return service.smsCode(mobile) != null;
			}
		});
		String code = service.smsCode(mobile);

		((EditText) dialog.findViewById(R.id.etRandom)).setText(code.equals("000000") ? "111111" : "000000");
		dialog.findViewById(R.id.ok).performClick();
		toastIs("验证码错误");
		assertTrue(dialog.isShowing());
		assertNull(UserConstants.getUserInfo());
		assertNull(new UserHelper(activity).queryUserInfo());

		((EditText) dialog.findViewById(R.id.etRandom)).setText(code);
		dialog.findViewById(R.id.ok).performClick();
		toastIs("登录成功");
		assertFalse(dialog.isShowing());
		UserInfo saved = new UserHelper(activity).queryUserInfo();
		assertEquals(mobile, saved.getMobile());
		assertEquals(saved.getToken(), UserConstants.getUserInfo().getToken());
		assertTrue(messages.contains(100020));
		// the code went over TLS
		assertFalse(service.sentInTheClear("iface.ringapp.example/iface/user/login"));
	}

	@Test
	public void changeNicknameDialogChangesItOnTheServiceAndRefusesEmptyOrEmojiNames() throws Exception {
		final String mobile = "13300000052";
		new UserHelper(activity).insertRelation(ScreensTestSupport.signIn(mobile));
		new ChangeNicknameDialog(activity).buildDialog();
		Dialog dialog = shown();
		EditText nickname = (EditText) dialog.findViewById(R.id.nickname);
		TextView ok = (TextView) dialog.findViewById(R.id.ok);

		ok.performClick();
		assertEquals("请输入您的昵称", ShadowToast.getTextOfLatestToast());
		nickname.setText("\uD83D\uDE00\uD83C\uDFB5");
		ok.performClick();
		assertEquals("昵称中不能包含表情等特殊内容", ShadowToast.getTextOfLatestToast());
		assertEquals("", service.user(mobile).nickname);

		nickname.setText("铃声迷");
		ok.performClick();
		toastIs("设置成功");
		assertEquals("铃声迷", service.user(mobile).nickname);
		assertFalse(dialog.isShowing());
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals("com.talnevio.changeNicknameSuccess", broadcast.getAction());
		assertEquals("铃声迷", broadcast.getStringExtra("nickname"));
	}

	@Test
	public void signInDialogSignsInOnceADay() throws Exception {
		ScreensTestSupport.signIn("13300000053");
		new SignInDialog(activity, handler).buildDialog();
		final TextView first = (TextView) shown().findViewById(R.id.signInResult);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "签到成功，明天记得再来哦".equals(first.getText().toString());
			}
		});
		shown().findViewById(R.id.ok).performClick();
		assertFalse(shown().isShowing());

		new SignInDialog(activity, handler).buildDialog();
		final TextView second = (TextView) shown().findViewById(R.id.signInResult);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "今天已经签到过了，明天再来吧".equals(second.getText().toString());
			}
		});
	}
}
