package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MenuAdapter;
import com.talnevio.ring.adapter.MenuDetailAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.Comment;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Tab 3's menus, a menu's detail with its ringtones, collect, praise and comments. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {

	@After
	public void tearDown() {
		UserConstants.setUserInfo(null);
	}

	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** From the start (signed in with the number, if given), tab 3, taps the i-th menu of the list. */
	private static MenuDetailActivity openMenu(AppRunner app, int i, String mobile) throws Exception {
		StartTest.openTabs(app);
		if (mobile != null) {
			ScreensTestSupport.signIn(mobile);
		}
		final ListView menus = list(app.tab(3), R.id.pull_down_view);
		final MenuAdapter adapter = (MenuAdapter) ((HeaderViewListAdapter) menus.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 2;
			}
		});
		menus.performItemClick(adapter.getView(i, null, menus), i + menus.getHeaderViewsCount(), i);
		return app.follow(MenuDetailActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idleUntilText(AppRunner app, final Activity activity, final int id, final String text) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	@Test
	public void aMenuShowsItsRingtonesAndIsCollectedAndPraisedWithTheNewCountsInTheList() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		String mobile = "13300000101";
		MenuDetailActivity detail = openMenu(app, 1, mobile);
		assertEquals("m02", detail.getMusicMenuModel().getUuid());
		ListView rings = (ListView) detail.findViewById(R.id.listView1);
		final MenuDetailAdapter adapter = (MenuDetailAdapter) ((HeaderViewListAdapter) rings.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() > 0;
			}
		});
		// the menu's ringtones in the service's order
		String[] ids = { "r02", "r04", "r10", "r12" };
		assertEquals(ids.length, adapter.getCount());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], adapter.getItem(i).getMusicUUID());
		}

		int likes = detail.getMusicMenuModel().getLikecount(), praises = detail.getMusicMenuModel().getPraiseCount();
		detail.findViewById(R.id.collection).performClick();
		idleUntilText(app, detail, R.id.collectionCount, "收藏 " + (likes + 1));
		assertEquals("已加入收藏列表", ShadowToast.getTextOfLatestToast());
		assertTrue(service.user(mobile).collections.contains("m02"));
		detail.findViewById(R.id.praise).performClick();
		idleUntilText(app, detail, R.id.praiseCount, "点赞 " + (praises + 1));
		assertTrue(service.user(mobile).praises.contains("m02"));
		assertFalse(service.sentInTheClear("api.ringtone.example/iface/token/publicity_collections/praise"));

		// the menu list's row shows the new counts
		ListView menus = list(app.currentTab(), R.id.pull_down_view);
		TextView count = (TextView) ((HeaderViewListAdapter) menus.getAdapter()).getWrappedAdapter().getView(1, null, menus).findViewById(R.id.count);
		assertEquals("收藏 " + (likes + 1) + "　点赞 " + (praises + 1), count.getText().toString());
	}

	@Test
	public void aMenuTheUserCollectedAndPraisedBeforeShowsSoAndTheTapsTakeThemBack() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		String mobile = "13300000102";
		service.user(mobile).collections.add("m03");
		service.user(mobile).praises.add("m03");
		MenuDetailActivity detail = openMenu(app, 2, mobile);
		final ImageView ivCollection = (ImageView) detail.findViewById(R.id.ivCollection);
		final ImageView ivPraise = (ImageView) detail.findViewById(R.id.ivPraise);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(ivCollection.getDrawable()).getCreatedFromResId() == R.drawable.menu_detail_collected
						&& shadowOf(ivPraise.getDrawable()).getCreatedFromResId() == R.drawable.menu_detail_praised;
			}
		});
		// the counts the list had from the service include this user's
		int likes = detail.getMusicMenuModel().getLikecount(), praises = detail.getMusicMenuModel().getPraiseCount();
		assertTrue(likes >= 1 && praises >= 1);

		detail.findViewById(R.id.collection).performClick();
		idleUntilText(app, detail, R.id.collectionCount, "收藏 " + (likes - 1));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.praise).performClick();
		idleUntilText(app, detail, R.id.praiseCount, "点赞 " + (praises - 1));
		assertFalse(service.user(mobile).collections.contains("m03"));
		assertFalse(service.user(mobile).praises.contains("m03"));
	}

	@Test
	public void writingACommentAsksToSignInThenTheCommentAndAReplyToItAreListed() throws Exception {
		final AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		final String mobile = "13300000103";
		final MenuDetailActivity detail = openMenu(app, 2, null);
		detail.findViewById(R.id.text2).performClick();
		ListView comments = list(detail, R.id.pull_down_view);

		detail.findViewById(R.id.commentContent).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		ScreensTestSupport.signInWith(app, login, mobile);
		// signed in, the comment screen opens
		CommentSubmitActivity submit = app.follow(CommentSubmitActivity.class);
		((EditText) submit.findViewById(R.id.commentContent)).setText("早上听正合适");
		submit.findViewById(R.id.submit).performClick();
		idleUntilFinished(app, submit);
		app.result(submit, detail, 165);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return firstComment(detail) != null && "早上听正合适".equals(firstComment(detail).getContent());
			}
		});
		assertEquals("133****0103", firstComment(detail).getUserName());
		int count = countOf(text(detail, R.id.text2));

		// tapping the comment replies to it
		final String parent = firstComment(detail).getId();
		comments.performItemClick(null, comments.getHeaderViewsCount(), 0);
		submit = app.follow(CommentSubmitActivity.class);
		assertEquals("133****0103", text(submit, R.id.title));
		assertEquals("早上听正合适", text(submit, R.id.content));
		((EditText) submit.findViewById(R.id.commentContent)).setText("同感");
		submit.findViewById(R.id.submit).performClick();
		idleUntilFinished(app, submit);
		app.result(submit, detail, 165);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return firstComment(detail) != null && "同感".equals(firstComment(detail).getContent());
			}
		});
		assertEquals(parent, firstComment(detail).getParentId());
		assertEquals("评论（" + (count + 1) + "）", text(detail, R.id.text2));
	}

	@Test
	public void theCommentListPagesOnAfterAPullDown() throws Exception {
		AppRunner app = new AppRunner();
		String token = app.service().signIn("13300000104");
		for (int i = 0; i < 11; i++) {
			post(token, "第 " + i + " 条");
		}
		final MenuDetailActivity detail = openMenu(app, 1, null);
		detail.findViewById(R.id.text2).performClick();
		final PullToRefreshListView pull = (PullToRefreshListView) detail.findViewById(R.id.pull_down_view);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments(detail).getCount() == 10;
			}
		});
		post(token, "新的一条");
		detail.onPullDownToRefresh2(pull);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "新的一条".equals(firstComment(detail).getContent());
			}
		});
		final int all = countOf(text(detail, R.id.text2));
		assertTrue(all >= 12 && all <= 20);
		detail.onPullUpToRefresh2(pull);
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments(detail).getCount() == all;
			}
		});
	}

	private static int countOf(String tabTitle) {
		return Integer.parseInt(tabTitle.replaceAll("[^0-9]", ""));
	}

	/** The comment list's adapter, under its header row. */
	private static ListAdapter comments(MenuDetailActivity detail) {
		return ((HeaderViewListAdapter) list(detail, R.id.pull_down_view).getAdapter()).getWrappedAdapter();
	}

	private static Comment firstComment(MenuDetailActivity detail) {
		return comments(detail).getCount() == 0 ? null : (Comment) comments(detail).getItem(0);
	}

	private static void idleUntilFinished(AppRunner app, final Activity activity) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** A comment on menu m02 as CommentSubmitActivity sends it. */
	private static void post(String token, String content) throws Exception {
		final String[] answer = new String[1];
		AjaxParams params = new AjaxParams("type", "Musics");
		params.put("content", content);
		params.put("uuid", "m02");
		params.put("isLike", "");
		new FinalHttp().post("http://iface.ringapp.example/iface/token/comment", new Header[] { new BasicHeader("token", token) },
				params, null, new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						answer[0] = t;
					}
				});
		ScreensTestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
	}
}
