package com.talnevio.ring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.adapter.MenuAdapter;
import com.talnevio.ring.adapter.MenuDetailAdapter;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.server.RingtoneService;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The user tab's collections (liked ringtones, collected menus) and playing history. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsJobTest {

	@After
	public void tearDown() {
		UserConstants.setUserInfo(null);
		resetPlayer();
	}

	/** The player is kept in a static with the context it was made with: each test plays with one of its own app. */
	@Before
	public void resetPlayer() {
		AudioTrackPlayer player = ReflectionHelpers.getStaticField(UserConstants.class, "player");
		if (player != null) {
			player.destroyPlaying();
			ReflectionHelpers.setStaticField(UserConstants.class, "player", null);
		}
	}

	/** Page i of the screen's ViewPager. */
	private static View page(Activity activity, int i) {
		return ((ViewPager) activity.findViewById(R.id.lovePager)).getChildAt(i);
	}

	private static ListView pullList(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.pull_down_view)).getRefreshableView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void waitFor(AppRunner app, final View page, final int id, final String text) throws Exception {
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(page, id));
			}
		});
	}

	/** Confirms the delete dialog the screen shows. */
	private static void confirm(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void signedOutTheCollectionsAskToSignInThenBatchDeleteRemovesTheChosenRingtones() throws Exception {
		final AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		final String mobile = "13300000111";
		service.user(mobile).likes.addAll(Arrays.asList("r01", "r02", "r03"));
		service.user(mobile).collections.addAll(Arrays.asList("m01", "m02"));
		StartTest.openTabs(app);
		app.tab(4).findViewById(R.id.collection).performClick();
		CollectionManagerActivity screen = app.follow(CollectionManagerActivity.class);
		View rings = page(screen, 0);
		assertEquals("收藏铃声：查询失败", text(rings, R.id.loveCount));
		assertEquals(View.VISIBLE, rings.findViewById(R.id.mustLogin_btn).getVisibility());

		rings.findViewById(R.id.mustLogin_btn).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		ScreensTestSupport.signInWith(app, login, mobile);
		waitFor(app, rings, R.id.loveCount, "收藏铃声：3 首");
		final ListView list = pullList(rings);
		final MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 3;
			}
		});
		// the last liked first
		assertEquals("r03", adapter.getItem(0).getUuid());
		assertEquals("r01", adapter.getItem(2).getUuid());

		rings.findViewById(R.id.batchManagement).performClick();
		adapter.getView(0, null, list).findViewById(R.id.playerBtn).performClick();
		adapter.getView(2, null, list).findViewById(R.id.playerBtn).performClick();
		rings.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 2 项吗？");
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "已成功删除 2 项".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(Arrays.asList("r02"), Arrays.asList(service.user(mobile).likes.toArray()));
		assertFalse(service.sentInTheClear("api.ringtone.example/iface/token/mylike"));
		assertEquals(1 + list.getHeaderViewsCount(), list.getCount());
		assertEquals("r02", adapter.getItem(0).getUuid());
		assertEquals("收藏铃声：1 首", text(rings, R.id.loveCount));

		screen.findViewById(R.id.text2).performClick();
		waitFor(app, page(screen, 1), R.id.loveCount, "收藏歌单：2 篇");
	}

	@Test
	public void deletingOneRowAtATimeRemovesExactlyThatRow() throws Exception {
		final AppRunner app = new AppRunner();
		final RingtoneService service = app.service();
		final String mobile = "13300000112";
		service.user(mobile).likes.addAll(Arrays.asList("r01", "r02", "r03"));
		service.user(mobile).collections.addAll(Arrays.asList("m01", "m02", "m03"));
		StartTest.openTabs(app);
		ScreensTestSupport.signIn(mobile);
		app.tab(4).findViewById(R.id.collection).performClick();
		CollectionManagerActivity screen = app.follow(CollectionManagerActivity.class);

		// a ringtone from its row's menu
		View rings = page(screen, 0);
		waitFor(app, rings, R.id.loveCount, "收藏铃声：3 首");
		final ListView ringList = pullList(rings);
		final MusicAdapter ringAdapter = (MusicAdapter) ((HeaderViewListAdapter) ringList.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ringAdapter.getCount() == 3;
			}
		});
		View row = ringAdapter.getView(1, null, ringList);
		row.findViewById(R.id.playerBtn).performClick();
		row.findViewById(R.id.delete).performClick();
		confirm("确定要从我的收藏列表中删除 “" + ringAdapter.getItem(1).getMusicName() + "” 吗？");
		waitFor(app, rings, R.id.loveCount, "收藏铃声：2 首");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("r01", "r03"), Arrays.asList(service.user(mobile).likes.toArray()));
		assertEquals(2 + ringList.getHeaderViewsCount(), ringList.getCount());

		// menus in batch mode, one and then another
		screen.findViewById(R.id.text2).performClick();
		View menus = page(screen, 1);
		waitFor(app, menus, R.id.loveCount, "收藏歌单：3 篇");
		final ListView menuList = pullList(menus);
		final MenuAdapter menuAdapter = (MenuAdapter) ((HeaderViewListAdapter) menuList.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menuAdapter.getCount() == 3;
			}
		});
		menus.findViewById(R.id.batchManagement).performClick();
		menuList.performItemClick(menuAdapter.getView(1, null, menuList), 1 + menuList.getHeaderViewsCount(), 1);
		menus.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 1 项吗？");
		waitFor(app, menus, R.id.loveCount, "收藏歌单：2 篇");
		assertEquals(Arrays.asList("m01", "m03"), Arrays.asList(service.user(mobile).collections.toArray()));

		menuList.performItemClick(menuAdapter.getView(0, null, menuList), menuList.getHeaderViewsCount(), 0);
		menus.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 1 项吗？");
		waitFor(app, menus, R.id.loveCount, "收藏歌单：1 篇");
		assertEquals(Arrays.asList("m01"), Arrays.asList(service.user(mobile).collections.toArray()));
		assertEquals("m01", menuAdapter.getItem(0).getUuid());
	}

	@Test
	public void deletingAllTheLoadedRingtonesShowsTheOnesLeft() throws Exception {
		AppRunner app = new AppRunner();
		RingtoneService service = app.service();
		String mobile = "13300000113";
		for (int i = 1; i <= 12; i++) {
			service.user(mobile).likes.add(String.format("r%02d", i));
		}
		StartTest.openTabs(app);
		ScreensTestSupport.signIn(mobile);
		app.tab(4).findViewById(R.id.collection).performClick();
		View rings = page(app.follow(CollectionManagerActivity.class), 0);
		waitFor(app, rings, R.id.loveCount, "收藏铃声：12 首");
		final MusicAdapter adapter = (MusicAdapter) ((HeaderViewListAdapter) pullList(rings).getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 10;
			}
		});
		rings.findViewById(R.id.batchManagement).performClick();
		rings.findViewById(R.id.batchManagementSelectAll).performClick();
		rings.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 10 项吗？");
		waitFor(app, rings, R.id.loveCount, "收藏铃声：2 首");
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 2;
			}
		});
		assertEquals(Arrays.asList("r01", "r02"), Arrays.asList(service.user(mobile).likes.toArray()));
		assertEquals("r02", adapter.getItem(0).getUuid());
	}

	@Test
	public void playedRingtonesAndTheirMenuAreInTheHistoryAndBatchDeleteRemovesTheChosen() throws Exception {
		final AppRunner app = new AppRunner();
		StartTest.openTabs(app);
		final ListView menus = ((PullToRefreshListView) app.tab(3).findViewById(R.id.pull_down_view)).getRefreshableView();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return menus.getAdapter().getCount() > 2 + menus.getHeaderViewsCount();
			}
		});
		menus.performItemClick(null, 2 + menus.getHeaderViewsCount(), 2);
		MenuDetailActivity detail = app.follow(MenuDetailActivity.class);
		final ListView ringList = (ListView) detail.findViewById(R.id.listView1);
		final MenuDetailAdapter rings = (MenuDetailAdapter) ((HeaderViewListAdapter) ringList.getAdapter()).getWrappedAdapter();
		app.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rings.getCount() > 0;
			}
		});
		// plays the menu's first and third ringtones
		final SharedPreferences prefs = detail.getSharedPreferences("appInfo", 0);
		for (final int i : new int[] { 0, 2 }) {
			Thread.sleep(600); // a row refuses a tap within 500 ms of the last one
			rings.getView(i, null, ringList).findViewById(R.id.playerBtn).performClick();
			app.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return prefs.getString("musicHistory", "").contains(rings.getItem(i).getMusicUUID());
				}
			});
			UserConstants.getPlayer(detail).destroyPlaying();
		}
		String first = rings.getItem(0).getMusicUUID(), third = rings.getItem(2).getMusicUUID();

		app.tab(4).findViewById(R.id.history).performClick();
		PlayingHistoryActivity history = app.follow(PlayingHistoryActivity.class);
		View played = page(history, 0);
		ListView list = (ListView) played.findViewById(R.id.listView);
		MusicAdapter adapter = (MusicAdapter) list.getAdapter();
		passTimeUntil(app, played, "铃声记录：2 首 / 50 首");
		// the last played first
		assertEquals(third, adapter.getItem(0).getUuid());
		assertEquals(first, adapter.getItem(1).getUuid());

		played.findViewById(R.id.batchManagement).performClick();
		adapter.getView(1, null, list).findViewById(R.id.playerBtn).performClick();
		played.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 1 项吗？");
		app.idle();
		assertEquals("删除完成", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());
		assertEquals(third, adapter.getItem(0).getUuid());
		assertEquals("铃声记录：1 首 / 50 首", text(played, R.id.historyCount));
		assertFalse(prefs.getString("musicHistory", "").contains(first));

		// the viewed menu, deleted in batch mode: the list is empty then
		history.findViewById(R.id.text2).performClick();
		View viewed = page(history, 1);
		ListView menuList = (ListView) viewed.findViewById(R.id.listView);
		passTimeUntil(app, viewed, "歌单记录：1 篇 / 20 篇");
		MenuAdapter menuAdapter = (MenuAdapter) menuList.getAdapter();
		assertEquals("m03", menuAdapter.getItem(0).getUuid());
		viewed.findViewById(R.id.batchManagement).performClick();
		menuList.performItemClick(menuAdapter.getView(0, null, menuList), 0, 0);
		viewed.findViewById(R.id.batchManagementDelete).performClick();
		confirm("确定删除这 1 项吗？");
		app.idle();
		assertEquals(View.VISIBLE, viewed.findViewById(R.id.noResourcesFound).getVisibility());
		assertEquals("[]", prefs.getString("menuHistory", ""));
	}

	private static void passTimeUntil(AppRunner app, final View page, final String count) throws Exception {
		app.passTimeUntil(new Callable<Boolean>() {
			public Boolean call() {
				return count.equals(text(page, R.id.historyCount));
			}
		});
	}
}
