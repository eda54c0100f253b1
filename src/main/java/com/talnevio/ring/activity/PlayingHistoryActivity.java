/*
 * Shows the user's locally stored playback history in two swipeable tabs: tab 0 lists songs
 * (MusicInfo through a MusicAdapter) and tab 1 lists menus (Menu through a MenuAdapter). Each
 * tab's list is read as JSON from the "appInfo" preferences and reversed for display. The result
 * reaches the screen through MyHandler after a short delay, which hides the spinner and shows
 * either the list or the empty view. The per-tab widgets and adapters sit in parallel lists
 * indexed by selectItem, so most actions touch only the visible tab. A batch mode lets the user
 * check rows and then delete them, which rewrites the preferences, or add them to favourites, with
 * results counted as they arrive; a broadcast receiver keeps the title-bar player and the menu
 * counts in step with playback and detail screens.
 */
package com.talnevio.ring.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.BaseViewPagerAdapter;
import com.talnevio.ring.adapter.MenuAdapter;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.DeleteDialog;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.enums.MagazineEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pull-to-refresh callbacks below reload the whole current tab through getData, and onClick
 * handles taps on the two tab headers.
 */
public class PlayingHistoryActivity extends ParentActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener,
		View.OnClickListener {
	private ViewPager historyPager;
	private LinearLayout main_tab;
	/**
	 * Tab header labels; index i matches pager page i and the index used by every per-tab list.
	 */
	private TextView[] textViews = new TextView[2];

	private LayoutInflater inflater;

	/**
	 * Each batch-management list holds one widget per tab, appended by initPagerTabs in tab order,
	 * so get(selectItem) addresses the control on the visible tab.
	 */
	private List<LinearLayout> batchManagementFuncs;
	private List<TextView> batchManagements;

	private List<TextView> batchManagementSelectAlls;
	private List<RelativeLayout> batchManagementMenus;
	private List<LinearLayout> batchManagementDeletes;
	private List<ImageView> batchManagementIvDeletes;
	private List<TextView> batchManagementTvDeletes;
	private List<LinearLayout> batchManagementCollections;
	private List<ImageView> batchManagementIvCollections;
	private List<TextView> batchManagementTvCollections;

	/**
	 * Element 0 is a MusicAdapter and element 1 is a MenuAdapter; the casts throughout this class
	 * rely on that order.
	 */
	private List<BaseAdapter> adapters;
	private List<RelativeLayout> listViewParents;
	private List<ListView> listViews;
	private List<LinearLayout> noResourcesFounds;
	private List<ImageView> progressImgs;
	private List<TextView> progressTitles;
	private List<TextView> historyCounts;

	private BaseViewPagerAdapter pagerAdapter;
	private List<View> views;

	/**
	 * Backing list shared by reference with adapter 0, newest entry first, which is the reverse of
	 * the order stored in preferences.
	 */
	private List<MusicInfo> musicData;
	/**
	 * Backing list shared by reference with adapter 1, kept in the same reversed order as
	 * musicData.
	 */
	private List<Menu> menuData;

	private int[] downOrUpState = new int[2];
	private int[] page = new int[2];
	/**
	 * Index of the visible tab, 0 for songs and 1 for menus; it chooses the tab that getData, the
	 * batch actions and the handler's lookups work on.
	 */
	private int selectItem = 0;
	/**
	 * True while the song adapter's playing row is within the visible range of list 0; recomputed
	 * on every scroll and read or written from outside through getUpdateUI and setUpdateUI.
	 */
	private boolean updateUI = true;
	private MyHandler handler;
	private Animation rotate;
	/**
	 * isMoved marks a horizontal drag during the current touch on the menu list, and userMoved
	 * tells the item-click handler to skip opening details after such a drag.
	 */
	private boolean isMoved = false;
	private boolean userMoved = false;
	/**
	 * Batch-mode flag per tab, so each tab enters and leaves batch mode on its own.
	 */
	private boolean[] isMultiChoice = new boolean[2];
	private Animation menuInHorizontal;
	private Animation menuOutHorizontal;
	private Animation menuInVertical;
	private Animation menuOutVertical;
	/**
	 * Set when the collect button is pressed while logged out, so that handler message 100020 can
	 * replay the click once.
	 */
	private boolean isBatchManagementCollectionView = false;
	private DeleteDialog deleteDialog;
	/**
	 * Counters for one batch collection: outcomes reported so far (success, failure, already
	 * collected) and the total expected in count.
	 */
	private int success;
	private int failure;
	private int isCollected;
	private int count;

	/**
	 * Per-tab flag so each tab reads its history only on first selection; getData sets it before
	 * loading.
	 */
	private boolean[] isDataLoaded = new boolean[2];

	private BroadcastReceiver receiver;

	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;
	private TextView titleText;

	/**
	 * Builds the title bar, both tabs, the dialogs and the animations, then loads tab 0. The
	 * handler has to exist before getData runs, because the load posts its result to it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playing_history);
		initObj(this);

		MobclickAgent.onEvent(this, "enter_playing_history_activity");

		TalneVioStatistics.onEvent("用户", "历史播放");

		titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText("播放历史");
		TextView titleText2 = (TextView) this.findViewById(R.id.titleText2);
		titleText2.setText("播放历史");
		TextView tvBack = (TextView) this.findViewById(R.id.tvBack);
		tvBack.setText("用户");

		// Back pops this activity through ScreenManager rather than calling finish directly.
		this.findViewById(R.id.backButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ScreenManager.popActivity(PlayingHistoryActivity.this);
					}
				});

		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(PlayingHistoryActivity.this,
						"use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				// 全局停止播放
				Intent in = new Intent("com.talnevio.globalStopPlaying");
				// The extra carries the player's current playing-activity value so receivers, this
				// screen included, can tell whose rows to reset; the broadcast goes out before
				// destroyPlaying, so it still reflects the state before the stop.
				in.putExtra("playingActivity", UserConstants.getPlayer(
						PlayingHistoryActivity.this).getPlayingActivity());
				PlayingHistoryActivity.this.sendBroadcast(in);
				UserConstants.getPlayer(PlayingHistoryActivity.this)
						.destroyPlaying();
			}
		});

		// Restores the title-bar player when playback is live. Buffering only starts the button
		// animation, playing also marks it prepared, and any other live state leaves it reset;
		// empty names fall back to "未知歌曲" and "佚名".
		if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
				&& UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			titleName.setText(ToolsUtil
					.isStringNullOrEmpty(UserConstants.getPlayer(this)
							.getMusicName()) ? "未知歌曲" : UserConstants
					.getPlayer(this).getMusicName());
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(UserConstants
					.getPlayer(this).getAuthor()) ? "佚名" : UserConstants
					.getPlayer(this).getAuthor());
			titleButtonPlay.reset();
			switch (UserConstants.getPlayer(this).getPlayState()) {
			case AudioTrackPlayer.PLAYSTATE_BUFFERING:
				titleButtonPlay.start();
				break;
			case AudioTrackPlayer.PLAYSTATE_PLAYING:
				titleButtonPlay.start();
				titleButtonPlay.prepared();
				break;
			}
		}

		// initPagerTabs inflates every page with this inflater, so it must be set before
		// initPagerViews runs.
		inflater = this.getLayoutInflater();

		initPagerViews();

		deleteDialog = new DeleteDialog(this);

		handler = new MyHandler(this);

		// These four Animation objects are shared by both tabs; the batch-mode methods replace
		// their listeners each time they run.
		menuInHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_1);
		menuOutHorizontal = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_1);
		menuInVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_in_2);
		menuOutVertical = AnimationUtils.loadAnimation(this,
				R.anim.menu_translate_out_2);

		// selectItem is still 0 at this point, so only the song history is read; the menu tab
		// loads when it is first selected.
		getData();
	}

	/**
	 * Creates every per-tab list, builds both pages in tab order, attaches the pager and registers
	 * the broadcast receiver; the lists must exist before the loop calls initPagerTabs.
	 */
	private void initPagerViews() {
		main_tab = (LinearLayout) findViewById(R.id.main_tab);
		textViews[0] = (TextView) findViewById(R.id.text1);
		textViews[1] = (TextView) findViewById(R.id.text2);
		changeTab(0);

		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);

		adapters = new ArrayList<BaseAdapter>();
		listViewParents = new ArrayList<RelativeLayout>();
		listViews = new ArrayList<ListView>();
		noResourcesFounds = new ArrayList<LinearLayout>();
		progressImgs = new ArrayList<ImageView>();
		progressTitles = new ArrayList<TextView>();
		historyCounts = new ArrayList<TextView>();

		batchManagementFuncs = new ArrayList<LinearLayout>();
		batchManagements = new ArrayList<TextView>();
		batchManagementSelectAlls = new ArrayList<TextView>();
		batchManagementMenus = new ArrayList<RelativeLayout>();
		batchManagementDeletes = new ArrayList<LinearLayout>();
		batchManagementIvDeletes = new ArrayList<ImageView>();
		batchManagementTvDeletes = new ArrayList<TextView>();
		batchManagementCollections = new ArrayList<LinearLayout>();
		batchManagementIvCollections = new ArrayList<ImageView>();
		batchManagementTvCollections = new ArrayList<TextView>();

		views = new ArrayList<View>();
		musicData = new ArrayList<MusicInfo>();
		menuData = new ArrayList<Menu>();

		// Builds tab 0 and then tab 1, which puts each tab's widgets at that same index in every
		// parallel list.
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setOnClickListener(this);

			initPagerTabs(i);
		}

		historyPager = (ViewPager) this.findViewById(R.id.lovePager);
		historyPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Switching pages updates selectItem first, because changeTab and getData both act
				// on it; the history is read only the first time a tab is shown.
				selectItem = position;
				changeTab(position);
				if (!isDataLoaded[position])
					getData();
			}
		});
		historyPager.setCurrentItem(0);
		// A limit of 2 keeps both pages alive, so the widgets stored for the hidden tab stay
		// attached and valid.
		historyPager.setOffscreenPageLimit(textViews.length);
		pagerAdapter = new BaseViewPagerAdapter(views);
		historyPager.setAdapter(pagerAdapter);

		// Reacts to player and menu broadcasts. Playback events drive the title-bar player,
		// globalStopPlaying resets song rows, and broadcastType 5 carries count changes for one
		// menu row.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent in) {
				if ("com.talnevio.startBuffering".equals(in.getAction())) {
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					titleName
							.setText(ToolsUtil.isStringNullOrEmpty(in
									.getStringExtra("titleName")) ? "未知歌曲"
									: in.getStringExtra("titleName"));
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(in
							.getStringExtra("titleAuthor")) ? "佚名"
							: in.getStringExtra("titleAuthor"));
					titleButtonPlay.reset();
					titleButtonPlay.start();
				} else if ("com.talnevio.startPlaying".equals(in.getAction())) {
					titleButtonPlay.prepared();
				} else if ("com.talnevio.updateProgress".equals(in.getAction())) {
					// A missing extra yields -1, and only values from 0 to 100 reach the progress
					// view.
					int progress = in.getIntExtra("progress", -1);
					if (progress >= 0 && progress <= 100) {
						titleButtonPlay.cusview.setProgress(progress);
					}
				} else if ("com.talnevio.stopPlaying".equals(in.getAction())) {
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				} else if ("com.talnevio.globalStopPlaying".equals(in.getAction())) {
					// Compares with 10, the same value that startMultiChoiceMode and MyHandler
					// test against the player's playing activity; on a match, adapter 0 drops its
					// playing-row and open-menu state.
					if (10 == in.getIntExtra("playingActivity", -1)) {
						((MusicAdapter) adapters.get(0))
								.lastPlayingHolderReset();
						((MusicAdapter) adapters.get(0))
								.lastMenuOpenedHolderReset();
					}
				} else if (in.getIntExtra("broadcastType", 0) == 5) {
					int position = in.getIntExtra("position", -1);
					Menu model;
					// Only applied while the menu tab is visible; position is range-checked, so a
					// stale index from a shorter list is ignored.
					switch (selectItem) {
					case 1:
						if (position < 0
								|| position > menuData.size() - 1)
							break;
						model = menuData.get(position);
						if ("com.talnevio.menuCollectionChanged"
								.equals(in.getAction())) {
							// -1 means the extra was absent, and the stored count is then left
							// unchanged.
							int num = in.getIntExtra("num", -1);
							if (num != -1)
								model.setLikecount(num);
						} else if ("com.talnevio.menuPraiseChanged"
								.equals(in.getAction())) {
							int num = in.getIntExtra("num", -1);
							if (num != -1)
								model.setPraiseCount(num);
						}
						menuData.set(position, model);
						adapters.get(1).notifyDataSetChanged();
						break;
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy; the filter lists every action the
		// receiver compares against.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.menuCollectionChanged");
		filter.addAction("com.talnevio.menuPraiseChanged");
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		registerReceiver(receiver, filter);
	}

	/**
	 * Inflates one tab page and wires its controls for index 0 (songs) or 1 (menus), then appends
	 * each widget, the adapter and the page to the parallel lists. It must run once per index in
	 * ascending order, as initPagerViews does, because all later lookups are by position.
	 */
	private void initPagerTabs(int index) {
		View pagerView;
		pagerView = inflater.inflate(R.layout.pager_view_playing_history,
				historyPager);

		final TextView historyCount = (TextView) pagerView
				.findViewById(R.id.historyCount);
		final TextView batchManagement = (TextView) pagerView
				.findViewById(R.id.batchManagement);
		LinearLayout batchManagementFunc = (LinearLayout) pagerView
				.findViewById(R.id.batchManagementFunc);
		TextView exitBatchManagement = (TextView) pagerView
				.findViewById(R.id.exitBatchManagement);
		exitBatchManagement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitMultiChoiceMode();
			}
		});

		switch (index) {
		case 0:
			// Entering batch mode on an empty list only shows a toast, so batch mode always starts
			// with at least one row.
			batchManagement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (musicData.size() == 0) {
						ToolsUtil.makeToast(PlayingHistoryActivity.this,
								"列表为空，无法进入批量管理模式");
					} else {
						startMultiChoiceMode();
					}
				}
			});
			break;
		case 1:
			batchManagement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuData.size() == 0) {
						ToolsUtil.makeToast(PlayingHistoryActivity.this,
								"列表为空，无法进入批量管理模式");
					} else {
						startMultiChoiceMode();
					}
				}
			});
			break;
		}

		RelativeLayout batchManagementMenu = (RelativeLayout) pagerView
				.findViewById(R.id.batchManagementMenu);
		final TextView batchManagementSelectAll = (TextView) pagerView
				.findViewById(R.id.batchManagementSelectAll);
		LinearLayout batchManagementDelete = (LinearLayout) pagerView
				.findViewById(R.id.batchManagementDelete);
		ImageView batchManagementIvDelete = (ImageView) pagerView
				.findViewById(R.id.batchManagementIvDelete);
		TextView batchManagementTvDelete = (TextView) pagerView
				.findViewById(R.id.batchManagementTvDelete);
		LinearLayout batchManagementCollection = (LinearLayout) pagerView
				.findViewById(R.id.batchManagementCollection);
		ImageView batchManagementIvCollection = (ImageView) pagerView
				.findViewById(R.id.batchManagementIvCollection);
		TextView batchManagementTvCollection = (TextView) pagerView
				.findViewById(R.id.batchManagementTvCollection);

		switch (index) {
		case 0:
			// Toggles by the button's current label. "全选" checks every row, sets the checked count
			// to the array length and enables delete and collect; any other label clears them all.
			// Example: with 4 rows, one tap gives 4 true flags, a count of 4 and the label "全不选".
			batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if ("全选".equals(batchManagementSelectAll.getText()
							.toString())) {
						for (int i = 0; i < ((MusicAdapter) adapters.get(0))
								.getIsCheck().length; i++) {
							((MusicAdapter) adapters.get(0)).getIsCheck()[i] = true;
						}
						((MusicAdapter) adapters.get(0)).setCheckedNum(((MusicAdapter) adapters
								.get(0)).getIsCheck().length);
						((MusicAdapter) adapters.get(0))
								.disableHeadImgRefresh();
						adapters.get(0).notifyDataSetChanged();
						selectNothing(false);
						setSelectAllChecked(true);
					} else {
						for (int i = 0; i < ((MusicAdapter) adapters.get(0))
								.getIsCheck().length; i++) {
							((MusicAdapter) adapters.get(0)).getIsCheck()[i] = false;
						}
						((MusicAdapter) adapters.get(0)).setCheckedNum(0);
						((MusicAdapter) adapters.get(0))
								.disableHeadImgRefresh();
						adapters.get(0).notifyDataSetChanged();
						selectNothing(true);
						setSelectAllChecked(false);
					}
				}
			});
			// Asks for confirmation showing the checked count; the dialog is given the handler,
			// and deleteItems runs when the handler receives message 100010.
			batchManagementDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageDialog md = new MessageDialog(
							PlayingHistoryActivity.this, handler, null, 0);
					md.buildDialog("删除确认", "确定删除这 "
							+ ((MusicAdapter) adapters.get(0)).getCheckedNum()
							+ " 项吗？", 0, null);
				}
			});
			break;
		case 1:
			batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if ("全选".equals(batchManagementSelectAll.getText()
							.toString())) {
						for (int i = 0; i < ((MenuAdapter) adapters.get(1))
								.getIsCheck().length; i++) {
							((MenuAdapter) adapters.get(1)).getIsCheck()[i] = true;
						}
						((MenuAdapter) adapters.get(1)).setCheckedNum(((MenuAdapter) adapters
								.get(1)).getIsCheck().length);
						adapters.get(1).notifyDataSetChanged();
						selectNothing(false);
						setSelectAllChecked(true);
					} else {
						for (int i = 0; i < ((MenuAdapter) adapters.get(1))
								.getIsCheck().length; i++) {
							((MenuAdapter) adapters.get(1)).getIsCheck()[i] = false;
						}
						((MenuAdapter) adapters.get(1)).setCheckedNum(0);
						adapters.get(1).notifyDataSetChanged();
						selectNothing(true);
						setSelectAllChecked(false);
					}
				}
			});
			batchManagementDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageDialog md = new MessageDialog(
							PlayingHistoryActivity.this, handler, null, 0);
					md.buildDialog("删除确认", "确定删除这 "
							+ ((MenuAdapter) adapters.get(1)).getCheckedNum()
							+ " 项吗？", 0, null);
				}
			});
			break;
		}
		// Collecting needs a logged-in user. Without one, a login dialog is shown and the request
		// is remembered in isBatchManagementCollectionView; otherwise addCollections starts
		// immediately.
		batchManagementCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (UserConstants.getUserInfo() == null) {
					if ("0000000009".equals("00000000100")) {
						OneKeyLoginDialog dialog = new OneKeyLoginDialog(
								PlayingHistoryActivity.this,
								handler);
						dialog.build(true);
					} else {
						LoginDialog dialog = new LoginDialog(PlayingHistoryActivity.this, handler);
						dialog.buildDialog();
					}
					isBatchManagementCollectionView = true;
				} else
					addCollections();
			}
		});
		final RelativeLayout listViewParent = (RelativeLayout) pagerView
				.findViewById(R.id.listViewParent);
		final ListView listView = (ListView) pagerView
				.findViewById(R.id.listView);
		final LinearLayout noResourcesFound = (LinearLayout) pagerView
				.findViewById(R.id.noResourcesFound);
		final ImageView progressImg = (ImageView) pagerView
				.findViewById(R.id.progress_img);
		final TextView progressTitle = (TextView) pagerView
				.findViewById(R.id.progress_title);
		// The spinner turns until handler message 100000 for this tab hides it and clears the
		// animation.
		progressImg.startAnimation(rotate);

		pagerView.findViewById(R.id.nrf_refresh).setVisibility(View.GONE);

		BaseAdapter adapter = null;

		switch (index) {
		case 0:
			// Each adapter receives the shared data list itself, so clearing or refilling
			// musicData or menuData changes what the adapter shows once it is notified.
			adapter = new MusicAdapter(this, musicData, false);
			listView.setAdapter(adapter);
			break;
		case 1:
			adapter = new MenuAdapter(this, menuData);
			listView.setAdapter(adapter);
			break;
		}

		if (index == 0) {
			historyCount.setText("铃声记录：查询中...");
			// 设定滚动监听
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Example: with rows 3 to 9 visible, a playing position of 5 sets updateUI to
					// true and 12 sets it to false; an empty list always gives false.
					if (musicData.size() != 0
							&& (((MusicAdapter) adapters.get(0))
									.getPlayingPosition() >= listView
									.getFirstVisiblePosition() && ((MusicAdapter) adapters
									.get(0)).getPlayingPosition() <= listView
									.getLastVisiblePosition()))
						updateUI = true;
					else
						updateUI = false;
				}
			});
			// Song rows get a transparent selector, while menu rows use a pressed drawable drawn
			// on top.
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		} else if (index == 1) {
			historyCount.setText("歌单记录：查询中...");
			listView.setSelector(R.drawable.list_item_press_1);
			listView.setDrawSelectorOnTop(true);
			// Tracks horizontal drags on the menu list so that a swipe is not taken as a tap that
			// opens the detail screen.
			listView.setOnTouchListener(new View.OnTouchListener() {
				int startX = 0;

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = (int) event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
						// A horizontal move of 150 pixels or more from the press point counts as a
						// drag.
						if (Math.abs(event.getX() - startX) >= 150) {
							isMoved = true;
							userMoved = true;
						}
						break;
					// On release, isMoved is cleared but userMoved stays true, so the click
					// delivered for this same gesture is skipped; a later gesture without a drag
					// sets it back to false.
					case MotionEvent.ACTION_UP:
						if (isMoved) {
							isMoved = false;
							userMoved = true;
						} else {
							userMoved = false;
						}
						break;
					}
					// Returning false lets the ListView keep handling scrolling and item clicks.
					return false;
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id) {
					// In batch mode a tap toggles the row's check flag, icon and checked count,
					// and keeps the select-all label and action buttons consistent.
					if (isMultiChoice[selectItem]) {
						ImageView checkBox = (ImageView) v
								.findViewById(R.id.multiChoiceCheckBox);
						LogUtil.info("pos=" + position);
						if (((MenuAdapter) adapters.get(selectItem))
								.getIsCheck()[position]) {
							checkBox.setImageResource(R.drawable.select_false_1);
							((MenuAdapter) adapters.get(selectItem))
									.getIsCheck()[position] = false;
							((MenuAdapter) adapters.get(selectItem))
									.setCheckedNum(((MenuAdapter) adapters
											.get(selectItem)).getCheckedNum() - 1);
							// After an uncheck the count is below the total, so the label goes
							// back to "全选"; when it reaches 0, delete and collect are disabled.
							if (((MenuAdapter) adapters.get(selectItem))
									.getCheckedNum() != ((MenuAdapter) adapters
									.get(selectItem)).getIsCheck().length) {
								setSelectAllChecked(false);
								if (((MenuAdapter) adapters.get(selectItem))
										.getCheckedNum() == 0) {
									selectNothing(true);
								}
							}
						} else {
							// Example: with 3 rows and 2 checked, checking the third makes the
							// count 3, equal to the array length, so the label switches to "全不选".
							checkBox.setImageResource(R.drawable.select_true_1);
							((MenuAdapter) adapters.get(selectItem))
									.getIsCheck()[position] = true;
							((MenuAdapter) adapters.get(selectItem))
									.setCheckedNum(((MenuAdapter) adapters
											.get(selectItem)).getCheckedNum() + 1);
							if (((MenuAdapter) adapters.get(selectItem))
									.getCheckedNum() > 0) {
								selectNothing(false);
								if (((MenuAdapter) adapters.get(selectItem))
										.getCheckedNum() == ((MenuAdapter) adapters
										.get(selectItem)).getIsCheck().length) {
									setSelectAllChecked(true);
								}
							}
						}
					} else {
						// Outside batch mode, a tap that was not a drag opens the menu's detail
						// screen with the Menu, its position and the flags this screen listens
						// for.
						if (!userMoved) {
							Intent intent = new Intent(
									PlayingHistoryActivity.this,
									MenuDetailActivity.class);
							intent.putExtra("data", (Serializable) menuData
									.get(position));
							intent.putExtra("position", position);
							intent.putExtra("playingHistory", true);
							intent.putExtra("broadcastType", 5);
							startActivity(intent);
						}
					}
				}
			});
		}

		// The append order must match for every list, since index i in each one refers to tab i.
		listViews.add(listView);
		listViewParents.add(listViewParent);
		noResourcesFounds.add(noResourcesFound);
		progressImgs.add(progressImg);
		progressTitles.add(progressTitle);
		historyCounts.add(historyCount);
		batchManagements.add(batchManagement);
		batchManagementFuncs.add(batchManagementFunc);
		batchManagementMenus.add(batchManagementMenu);
		batchManagementSelectAlls.add(batchManagementSelectAll);
		batchManagementDeletes.add(batchManagementDelete);
		batchManagementIvDeletes.add(batchManagementIvDelete);
		batchManagementTvDeletes.add(batchManagementTvDelete);
		batchManagementCollections.add(batchManagementCollection);
		batchManagementIvCollections.add(batchManagementIvCollection);
		batchManagementTvCollections.add(batchManagementTvCollection);
		adapters.add(adapter);
		views.add(pagerView);
	}

	/**
	 * Highlights the header and the indicator cell at index item and clears the others; main_tab
	 * is expected to have one child per header.
	 */
	private void changeTab(int item) {
		for (int i = 0; i < textViews.length; i++) {
			if (i == item) {
				textViews[i].setTextColor(Color.parseColor("#FF4742"));
				main_tab.getChildAt(i).setBackgroundColor(
						Color.parseColor("#FF4742"));
			} else {
				textViews[i].setTextColor(Color.parseColor("#666666"));
				main_tab.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Marks the current tab as loaded, then reads that tab's history. It reads selectItem, so
	 * callers must set it first.
	 */
	private void getData() {
		isDataLoaded[selectItem] = true;
		switch (selectItem) {
		case 0:
			getMusicHistory();
			break;
		case 1:
			getMenuHistory();
			break;
		}
	}

	/**
	 * Rebuilds musicData from the "musicHistory" preference and schedules the UI update for tab 0.
	 */
	private void getMusicHistory() {
		String jsonArray = this.getSharedPreferences("appInfo", 0).getString(
				"musicHistory", "");
		LogUtil.info("jsonArrayMusic=" + jsonArray);
		// The list is cleared first, so a reload replaces the entries instead of appending to
		// them.
		musicData.clear();
		try {
			// Gson returns null for the empty default, and malformed JSON is caught; either way
			// the tab ends up showing its empty view.
			List<MusicInfo> list = new Gson().fromJson(jsonArray,
					new TypeToken<List<MusicInfo>>() {
					}.getType());
			if (list != null) {
				musicData.addAll(list);
				// The stored order is reversed for display; deleteItems and deleteItem reverse it
				// back before saving, which keeps the stored order unchanged.
				Collections.reverse(musicData);
			}
		} catch (JsonSyntaxException e) {
		}

		// Message 100000 with arg1 = 0 tells MyHandler to refresh tab 0 after 500 ms.
		Message message = new Message();
		message.what = 100000;
		message.arg1 = 0;
		handler.sendMessageDelayed(message, 500);
	}

	private void getMenuHistory() {
		String jsonArray = this.getSharedPreferences("appInfo", 0).getString(
				"menuHistory", "");
		LogUtil.info("jsonArrayMenu=" + jsonArray);
		menuData.clear();
		try {
			List<Menu> list = new Gson().fromJson(jsonArray,
					new TypeToken<List<Menu>>() {
					}.getType());
			if (list != null) {
				menuData.addAll(list);
				Collections.reverse(menuData);
			}
		} catch (JsonSyntaxException e) {
		}

		Message message = new Message();
		message.what = 100000;
		message.arg1 = 1;
		// Same refresh message for tab 1 (arg1 = 1), with a 300 ms delay.
		handler.sendMessageDelayed(message, 300);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
		for (int i = 0; i < textViews.length; i++) {
			if (v.getId() == textViews[i].getId()) {
				selectItem = i;
			}
		}

		historyPager.setCurrentItem(selectItem);
	}

	@Override
	public void onLastItemVisible() {
	}

	@Override
	public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
		downOrUpState[selectItem] = 2;
		page[selectItem] = 0;
		getData();
	}

	@Override
	public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
		downOrUpState[selectItem] = 1;
		page[selectItem]++;
		getData();
	}

	/**
	 * Exposes the visibility flag computed by the song list's scroll listener.
	 */
	public boolean getUpdateUI() {
		return updateUI;
	}

	public void setUpdateUI(boolean b) {
		updateUI = b;
	}

	/**
	 * Holds the activity only weakly, so a delayed message queued by getMusicHistory or
	 * getMenuHistory does not keep a destroyed activity in memory.
	 */
	static class MyHandler extends Handler {
		private WeakReference<PlayingHistoryActivity> reference;

		public MyHandler(PlayingHistoryActivity activity) {
			reference = new WeakReference<PlayingHistoryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity has been collected are dropped.
			PlayingHistoryActivity activity = reference.get();
			if (activity == null)
				return;
			switch (msg.what) {
			// 通知UI刷新数据
			case 100000:
				// 取消加载动画
				activity.progressImgs.get(msg.arg1).setVisibility(View.GONE);
				activity.progressImgs.get(msg.arg1).clearAnimation();
				activity.progressTitles.get(msg.arg1).setVisibility(View.GONE);
				switch (msg.arg1) {
				// The adapter is asked to rebuild its check state before the notify, since the
				// list it reads may have changed size.
				case 0:
					((MusicAdapter) activity.adapters.get(msg.arg1))
							.setCreateIsCheck(true);
					break;
				case 1:
					((MenuAdapter) activity.adapters.get(msg.arg1))
							.setCreateIsCheck(true);
					break;
				}
				activity.adapters.get(msg.arg1).notifyDataSetChanged();
				// 显示列表或无资源界面
				switch (msg.arg1) {
				case 0:
					// The count label format "铃声记录：N 首 / 50 首" is parsed back by deleteItem, so
					// both places must change together.
					activity.historyCounts
							.get(0)
							.setText(
									"铃声记录：" + activity.musicData.size()
											+ " 首 / 50 首");
					if (activity.musicData.size() == 0) {
						activity.listViewParents.get(msg.arg1).setVisibility(
								View.GONE);
						activity.noResourcesFounds.get(msg.arg1)
								.setVisibility(View.VISIBLE);
					} else {
						activity.noResourcesFounds.get(msg.arg1)
								.setVisibility(View.GONE);
						activity.listViewParents.get(msg.arg1).setVisibility(
								View.VISIBLE);
						// Finds the row whose uuid equals the player's current music id and
						// restores its playing indicator.
						int position = -1;
						for (int i = 0; i < activity.musicData.size(); i++) {
							if (activity.musicData
									.get(i)
									.getUuid()
									.equals(UserConstants.getPlayer(activity)
											.getMusicId())) {
								position = i;
								break;
							}
						}
						// Applied only when the player's playing activity is 10 and the song is in
						// the list; bufferingState is 1 for buffering, 2 for playing and 0
						// otherwise.
						if (10 == UserConstants
								.getPlayer(activity).getPlayingActivity()
								&& position != -1) {
							int bufferingState = 0;
							switch (UserConstants.getPlayer(activity)
									.getPlayState()) {
							case AudioTrackPlayer.PLAYSTATE_BUFFERING:
								bufferingState = 1;
								break;
							case AudioTrackPlayer.PLAYSTATE_PLAYING:
								bufferingState = 2;
								break;
							}
							activity.updateUI = true;
							((MusicAdapter) activity.adapters.get(0))
									.setPlayingPosition(position,
											bufferingState);
						}
					}
					break;
				case 1:
					// Same label pattern for menus, "歌单记录：N 篇 / 20 篇", which deleteItem also
					// parses.
					activity.historyCounts.get(1).setText(
							"歌单记录：" + activity.menuData.size() + " 篇 / 20 篇");
					if (activity.menuData.size() == 0) {
						activity.listViewParents.get(msg.arg1).setVisibility(
								View.GONE);
						activity.noResourcesFounds.get(msg.arg1)
								.setVisibility(View.VISIBLE);
					} else {
						activity.noResourcesFounds.get(msg.arg1)
								.setVisibility(View.GONE);
						activity.listViewParents.get(msg.arg1).setVisibility(
								View.VISIBLE);
					}
					break;
				}
				break;
			// Message 100010 runs the batch delete on the visible tab.
			case 100010:
				activity.deleteItems();
				break;
			case 100020:
				// If the collect button triggered the login, the click is replayed once for the
				// visible tab and the flag cleared, which restarts the collection.
				if (activity.isBatchManagementCollectionView) {
					activity.batchManagementCollections.get(activity.selectItem)
							.performClick();
					activity.isBatchManagementCollectionView = false;
				}
				break;
			case 100022:
				// Message 100022 drops a pending collect request without replaying it.
				activity.isBatchManagementCollectionView = false;
				break;
			case 100131:
				// Message 100131 opens a fresh login dialog that reports back to this handler.
				LoginDialog dialog = new LoginDialog(activity, this);
				dialog.buildDialog();
				break;
			}
		}
	}

	/**
	 * true disables delete and collect on the visible tab and greys them; false enables them with
	 * the active icons and the red text colour.
	 */
	public void selectNothing(boolean bool) {
		if (bool) {
			batchManagementDeletes.get(selectItem).setEnabled(false);
			batchManagementIvDeletes.get(selectItem).setImageResource(
					R.drawable.item_music_delete_disabled);
			batchManagementTvDeletes.get(selectItem).setTextColor(
					Color.parseColor("#AAAAAA"));
			batchManagementCollections.get(selectItem).setEnabled(false);
			batchManagementIvCollections.get(selectItem).setImageResource(
					R.drawable.item_music_collection_disabled);
			batchManagementTvCollections.get(selectItem).setTextColor(
					Color.parseColor("#AAAAAA"));
		} else {
			batchManagementDeletes.get(selectItem).setEnabled(true);
			batchManagementIvDeletes.get(selectItem).setImageResource(
					R.drawable.item_music_delete_press);
			batchManagementTvDeletes.get(selectItem).setTextColor(
					Color.parseColor("#FF4742"));
			batchManagementCollections.get(selectItem).setEnabled(true);
			batchManagementIvCollections.get(selectItem).setImageResource(
					R.drawable.item_music_collection_press);
			batchManagementTvCollections.get(selectItem).setTextColor(
					Color.parseColor("#FF4742"));
		}
	}

	/**
	 * Reports batch mode for the visible tab only.
	 */
	public boolean isMultiChoice() {
		return isMultiChoice[selectItem];
	}

	/**
	 * Turns on batch mode for the visible tab: pauses playback started from this screen, swaps the
	 * batch button for the function bar and slides in the action menu, then has the adapter redraw
	 * rows in check mode.
	 */
	public void startMultiChoiceMode() {
		isMultiChoice[selectItem] = true;
		// Playback whose playing activity is 10 is stopped by clicking the title-bar button, which
		// sends the same global stop broadcast as a user tap.
		if (10 == UserConstants.getPlayer(this)
				.getPlayingActivity()
				&& UserConstants.getPlayer(this).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
			titleButtonPlay.performClick();
		}
		// The listener is set again on every entry because exitMultiChoiceMode replaces it on this
		// shared animation. When the batch button has slid out, the function bar is shown and
		// slides in.
		menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				batchManagementFuncs.get(selectItem).setVisibility(
						View.VISIBLE);
				batchManagementFuncs.get(selectItem).startAnimation(
						menuInHorizontal);
			}
		});
		menuInVertical.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The action menu becomes visible only after its slide-in ends.
				batchManagementMenus.get(selectItem).setVisibility(View.VISIBLE);
			}
		});
		batchManagements.get(selectItem).setVisibility(View.GONE);
		batchManagements.get(selectItem).startAnimation(menuOutHorizontal);
		batchManagementMenus.get(selectItem).startAnimation(menuInVertical);

		// The adapter flags enter check mode and restart the row animations; the song adapter also
		// closes any open row menu and pauses head-image loading.
		if (selectItem == 0) {
			((MusicAdapter) adapters.get(0)).lastMenuOpenedHolderReset();
			((MusicAdapter) adapters.get(0)).setExitMode(false);
			((MusicAdapter) adapters.get(0)).setAnimationLoadCompletedFalse();
			((MusicAdapter) adapters.get(0)).setCreateIsCheck(true);
			((MusicAdapter) adapters.get(0)).disableHeadImgRefresh();
			adapters.get(0).notifyDataSetChanged();
		} else if (selectItem == 1) {
			((MenuAdapter) adapters.get(1)).setExitMode(false);
			((MenuAdapter) adapters.get(1)).setAnimationLoadCompletedFalse();
			((MenuAdapter) adapters.get(1)).setCreateIsCheck(true);
			adapters.get(1).notifyDataSetChanged();
		}
	}

	/**
	 * Leaves batch mode on the visible tab: hides the function bar and menu at once, brings the
	 * batch button back after the slide-out, and redraws rows in normal mode.
	 */
	private void exitMultiChoiceMode() {
		isMultiChoice[selectItem] = false;
		// Replaces the listener that startMultiChoiceMode installed, so the end of this slide-out
		// shows the batch button again.
		menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				batchManagements.get(selectItem).setVisibility(View.VISIBLE);
				batchManagements.get(selectItem).startAnimation(
						menuInHorizontal);
			}
		});
		batchManagementFuncs.get(selectItem).setVisibility(View.GONE);
		batchManagementFuncs.get(selectItem).startAnimation(menuOutHorizontal);
		batchManagementMenus.get(selectItem).setVisibility(View.GONE);
		batchManagementMenus.get(selectItem).startAnimation(menuOutVertical);

		if (selectItem == 0) {
			((MusicAdapter) adapters.get(0)).setExitMode(true);
			((MusicAdapter) adapters.get(0)).setAnimationLoadCompletedFalse();
			((MusicAdapter) adapters.get(0)).setCreateIsCheck(true);
			((MusicAdapter) adapters.get(0)).disableHeadImgRefresh();
			adapters.get(0).notifyDataSetChanged();
		} else if (selectItem == 1) {
			((MenuAdapter) adapters.get(1)).setExitMode(true);
			((MenuAdapter) adapters.get(1)).setAnimationLoadCompletedFalse();
			((MenuAdapter) adapters.get(1)).setCreateIsCheck(true);
			adapters.get(1).notifyDataSetChanged();
		}
	}

	/**
	 * true makes the label "全不选" and false makes it "全选"; the select-all handlers branch on this
	 * text.
	 */
	public void setSelectAllChecked(boolean bool) {
		if (bool) {
			batchManagementSelectAlls.get(selectItem).setText("全不选");
		} else {
			batchManagementSelectAlls.get(selectItem).setText("全选");
		}
	}

	/**
	 * Removes every checked row on the visible tab, refreshes the list, and writes the remaining
	 * history back to preferences in stored order.
	 */
	private void deleteItems() {
		if (selectItem == 0) {
			((MusicAdapter) adapters.get(0)).lastPlayingHolderReset();
			((MusicAdapter) adapters.get(0)).lastMenuOpenedHolderReset();
			// Walking from the last index down keeps musicData.get(i) valid, because each removal
			// only moves entries after i.
			for (int i = ((MusicAdapter) adapters.get(0)).getIsCheck().length - 1; i >= 0; i--) {
				if (((MusicAdapter) adapters.get(0)).getIsCheck()[i])
					deleteItem(musicData.get(i));
			}
			((MusicAdapter) adapters.get(0)).setCheckedNum(0);
			((MusicAdapter) adapters.get(0)).setCreateIsCheck(true);
			adapters.get(0).notifyDataSetChanged();
			ToolsUtil.makeToast(this, "删除完成");
			// When nothing is left, batch mode ends and the empty view replaces the list.
			if (musicData.size() == 0) {
				exitMultiChoiceMode();
				listViewParents.get(0).setVisibility(View.GONE);
				noResourcesFounds.get(0).setVisibility(View.VISIBLE);
			}
			// Reversing back to the stored order before saving matches what getMusicHistory
			// expects to reverse on load.
			List<MusicInfo> list = new ArrayList<MusicInfo>();
			list.addAll(musicData);
			Collections.reverse(list);
			getSharedPreferences("appInfo", 0)
					.edit()
					.putString("musicHistory", new Gson().toJson(list))
					.commit();
		} else if (selectItem == 1) {
			// Same backward walk for menus; menus have no playing row to reset first.
			for (int i = ((MenuAdapter) adapters.get(1)).getIsCheck().length - 1; i >= 0; i--) {
				if (((MenuAdapter) adapters.get(1)).getIsCheck()[i])
					deleteItem(menuData.get(i));
			}
			((MenuAdapter) adapters.get(1)).setCheckedNum(0);
			((MenuAdapter) adapters.get(1)).setCreateIsCheck(true);
			adapters.get(1).notifyDataSetChanged();
			ToolsUtil.makeToast(this, "删除完成");
			if (menuData.size() == 0) {
				exitMultiChoiceMode();
				listViewParents.get(1).setVisibility(View.GONE);
				noResourcesFounds.get(1).setVisibility(View.VISIBLE);
			}
			List<Menu> list = new ArrayList<Menu>();
			list.addAll(menuData);
			Collections.reverse(list);
			getSharedPreferences("appInfo", 0)
					.edit()
					.putString("menuHistory", new Gson().toJson(list))
					.commit();
		}
	}

	/**
	 * In batch mode, Back only leaves batch mode and does not pass the key on; otherwise the
	 * default handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMultiChoice[selectItem]) {
				exitMultiChoiceMode();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initPagerViews.
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(PlayingHistoryActivity.this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Session analytics: onResume here is paired with onPause below.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {

		MobclickAgent.onPause(this);

		super.onPause();
	}

	/**
	 * Starts one collection request per checked row and records the expected total in count;
	 * collectionCheck closes the progress dialog once every result has been counted.
	 */
	private void addCollections() {
		// The progress dialog opens first and is dismissed only in collectionCheck.
		deleteDialog.buildDialog("正在添加到收藏列表...");
		success = 0;
		failure = 0;
		isCollected = 0;
		switch (selectItem) {
		case 0:
			count = ((MusicAdapter) adapters.get(0)).getCheckedNum();
			// Song rows are collected through the song adapter, while menu rows go through
			// addMenuCollection below.
			for (int i = 0; i < ((MusicAdapter) adapters.get(0)).getIsCheck().length; i++) {
				if (((MusicAdapter) adapters.get(0)).getIsCheck()[i])
					((MusicAdapter) adapters.get(0))
							.addCollectionForPlayingHistoryActivity(i);
			}
			break;
		case 1:
			count = ((MenuAdapter) adapters.get(1)).getCheckedNum();
			for (int i = 0; i < ((MenuAdapter) adapters.get(1)).getIsCheck().length; i++) {
				if (((MenuAdapter) adapters.get(1)).getIsCheck()[i])
					addMenuCollection(i);
			}
			break;
		}
	}

	/**
	 * Acts only when all results are in. Example: count 3 with 2 successes and 1 already collected
	 * gives the toast "已添加 2 项到收藏列表，1 项已存在", and then all counters go back to 0.
	 */
	private void collectionCheck() {
		LogUtil.info("success=" + success + ", failure=" + failure
				+ ", isCollected=" + isCollected + ", count=" + count);
		if (success + failure + isCollected == count) {
			deleteDialog.dismissDialog();
			adapters.get(selectItem).notifyDataSetChanged();
			String str = "已添加 " + success + " 项到收藏列表";
			if (isCollected != 0)
				str += "，" + isCollected + " 项已存在";
			if (failure != 0)
				str += "，" + failure + " 项收藏失败";
			ToolsUtil.makeToast(this, str);
			success = 0;
			failure = 0;
			isCollected = 0;
			count = 0;
		}
	}
	
	/**
	 * Public, so results reported from outside this class are counted the same way; each of these
	 * three entry points adds one outcome and checks for completion.
	 */
	public void collectionSuccess() {
		success++;
		collectionCheck();
	}

	public void collectionFail() {
		failure++;
		collectionCheck();
	}

	public void collectionIsCollected() {
		isCollected++;
		collectionCheck();
	}

	/**
	 * Sends one like request for the menu at position and reports the outcome to the counters; the
	 * user's token is read without a null check, which matches the collect button only calling
	 * here when user info exists.
	 */
	private void addMenuCollection(final int position) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menuData.get(position).getUuid());
		ajaxParams.put("type", MagazineEnum.COLLECTIONS.name());

		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo()
				.getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);

		// finalHttp comes from the parent class, and the callback below handles the server's JSON
		// or a transport failure.
		finalHttp.post("http://iface.ringtone.example/iface/token/likepaper", headers, ajaxParams,
				null, new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						LogUtil.error("addMenuCollection onSuccess=" + t);
						String code;
						try {
							// A reply with no readable "code" field is counted as a failure.
							JSONObject jo = new JSONObject(t);
							code = jo.getString("code");
						} catch (JSONException e) {
							collectionFail();
							return;
						}
						if ("SUCCESS".equals(code)) {
							// 歌单收藏数量+1
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Only a visible row can be patched in place; its child index
									// is position minus the first visible position, so position 7
									// with row 5 first gives child 2.
									if (position <= listViews.get(1)
											.getLastVisiblePosition()
											&& position >= listViews.get(1)
													.getFirstVisiblePosition()) {
										((TextView) listViews
												.get(1)
												.getChildAt(
														position
																- listViews
																		.get(1)
																		.getFirstVisiblePosition())
												.findViewById(R.id.count))
												.setText("收藏 "
														+ (menuData
																.get(position)
																.getLikecount() + 1)
														+ "　点赞 "
														+ menuData
																.get(position)
																.getPraiseCount());
									}
									// The label above shows likecount + 1 because the model is
									// incremented only afterwards, and the two stay consistent for
									// the next redraw.
									Menu model = menuData.get(position);
									model.setLikecount(model.getLikecount() + 1);
									menuData.set(position, model);
								}
							});
							// The success is counted right away, possibly before the posted update
							// runs.
							collectionSuccess();
						} else if ("S010".equals(code)) {
							// 已经收藏过
							collectionIsCollected();
						} else {
							// Any other code counts as a failure.
							collectionFail();
						}
					}

					@Override
					public void onFailure(String t, int errorNo, String strMsg) {
						LogUtil.error("addMenuCollection onFailure=" + strMsg
								+ " (" + errorNo + ")");
						collectionFail();
					}
				});
	}

	/**
	 * Removes one song or menu from its list and lowers the number in the count label. Outside
	 * batch mode it also refreshes and saves; during a batch delete, deleteItems does both once
	 * after its loop.
	 */
	public void deleteItem(Object obj) {
		if (obj instanceof MusicInfo) {
			musicData.remove((MusicInfo) obj);
			// The number is parsed back from the label: "铃声记录：5 首 / 50 首" splits on "：" to "5 首 /
			// 50 首", then on a space to "5", giving 4.
			historyCounts
					.get(0)
					.setText(
							"铃声记录："
									+ (Integer
											.parseInt(historyCounts.get(0)
													.getText().toString()
													.split("：")[1]
													.split(" ")[0]) - 1)
									+ " 首 / 50 首");
			// Persisting here only outside batch mode avoids rewriting preferences once per row
			// during a batch delete.
			if (!isMultiChoice[0]) {
				adapters.get(0).notifyDataSetChanged();
				List<MusicInfo> list = new ArrayList<MusicInfo>();
				list.addAll(musicData);
				Collections.reverse(list);
				getSharedPreferences("appInfo", 0)
						.edit()
						.putString("musicHistory", new Gson().toJson(list))
						.commit();
			}
		} else if (obj instanceof Menu) {
			menuData.remove((Menu) obj);
			// Same label parsing for menus, for example "歌单记录：3 篇 / 20 篇" becomes 2.
			historyCounts
					.get(1)
					.setText(
							"歌单记录："
									+ (Integer
											.parseInt(historyCounts.get(1)
													.getText().toString()
													.split("：")[1]
													.split(" ")[0]) - 1)
									+ " 篇 / 20 篇");
			if (!isMultiChoice[1]) {
				adapters.get(1).notifyDataSetChanged();
				List<Menu> list = new ArrayList<Menu>();
				list.addAll(menuData);
				Collections.reverse(list);
				getSharedPreferences("appInfo", 0)
						.edit()
						.putString("menuHistory", new Gson().toJson(list))
						.commit();
			}
		}
	}

	/**
	 * Overwrites the success counter directly, bypassing the completion check in collectionCheck.
	 */
	public void setSuccess(int success) {
		this.success = success;
	}

	/**
	 * Overwrites the failure counter directly, likewise without calling collectionCheck.
	 */
	public void setFailure(int failure) {
		this.failure = failure;
	}

	/**
	 * Passes activity results to the matching single-sign-on handler, if one is registered for
	 * this request code, so a login started from this screen can complete.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据requestCode获取对应的SsoHandler
		UMSsoHandler ssoHandler = UserConstants.mController.getConfig()
				.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
