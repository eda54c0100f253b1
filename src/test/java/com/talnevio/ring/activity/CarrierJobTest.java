package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Carrier ringback from the user tab, the ringtone lists and the service help, through the
 * carrier stand-ins, which answer unpaid unless a test seeds a paid account.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierJobTest {

	private AppRunner app;

	@After
	public void signOut() {
		UserConstants.setUserInfo(null);
	}

	/** Starts the app with this number signed in on an earlier run. */
	private void startSignedIn(String mobile) throws Exception {
		app = new AppRunner();
		ScreensTestSupport.signedInBefore(mobile);
		StartTest.openTabs(app);
	}

	private void waitForText(final TextView view, final String text) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	private void waitForToast(final String text) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void userTabOffersAnUnpaidTelecomLineTheServiceAndOpensItOncePaid() throws Exception {
		startSignedIn("13316000001");
		Activity user = app.tab(4);
		TextView myRing = (TextView) user.findViewById(R.id.tvMyRing);
		waitForText(myRing, "您尚未开通彩铃功能");
		assertEquals("开通", text(user, R.id.tvChangeRingtone));
		assertEquals(View.GONE, user.findViewById(R.id.vip).getVisibility());

		// the offer to open the service: the carrier refuses to send a code, and refuses the order
		user.findViewById(R.id.changeRingtone).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.content3Parent).getVisibility());
		TextView getCode = (TextView) dialog.findViewById(R.id.getRandom3);
		getCode.performClick();
		waitForText(getCode, "重新获取");
		assertEquals("验证码获取失败，请重试", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.etRandom3)).setText("123456");
		TextView ok = (TextView) dialog.findViewById(R.id.ok);
		ok.performClick();
		waitForText(ok, "确　定");
		assertTrue(dialog.isShowing());
		assertFalse(app.service().user("13316000001").pkg);

		// once billing is paid for, the code arrives and the service opens
		ScreensTestSupport.seedPaid(app.service(), "13316000001", false, false);
		getCode.performClick();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.service().user("13316000001").pkgCode != null;
			}
		});
		((EditText) dialog.findViewById(R.id.etRandom3)).setText(app.service().user("13316000001").pkgCode);
		ok.performClick();
		waitForToast("恭喜您，彩铃业务开通成功！");
		app.idle();
		assertFalse(dialog.isShowing());
		assertTrue(app.service().user("13316000001").pkg);
		// the tab asks again: open, not VIP, no ringtone set yet
		waitForText((TextView) user.findViewById(R.id.refresh), "开通VIP");
		waitForText(myRing, "尚未设置彩铃");
		assertEquals("设置", text(user, R.id.tvChangeRingtone));
	}

	/** On the home tab's list, taps the set button of the ringtone with this name: RingtoneSetDialog. */
	private Dialog setDialogOf(String musicName) throws Exception {
		Activity home = app.tab(0);
		final ListView list = ((PullToRefreshListView) home.findViewById(R.id.pull_down_view)).getRefreshableView();
		final MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		for (int i = 0; i < adapter.getCount(); i++) {
			if (musicName.equals(adapter.getItem(i).getMusicName())) {
				adapter.getView(i, null, list).findViewById(R.id.setRing).performClick();
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(musicName + " not listed");
	}

	@Test
	public void listOffersAnUnpaidTelecomLineTheServiceAndOrdersTheRingtoneOncePaid() throws Exception {
		startSignedIn("13316000003");
		setDialogOf("晨光序曲").findViewById(R.id.setRingtone).performClick();
		Dialog order = ShadowDialog.getLatestDialog();
		assertEquals("设置 “晨光序曲” 为彩铃。", ((TextView) order.findViewById(R.id.content0)).getText().toString());
		TextView ok = (TextView) order.findViewById(R.id.ok);
		ok.performClick();
		// not open at the carrier: the order turns into the offer to open the service
		waitForText(ok, "确　定");
		assertEquals(View.VISIBLE, order.findViewById(R.id.content3Parent).getVisibility());
		assertEquals(View.GONE, order.findViewById(R.id.content0Parent).getVisibility());
		order.dismiss();

		// paid, with the service open but no VIP: the order offers VIP, buys it, then sets the ringtone
		ScreensTestSupport.seedPaid(app.service(), "13316000003", false, true);
		setDialogOf("晨光序曲").findViewById(R.id.setRingtone).performClick();
		order = ShadowDialog.getLatestDialog();
		ok = (TextView) order.findViewById(R.id.ok);
		ok.performClick();
		waitForText(ok, "确　定");
		assertEquals(View.VISIBLE, order.findViewById(R.id.content2Parent).getVisibility());
		ok.performClick();
		waitForToast("彩铃设置请求已提交，请稍后留意短信通知");
		assertFalse(order.isShowing());
		assertTrue(app.service().user("13316000003").vip);
		assertEquals("810027000001", app.service().user("13316000003").defaultRing);
		assertTrue(app.service().user("13316000003").box.contains("810027000001"));

		// and a gift to a friend on the same carrier goes through
		setDialogOf("晨光序曲").findViewById(R.id.ringtoneGift).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		((EditText) gift.findViewById(R.id.etPhone)).setText("18916000099");
		gift.findViewById(R.id.ok).performClick();
		waitForToast("赠送彩铃成功");
		assertFalse(gift.isShowing());
	}

	@Test
	public void ringtoneBoxFromTheUserTabSetsTheDefaultAndDeletesOnThePaidAccount() throws Exception {
		startSignedIn("13316000005");
		ScreensTestSupport.seedPaid(app.service(), "13316000005", true, true, "810027000002", "810027000005", "810027000008");
		app.tab(4).findViewById(R.id.myRingtoneBox).performClick();
		final MyRingtoneBoxActivity box = app.follow(MyRingtoneBoxActivity.class);
		final ListView list = (ListView) box.findViewById(R.id.listView);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2 && "海边的风".equals(text(box, R.id.tvMyRing));
			}
		});
		// the current ringtone is not listed
		assertEquals("彩铃数量：2 首", text(box, R.id.ringtoneCount));

		// the first listed becomes the current one
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("叮咚来信", ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.findViewById(R.id.playerBtn).performClick();
		box.findViewById(R.id.setRingtone).performClick();
		waitForToast("彩铃设置请求已提交，请稍后查看");
		assertEquals("810027000005", app.service().user("13316000005").defaultRing);
		assertEquals("海边的风", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

		// delete all listed: batch mode, select all, confirm
		box.findViewById(R.id.batchManagement).performClick();
		box.findViewById(R.id.batchManagementSelectAll).performClick();
		box.findViewById(R.id.batchManagementDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitForToast("删除成功");
		assertEquals(View.VISIBLE, box.findViewById(R.id.noResourcesFound).getVisibility());
		assertEquals(Arrays.asList("810027000005"), app.service().user("13316000005").box);
	}

	@Test
	public void userTabGivesAMobileLineTheSdksRefusalAndItsEmptyBox() throws Exception {
		startSignedIn("13916000002");
		Activity user = app.tab(4);
		waitForText((TextView) user.findViewById(R.id.tvMyRing), "您尚未开通彩铃功能");
		user.findViewById(R.id.changeRingtone).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.content3Parent).getVisibility());
		TextView ok = (TextView) dialog.findViewById(R.id.ok);
		ok.performClick();
		waitForToast("开通彩铃功能失败，请稍后重试（本版本不支持中国移动计费）");
		assertEquals("确　定", ok.getText().toString());
		dialog.dismiss();

		user.findViewById(R.id.myRingtoneBox).performClick();
		final MyRingtoneBoxActivity box = app.follow(MyRingtoneBoxActivity.class);
		assertEquals(0, box.getIntent().getIntExtra("userType", -1));
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return box.findViewById(R.id.noResourcesFound).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("尚未设置彩铃", text(box, R.id.tvMyRing));
	}

	@Test
	public void listRefusesAMobileOrderAndGiftThroughTheSdk() throws Exception {
		startSignedIn("13916000004");
		// the ringback is set only from a China Mobile SIM
		setDialogOf("晨光序曲").findViewById(R.id.setRingtone).performClick();
		assertEquals("您当前SIM卡号码不属于中国移动，无法设置移动彩铃", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperator("46000");

		Dialog set = setDialogOf("晨光序曲");
		set.findViewById(R.id.setRingtone).performClick();
		Dialog order = ShadowDialog.getLatestDialog();
		TextView ok = (TextView) order.findViewById(R.id.ok);
		ok.performClick();
		// not open at the carrier: the order turns into the offer to open it, which the SDK refuses
		waitForText(ok, "确　定");
		assertEquals(View.VISIBLE, order.findViewById(R.id.content3Parent).getVisibility());
		ok.performClick();
		waitForToast("开通彩铃功能失败，请稍后重试（本版本不支持中国移动计费）");
		order.dismiss();

		set.findViewById(R.id.ringtoneGift).performClick();
		Dialog gift = ShadowDialog.getLatestDialog();
		((EditText) gift.findViewById(R.id.etPhone)).setText("13916000099");
		gift.findViewById(R.id.ok).performClick();
		waitForToast("赠送彩铃失败（本版本不支持中国移动计费）");
		assertTrue(gift.isShowing());
	}

	@Test
	public void serviceHelpOffersTheServiceUnpaidAndSellsVipOncePaid() throws Exception {
		startSignedIn("13316000006");
		app.tab(4).findViewById(R.id.setting).performClick();
		SettingActivity setting = app.follow(SettingActivity.class);
		setting.findViewById(R.id.serviceHelp).performClick();
		ServiceHelpActivity help = app.follow(ServiceHelpActivity.class);
		View button = help.findViewById(R.id.login);
		waitForVisible(button);
		button.performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, offer.findViewById(R.id.content3Parent).getVisibility());
		offer.dismiss();
		help.findViewById(R.id.backButton).performClick();
		app.idle();

		ScreensTestSupport.seedPaid(app.service(), "13316000006", false, true);
		setting.findViewById(R.id.serviceHelp).performClick();
		help = app.follow(ServiceHelpActivity.class);
		button = help.findViewById(R.id.login);
		waitForVisible(button);
		button.performClick();
		Dialog vip = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, vip.findViewById(R.id.content2Parent).getVisibility());
		vip.findViewById(R.id.ok).performClick();
		waitForToast("恭喜~您已成功开通悦铃原创彩铃包！");
		app.idle();
		assertFalse(vip.isShowing());
		assertEquals(View.GONE, button.getVisibility());
		assertTrue(app.service().user("13316000006").vip);
	}

	private void waitForVisible(final View view) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}
}
