package com.talnevio.ring.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void messageDialogConfirmsOnOkOnly() {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		};
		MessageDialog md = new MessageDialog(activity, handler, "r01", 7);

		md.buildDialog("删除确认", "确定要删除吗？", 0, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要删除吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, got.size());
		assertEquals(100011, got.get(0).what);

		md.buildDialog("删除确认", "确定要删除吗？", 0, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, got.size());
		assertEquals(100010, got.get(1).what);
		assertEquals(7, got.get(1).arg1);
		assertEquals("r01", got.get(1).obj);
	}

	@Test
	public void deleteDialogStaysUntilTheCallerDismissesIt() {
		DeleteDialog deleteDialog = new DeleteDialog(activity);
		deleteDialog.buildDialog(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("正在执行操作...", ((TextView) dialog.findViewById(R.id.progress_title)).getText().toString());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		deleteDialog.dismissDialog();
		assertFalse(dialog.isShowing());
	}
}
