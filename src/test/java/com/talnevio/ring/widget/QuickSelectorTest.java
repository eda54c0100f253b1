package com.talnevio.ring.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSelectorTest {

	@Test
	public void reportsTheTouchedLetter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		QuickSelector selector = new QuickSelector(activity, null);
		final List<String> letters = new ArrayList<String>();
		final List<Boolean> moving = new ArrayList<Boolean>();
		final QuickSelector s = selector;
		selector.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(100110, msg.what);
				letters.add((String) msg.obj);
				moving.add(s.isMoving());
			}
		});
		// 27 格，每格 10 像素
		selector.setHeightForTouch(270);
		long t = SystemClock.uptimeMillis();

		selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 25, 0));
		shadowOf(Looper.getMainLooper()).idle();
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, 28, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 265, 0));
		shadowOf(Looper.getMainLooper()).idle();
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, 265, 0));

		// 同一格内滑动不重复报告
		assertEquals(Arrays.asList("C", "#"), letters);
		assertEquals(Arrays.asList(false, true), moving);
		assertEquals(26, selector.getLastSelectPosition());

		selector.setEnabled(false);
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, letters.size());
		assertTrue(!selector.isMoving());
	}
}
