package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ringtwo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Feedback2ActivityTest {

	@Test
	public void showsTheServicesReplyAndSendsAnAnswer() throws Exception {
		RingtoneService service = RingtoneServer.start().service();
		UserInfo user = ScreensTestSupport.signIn("13300000021");
		service.replyFeedback("13300000021", "感谢反馈，下个版本就会加上");
		// as SettingActivity opens it for a signed-in user
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Feedback2Activity.class);
		intent.putExtra("userInfo", user);
		final Feedback2Activity activity = Robolectric.buildActivity(Feedback2Activity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View reply = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, reply.findViewById(R.id.csParent).getVisibility());
		assertEquals("感谢反馈，下个版本就会加上", ((TextView) reply.findViewById(R.id.csContent)).getText().toString());

		((EditText) activity.findViewById(R.id.content)).setText("好的，谢谢");
		activity.findViewById(R.id.send).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		ListAdapter adapter = list.getAdapter();
		View answer = adapter.getView(1, null, list);
		assertEquals(View.VISIBLE, answer.findViewById(R.id.userParent).getVisibility());
		assertEquals("好的，谢谢", ((TextView) answer.findViewById(R.id.userContent)).getText().toString());
		assertEquals("133****0021", ((TextView) answer.findViewById(R.id.username)).getText().toString());
		Map<String, Object> said = service.user("13300000021").feedback.get(1);
		assertEquals("好的，谢谢", said.get("content"));
		assertEquals("user", said.get("type"));
	}
}
