package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ringtwo.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommentSubmitActivityTest {

	/** Opens the screen for menu m01 (a reply when commentId is given), writes the text and sends it. */
	private static void send(String commentId, String text, boolean like) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentSubmitActivity.class);
		intent.putExtra("id", "m01");
		intent.putExtra("type", "Musics");
		if (commentId != null) {
			intent.putExtra("commentId", commentId);
			intent.putExtra("replyUsername", "133****0061");
			intent.putExtra("replyContent", "这个歌单很适合早上听");
		}
		final CommentSubmitActivity activity = Robolectric.buildActivity(CommentSubmitActivity.class, intent).setup().get();
		if (like) {
			activity.findViewById(R.id.like).performClick();
		}
		((EditText) activity.findViewById(R.id.commentContent)).setText(text);
		activity.findViewById(R.id.submit).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("success", false));
	}

	/** The menu's comment list as MenuDetailActivity asks for it, newest first. */
	private static JSONArray comments() throws Exception {
		final String[] answer = new String[1];
		AjaxParams params = new AjaxParams("type", "Musics");
		params.put("page", "0");
		params.put("uuid", "m01");
		new FinalHttp().post("http://api.ringtone.example/iface/comment/list", null, params, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				answer[0] = t;
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
		return new JSONArray(new JSONObject(new JSONObject(answer[0]).getString("message")).getString("list"));
	}

	@Test
	public void commentAndReplyAppearInTheMenusCommentList() throws Exception {
		ScreensTestSupport.signIn("13300000061");
		send(null, "这个歌单很适合早上听", true);
		JSONObject comment = comments().getJSONObject(0);
		assertEquals("这个歌单很适合早上听", comment.getString("content"));
		assertEquals("Y", comment.getString("isLike"));
		assertEquals("133****0061", comment.getString("userName"));

		send(comment.getString("id"), "同感", false);
		JSONObject reply = comments().getJSONObject(0);
		assertEquals("同感", reply.getString("content"));
		assertEquals(comment.getString("id"), reply.getString("parentId"));
	}

	@Test
	public void refusesAnEmptyComment() {
		ScreensTestSupport.signIn("13300000062");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentSubmitActivity.class);
		intent.putExtra("id", "m01");
		intent.putExtra("type", "Musics");
		CommentSubmitActivity activity = Robolectric.buildActivity(CommentSubmitActivity.class, intent).setup().get();
		activity.findViewById(R.id.submit).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(!activity.isFinishing());
	}
}
