package com.talnevio.ring.dialog;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.activity.ContactsActivityTest.ContactsProvider;
import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RingtoneGiftDialogTest {

	@Test
	public void giftToAContactIsRefusedByTheUnpaidService() throws Exception {
		ContactsProvider contacts = Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
		contacts.phones.put(3L, new String[] { "王小明", "189 0000 0082" });
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		UserHelper helper = new UserHelper(host);
		helper.insertRelation(ScreensTestSupport.signIn("18900000081"));
		MusicInfo ring = new MusicInfo();
		ring.setMusicName("雨后彩虹");
		ring.setChinaTelecom("810027000008");
		// as RingtoneSetDialog opens it for a signed-in telecom user
		new RingtoneGiftDialog(host, ring, helper.queryUserInfo()).buildSettingDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final EditText phone = (EditText) dialog.findViewById(R.id.etPhone);
		final TextView ok = (TextView) dialog.findViewById(R.id.ok);

		// a number of another carrier is refused before asking the service
		phone.setText("13900000083");
		ok.performClick();
		assertEquals("您的帐号与对方不属于同一运营商，无法赠送", ShadowToast.getTextOfLatestToast());

		// the receiver is picked from the contacts
		dialog.findViewById(R.id.getContacts).performClick();
		Intent pick = shadowOf(host).getNextStartedActivity();
		assertEquals(1, pick.getIntExtra("type", -1));
		ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.listView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.mainBtn).performClick();
		assertTrue(picker.isFinishing());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "18900000082".equals(phone.getText().toString());
			}
		});

		ok.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "确定".equals(ok.getText().toString());
			}
		});
		assertEquals("计费服务未开通，无法办理", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}
}
