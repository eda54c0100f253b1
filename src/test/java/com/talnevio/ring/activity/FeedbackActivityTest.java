package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void sendsAnIdeaAndRefusesAnEmptyOne() throws Exception {
		RingtoneService service = RingtoneServer.start().service();
		int before = service.ideas().size();
		// SettingActivity opens it so when no one is signed in
		final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();

		activity.findViewById(R.id.submit).performClick();
		assertEquals("亲，给点意见吧~", ShadowToast.getTextOfLatestToast());
		assertEquals(before, service.ideas().size());

		((EditText) activity.findViewById(R.id.content)).setText("希望多些闹钟铃声");
		((EditText) activity.findViewById(R.id.phone)).setText("13300000011");
		activity.findViewById(R.id.submit).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		Map<String, Object> idea = service.ideas().get(before);
		assertEquals("13300000011", idea.get("mobile"));
		assertTrue(((String) idea.get("content")).startsWith("希望多些闹钟铃声 @"));
		assertEquals(before + 1, service.ideas().size());
	}
}
