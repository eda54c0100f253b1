/*
 * Runs a four-tab ringtone browser inside a parent tab screen. A ViewPager holds four pages, each
 * a pull-to-refresh list with a banner header, and a tab strip highlights the current page. Tabs
 * 0, 1 and 3 load song groups by name and tab 2 loads ringtone packages, each through paged HTTP
 * POSTs. Their callbacks fill the shared per-tab musicData lists and then post codes to MyHandler,
 * which updates the spinners, empty views and adapters on the main thread. Banner data comes from
 * a separate GET and is drawn into the selected tab's header, while a broadcast receiver lets
 * other screens stop playback, switch tabs and update banner counts.
 */
package com.talnevio.ring.activity;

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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.BaseViewPagerAdapter;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.enums.BannerEnum;
import com.talnevio.ring.enums.WebTypeEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.inter.StartPlayCallback;
import com.talnevio.ring.model.Banner;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.RingtonePackage;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves all four lists, so pull events act on selectItem, the visible tab, not on
 * whichever list fired them. onClick handles only the four tab labels.
 */
public class RingBoxActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

    /**
     * 当前点击item
     */
    private int selectItem = 0;

    /**
     * 正在播放的item
     */
    private int playingItem = -1;


    /**
     * pagerTab
     */
    private TextView[] textViews = new TextView[4];
    /**
     * Child i of this strip is the background cell for tab i, so changeTab needs at least four
     * children here.
     */
    private LinearLayout main_tab;
    /**
     * Refresh direction per tab: 0 after a tab switch, 1 for a pull-up that loads the next page, 2
     * for a pull-down that reloads. The load callbacks read it to decide between clearing and
     * appending.
     */
    private int[] downOrUpstate = new int[4];
    /**
     * Set true when a tab's request starts, not when it finishes, so onPageSelected does not start
     * a second load for the same tab. onResume clears entry 1 when the operator label changes.
     */
    private boolean[] isDataLoaded = new boolean[4];
    /**
     * Assigned only after the page loop in initPagerViews, so it is still null while the pages are
     * inflated.
     */
    private ViewPager ringPager;
    private BaseViewPagerAdapter pagerAdapter;
    /**
     * Page views in tab order, handed to BaseViewPagerAdapter.
     */
    private List<View> views;
    /**
     * Receives every load result, so UI changes from network callbacks run on the main thread.
     */
    private MyHandler handler;
    /**
     * manager loads banner images from URLs; imageUtilForNative shows the local placeholder
     * drawable instead.
     */
    private ImageManager manager;
    private ImageUtilForNative imageUtilForNative;
    /**
     * 界面刷新控制
     */
    private boolean[] updateUI = {true, true, true, true};

    /**
     * 数据page
     */
    private int[] page = new int[4];

    /**
     * banner加载完成
     */
    private static final int WHAT_DID_LOAD_BANNER = 1000;

    /**
     * banner标题
     */
    private List<TextView> titles;
    /**
     * Header image per tab; it is also the banner's click target.
     */
    private List<ImageView> tabImgs;
    /**
     * One banner per tab index. It is seeded with four empty banners so lookups by selectItem work
     * before the banner request returns.
     */
    private List<Banner> bannerData;
    /**
     * Each inner list is the same object passed to that tab's MusicAdapter. Callbacks therefore
     * change it in place and then notify; swapping in a new inner list would leave the adapter
     * showing the old one.
     */
    private List<List<MusicInfo>> musicData;
    /**
     * Filled in tab order by initPagerViews, so adapters.get(i) always serves tab i.
     */
    private List<MusicAdapter> adapters = new ArrayList<MusicAdapter>();
    private BroadcastReceiver receiver;
    /**
     * This list and the four after it are parallel to the tabs: index i holds tab i's list view,
     * its parent layout, its empty-state view, its spinner image and its spinner text.
     */
    private List<PullToRefreshListView> downViews;
    private List<RelativeLayout> downViewParents;
    private List<LinearLayout> noResourcesFounds;
    private List<ImageView> progressImgs;
    private List<TextView> progressTitles;
    private PhoneUtil util;
    private LayoutInflater inflater;
    /**
     * One rotate animation shared by all four spinners. Each restart calls startAnimation again on
     * the visible spinner.
     */
    private Animation rotate;
    /**
     * Time of the last counted back press. Together with exitCount it drives the two-press exit in
     * onKeyDown.
     */
    private long exitTime;
    private int exitCount = 0;

    /**
     * Consumes every back press. The first press shows a toast and stamps the time; a second press
     * within 2000 ms broadcasts the exit action. Example: presses at 0 ms and 2500 ms give two
     * toasts, because the gap exceeds 2000 and the count resets to 1. A third press at 3000 ms is
     * then 500 ms after the stamp, so it exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            exitCount++;
            if (exitCount == 1) {
                LogUtil.error("1");
                ToolsUtil.makeToast(this, "再按一次退出悦音盒");
                exitTime = System.currentTimeMillis();
            } else if (exitCount == 2) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    LogUtil.error("2");
                    ToolsUtil.makeToast(this, "再按一次退出悦音盒");
                    exitTime = System.currentTimeMillis();
                    exitCount = 1;
                } else {
                    LogUtil.error("3");
                    // Exit goes through a broadcast rather than finish(), so any receiver of that
                    // action can close its own screen.
                    this.sendBroadcast(new Intent("com.talnevio.exitApplication"));
                }
            }
            return true;
        } else {
            // Keys other than a back press go to the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Sets up the views first, then the receiver, then the first loads. Only tab 0's list and the
     * banners are requested here; the other tabs load on first selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_box);
        initObj(this);
        MobclickAgent.onEvent(this, "enter_ring_box_activity");
        inflater=getLayoutInflater();
        util = new PhoneUtil(this);
        manager = ImageManager.from(this, false);
        imageUtilForNative = ImageUtilForNative.from(this);
        handler = new MyHandler(this);
        // Must run before the receiver is registered and before getData, because both index the
        // per-tab lists it builds.
        initPagerViews();
        //接收广播
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stop is acted on only when its playingActivity extra is 18, the same value
                // MyHandler compares with the player's playing activity.
                if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
                    if (18 == intent.getIntExtra("playingActivity", -1)) {
                        int item = intent.getIntExtra("playingItem", -1);
                        // An absent or out-of-range playingItem (default -1) falls back to the
                        // visible tab, so the reset always hits a valid adapter.
                        if (item < 0 || item >= adapters.size()) {
                            item = selectItem;
                        }
                        if (item != -1) {
                            // Clears the adapter's remembered playing row and open menu row, so
                            // the list stops showing a playing state.
                            adapters.get(item).lastPlayingHolderReset();
                            adapters.get(item).lastMenuOpenedHolderReset();
                        } else {
                            adapters.get(selectItem).lastPlayingHolderReset();
                            adapters.get(selectItem).lastMenuOpenedHolderReset();
                        }
                    }
                } else if ("com.talnevio.ringBoxChangeByIndex".equals(intent.getAction())) {
                    int index = intent.getIntExtra("index", -1);
                    if (index >= 0 && index <= 3) {
                        ringPager.setCurrentItem(index);
                    }
                } else if (intent.getIntExtra("broadcastType", 0) == 1) {
                    int position = intent.getIntExtra("position", -1);
                    // The position must fall inside bannerData; anything else is dropped.
                    if (position >= 0 && position <= bannerData.size() - 1) {
                        Banner banner = bannerData.get(position);
                        if ("com.talnevio.menuCollectionChanged".equals(intent.getAction())) {
                            int num = intent.getIntExtra("num", -1);
                            if (num != -1) {
                                banner.setLikecount(num);
                            }
                        } else if ("com.talnevio.menuPraiseChanged".equals(intent.getAction())) {
                            int num = intent.getIntExtra("num", -1);
                            if (num != -1) {
                                banner.setPraisecount(num);
                            }
                        }
                        bannerData.set(position, banner);
                    }
                }
            }
        };
        // Only the four listed actions reach onReceive. The banner-count branch above is therefore
        // entered only for the collection and praise actions that also carry broadcastType 1.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnevio.menuCollectionChanged");
        filter.addAction("com.talnevio.menuPraiseChanged");
        filter.addAction("com.talnevio.globalStopPlaying");
        filter.addAction("com.talnevio.ringBoxChangeByIndex");
        registerReceiver(receiver, filter);
        // Starts the tab 0 list and the banner request in parallel; both report back through
        // handler.
        getData(0);
        getPlayData();
    }

    /**
     * Builds all four pages, their headers and adapters, plus the parallel per-tab lists, then
     * wires the pager.
     */
    private void initPagerViews() {
        main_tab = (LinearLayout) findViewById(R.id.main_tab);
        textViews[0] = (TextView) findViewById(R.id.text1);
        textViews[1] = (TextView) findViewById(R.id.text2);
        textViews[2] = (TextView) findViewById(R.id.text3);
        textViews[3] = (TextView) findViewById(R.id.text4);
        rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        noResourcesFounds = new ArrayList<LinearLayout>();
        progressImgs = new ArrayList<ImageView>();
        progressTitles = new ArrayList<TextView>();
        downViews = new ArrayList<PullToRefreshListView>();
        downViewParents = new ArrayList<RelativeLayout>();
        tabImgs = new ArrayList<ImageView>();
        titles = new ArrayList<TextView>();
        views = new ArrayList<View>();
        musicData = new ArrayList<List<MusicInfo>>();
        bannerData = new ArrayList<Banner>();
        // Four blank banners keep bannerData.get(0..3) valid until getPlayData replaces the list.
        for (int i = 0; i < 4; i++) {
            bannerData.add(new Banner());
        }
        // Runs once per tab label, so every per-tab list ends with exactly four entries in tab
        // order.
        for (int i = 0; i < textViews.length; i++) {
            List<MusicInfo> musicModels = new ArrayList<MusicInfo>();
            musicData.add(musicModels);
            textViews[i].setOnClickListener(this);
            // Captured for the listeners below; each page's retry and scroll handlers stay bound
            // to their own tab.
            final int position = i;
            // ringPager is still null here, so inflate returns the new page view unattached; the
            // adapter attaches it later.
            View view=inflater.inflate(R.layout.custom_list_view_1, ringPager);
            View headerView = inflater.inflate(R.layout.ring_box_list_header, ringPager, false);
            final ImageView tabImg = (ImageView) headerView.findViewById(R.id.tabImg);
            // The header image's height is half of the first value from getDPI(). Example: 720
            // gives a 360-pixel header.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (util.getDPI()[0] / 2.0));
            tabImg.setLayoutParams(params);
            final TextView title = (TextView) headerView.findViewById(R.id.title);
            // The click reads selectItem rather than the loop index. The header tapped is on the
            // visible page, so the two match once the pager has settled.
            tabImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs analytics only. Tab 1 logs its current operator label rather than a
                    // fixed name.
                    switch (selectItem) {
                        case 0:
                            MobclickAgent.onEvent(RingBoxActivity.this, "enter_banner_1");
                            TalneVioStatistics.onEvent("banner", "最热");
                            break;
                        case 1:
                            MobclickAgent.onEvent(RingBoxActivity.this, "enter_banner_2");
                            TalneVioStatistics.onEvent("banner", getTextViews1());
                            break;
                        case 2:
                            MobclickAgent.onEvent(RingBoxActivity.this, "enter_banner_3");
                            TalneVioStatistics.onEvent("banner", "套装");
                            break;
                        case 3:
                            MobclickAgent.onEvent(RingBoxActivity.this, "enter_banner_4");
                            TalneVioStatistics.onEvent("banner", "新歌榜");
                            break;
                        default:
                            break;
                    }
                    // The banner type decides the action: a collection opens the menu detail, a
                    // web banner opens a page, and a tab banner switches the outer tab layout. Any
                    // other type does nothing beyond the analytics.
                    Banner banner = bannerData.get(selectItem);
                    if (BannerEnum.COLLECTIONS.name().equals(banner.getType())) {
                        // Copies the banner fields into a Menu, so MenuDetailActivity gets the
                        // same shape it receives from menu lists.
                        Menu menu = new Menu();
                        menu.setUuid(banner.getPaperId());
                        menu.setTitle(banner.getTitle());
                        menu.setContent(banner.getTitleSmall());
                        menu.setHeadImg(banner.getAuthorImg());
                        menu.setLikecount(banner.getLikecount());
                        menu.setPraiseCount(banner.getPraisecount());
                        menu.setSharecount(banner.getSharecount());
                        menu.setTitleImg(banner.getTitleImg());
                        menu.setUserName(banner.getAuthor());
                        application.intentTo = true;
                        Intent intent = new Intent(RingBoxActivity.this, MenuDetailActivity.class);
                        intent.putExtra("activityType", 1);
                        intent.putExtra("data", menu);
                        // With broadcastType 1, the detail screen's count broadcasts come back
                        // carrying this position, and the receiver in onCreate updates bannerData
                        // at that index.
                        intent.putExtra("position", selectItem);
                        intent.putExtra("broadcastType", 1);
                        RingBoxActivity.this.startActivity(intent);
                        // Playing and open-menu state is cleared on the list being left, so it
                        // does not show stale state on return.
                        adapters.get(selectItem).lastPlayingHolderReset();
                        adapters.get(selectItem).lastMenuOpenedHolderReset();
                    } else if (BannerEnum.WAP.name().equals(banner.getType())) {
                        application.intentTo = true;
                        Intent intent = new Intent(RingBoxActivity.this, PushWebActivity.class);
                        intent.putExtra("activityType", 0);
                        intent.putExtra("type", WebTypeEnum.URL.name());
                        // For web banners, paperId holds the address that is opened.
                        intent.putExtra("url", banner.getPaperId());
                        RingBoxActivity.this.startActivity(intent);
                        adapters.get(selectItem).lastPlayingHolderReset();
                        adapters.get(selectItem).lastMenuOpenedHolderReset();
                    } else if (BannerEnum.TB.name().equals(banner.getType())) {
                        // Switches the outer tab host to its index 3 through a broadcast, since
                        // this screen has no direct handle on it.
                        Intent intent = new Intent("com.talnevio.tabLayoutChangeByIndex");
                        intent.putExtra("index", 3);
                        RingBoxActivity.this.sendBroadcast(intent);
                        adapters.get(selectItem).lastPlayingHolderReset();
                        adapters.get(selectItem).lastMenuOpenedHolderReset();
                    }
                }
            });
            final PullToRefreshListView listView = (PullToRefreshListView) view.findViewById(R.id.pull_down_view);
            final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.listViewParent);
            final LinearLayout noResourcesFound = (LinearLayout) view.findViewById(R.id.noResourcesFound);
            final ImageView progressImg = (ImageView) view.findViewById(R.id.progress_img);
            final TextView progressTitle = (TextView) view.findViewById(R.id.progress_title);
            // The spinner runs from creation until MyHandler hides it after the first load result.
            progressImg.startAnimation(this.rotate);
            // The retry button swaps the empty view and the list for the spinner, then reloads
            // this page's data and the banners.
            view.findViewById(R.id.nrf_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noResourcesFound.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                    progressImg.startAnimation(RingBoxActivity.this.rotate);
                    progressImg.setVisibility(View.VISIBLE);
                    progressTitle.setVisibility(View.VISIBLE);
                    // Uses the captured position, so the retry reloads this page even if
                    // selectItem differs.
                    getData(position);
                    getPlayData();
                }
            });
            listView.setOnRefreshListener2(this);
            final ListView lv = listView.getRefreshableView();
            lv.setClickable(false);
            //禁掉setSelector
            lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
            MusicAdapter adapter;
            // Only the package tab gets the true flag, matching its list built from ringtone
            // packages.
            if (position != 2) {
                adapter = new MusicAdapter(this, musicData.get(position), false);
            } else {
                adapter = new MusicAdapter(this, musicData.get(2), true);
            }
            adapter.setStartPlayCallBack(new StartPlayCallback() {
                @Override
                public void startPlay() {

                }
            });
            // The header is added before setAdapter, which older ListView versions require. It
            // then occupies list position 0.
            lv.addHeaderView(headerView);
            lv.setAdapter(adapter);
            final MusicAdapter adapter1 = adapter;
            // Keeps updateUI[position] true only while the playing row lies between the first and
            // last visible positions. It stays false for an empty list or a playing row scrolled
            // off screen.
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (musicData.get(position).size() == 0 || adapter1.getPlayingPosition() < lv.getFirstVisiblePosition() || adapter1.getPlayingPosition() > lv.getLastVisiblePosition()) {
                        updateUI[position]= false;
                    } else {
                        updateUI[position] = true;
                    }
                }
            });
            // All seven adds happen in the same iteration, keeping the parallel lists aligned by
            // tab index.
            downViews.add(listView);
            downViewParents.add(layout);
            noResourcesFounds.add(noResourcesFound);
            progressImgs.add(progressImg);
            progressTitles.add(progressTitle);
            tabImgs.add(tabImg);
            titles.add(title);
            adapters.add(adapter);
            views.add(view);
        }
        // Sets tab 1's label before any load, because getMusicData sends that label as the group
        // name.
        setNowTab();
        ringPager = (ViewPager) findViewById(R.id.ringPager);
        ringPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Logs the tab change, starts a lazy first load if the tab has none, then records the
            // selection and highlights the label.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        MobclickAgent.onEvent(RingBoxActivity.this, "enter_ring_box_index_1");
                        TalneVioStatistics.onEvent("点击次数", "最热");
                        break;
                    case 1:
                        MobclickAgent.onEvent(RingBoxActivity.this, "enter_ring_box_index_2");
                        TalneVioStatistics.onEvent("点击次数", getTextViews1());
                        break;
                    case 2:
                        MobclickAgent.onEvent(RingBoxActivity.this, "enter_ring_box_index_3");
                        TalneVioStatistics.onEvent("点击次数", "套装");
                        break;
                    case 3:
                        MobclickAgent.onEvent(RingBoxActivity.this, "enter_ring_box_index_4");
                        TalneVioStatistics.onEvent("点击次数", "新歌榜");
                        break;
                    default:
                        break;
                }
                // Tab 1 can be marked unloaded again by onResume after an operator change. Its old
                // rows are cleared and the spinner shown, so the reload takes the first-load
                // branch.
                if (!isDataLoaded[position]) {
                    if (position == 1) {
                        noResourcesFounds.get(1).setVisibility(View.GONE);
                        downViewParents.get(1).setVisibility(View.GONE);
                        progressImgs.get(1).startAnimation(rotate);
                        progressImgs.get(1).setVisibility(View.VISIBLE);
                        progressTitles.get(1).setVisibility(View.VISIBLE);
                        musicData.get(1).clear();
                    }
                    getData(position);
                    // The banner message is handled after this method returns, so it already sees
                    // the updated selectItem and fills the new tab's header.
                    handler.sendEmptyMessage(WHAT_DID_LOAD_BANNER);
                }
                selectItem = position;
                LogUtil.error("onPageSelected");
                downOrUpstate[selectItem] = 0;
                changeTab(selectItem);
            }
        });
        ringPager.setCurrentItem(0);
        // A limit of four keeps all four pages alive. The views stored in the per-tab lists
        // therefore stay attached while other tabs are shown.
        ringPager.setOffscreenPageLimit(textViews.length);
        pagerAdapter = new BaseViewPagerAdapter(views);
        ringPager.setAdapter(pagerAdapter);
        selectItem = 0;
        downOrUpstate[selectItem] = 0;
        changeTab(0);
    }

    /**
     * Relabels tab 1 from the operator code. 0 and 2 select the two fixed labels, and any other
     * value falls back to the third.
     */
    private void setNowTab() {
        switch (queryT()) {
            case 0:
                textViews[1].setText("移动");
                break;
            case 2:
                textViews[1].setText("电信");
                break;
            default:
                textViews[1].setText("推荐");
                break;
        }
    }

    /**
     * 通过运营商类型决定第2个viewPager显示的数据标题
     *
     * @return 运营商
     */
    private int queryT() {
        // A logged-in user's mobile number takes priority over the device's own operator query.
        int carrier;
        if (UserConstants.getUserInfo() != null) {
            carrier = ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile());
        } else {
            carrier = util.queryCarrieroperator();
        }
        return carrier;
    }

    /**
     * Marks the tab loaded before the request returns, then routes tabs 0, 1 and 3 to the
     * song-group call and tab 2 to the package call. Other values only set the flag.
     */
    private void getData(final int position) {
        isDataLoaded[position] = true;
        switch (position) {
            case 0:
            case 1:
            case 3:
                getMusicData(position);
                break;
            case 2:
                getRingtonePackageData();
                break;
            default:
                break;
        }
    }

    /**
     * Posts the tab's group name and its next page index. The callbacks then either fill an empty
     * list, replace the list after a pull-down, or append a page. Every path ends with a handler
     * message carrying the tab in arg1, so the spinner and the pull indicator always stop.
     */
    private void getMusicData(final int position) {
        AjaxParams ajaxParams = new AjaxParams();
        switch (position) {
            case 0:
                ajaxParams.put("groupName", "最热");
                break;
            case 1:
                LogUtil.info("textview=" + textViews[1].getText().toString());
                // The label text itself is the query, so a label change from setNowTab changes
                // which group is fetched.
                ajaxParams.put("groupName", textViews[1].getText().toString());
                break;
            case 3:
                ajaxParams.put("groupName", "新歌榜");
                break;
            default:
                break;
        }
        // page starts at 0 and only advances after a batch is stored. Example: the first load
        // stores 20 songs and page becomes 1, so the next pull-up asks for page 1.
        ajaxParams.put("page", String.valueOf(page[position]));
        finalHttp.post("http://iface.ringapp.example/iface/music/group", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.error("getMusicData onSuccess=" + result);
                String code;
                String message;
                try {
                    // A reply that is not JSON, or lacks code or message, still sends 100000 so
                    // the spinner is hidden and the empty view decides what shows.
                    JSONObject jo = new JSONObject(result);
                    code = jo.getString("code");
                    message = jo.getString("message");
                } catch (JSONException e) {
                    Message msg = new Message();
                    msg.what = 100000;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                    return;
                }
                if ("SUCCESS".equals(code)) {
                    List<MusicInfo> musics = null;
                    try {
                        // If gson rejects the message, musics stays null. Nothing is added and
                        // page does not advance, so the same page is asked for next time.
                        musics = gson.fromJson(message, new TypeToken<List<MusicInfo>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {

                    }
                    // An empty list means a first load, or a reload after onResume cleared it. The
                    // batch is stored directly and 100000 toggles between the list and the empty
                    // view.
                    if (musicData.get(position).size() == 0) {
                        if (musics != null) {
                            musicData.get(position).addAll(musics);
                            page[position]++;
                        }
                        Message msg = new Message();
                        msg.what = 100000;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        // A pull-down (state 2) after page was reset to 0 replaces the rows.
                        // 100001 also stops playback that came from this tab.
                        if (downOrUpstate[position] == 2) {
                            musicData.get(position).clear();
                            msg.what = 100001;
                        } else {
                            // Otherwise the batch is appended and 100002 only refreshes. An empty
                            // parsed batch shows the end-of-list toast.
                            msg.what = 100002;
                            if (musics != null && musics.size() == 0) {
                                ToolsUtil.makeToast(RingBoxActivity.this, "下面没有了");
                            }
                        }
                        msg.arg1 = position;
                        if (musics != null) {
                            musicData.get(position).addAll(musics);
                            page[position]++;
                        }
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 100000;
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(String strMsg, int errorNo, String strErrorMsg) {
                LogUtil.error("getMusicData onFailure=" + strErrorMsg + " (" + errorNo + ")");
                // Only errorNo 0 shows the network toast; every failure still sends 100000.
                if (errorNo == 0) {
                    ToolsUtil.makeToast(RingBoxActivity.this, "网络好像不太给力哦");
                }
                Message msg = new Message();
                msg.what = 100000;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Same flow as getMusicData, fixed to tab 2. Each package is first flattened into MusicInfo
     * rows by MusicModelConvertTool.
     */
    private void getRingtonePackageData() {
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("page", String.valueOf(page[2]));
        finalHttp.post("http://iface.ringapp.example/iface/theme/detail/all", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.error("getRingtonePackageData onSuccess=" + result);
                String code;
                String message;
                try {
                    JSONObject jo = new JSONObject(result);
                    code = jo.getString("code");
                    message = jo.getString("message");
                } catch (JSONException e) {
                    Message msg = new Message();
                    msg.what = 100000;
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                    return;
                }
                if ("SUCCESS".equals(code)) {
                    List<RingtonePackage> packages = null;
                    try {
                        packages = gson.fromJson(message, new TypeToken<List<RingtonePackage>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {

                    }
                    // musics is never null here; a failed parse just leaves it empty.
                    List<MusicInfo> musics = new ArrayList<MusicInfo>();
                    if (packages != null) {
                        for (int i = 0; i < packages.size(); i++) {
                            musics.addAll(MusicModelConvertTool.getRingtonePackageList(packages.get(i)));
                        }
                    }
                    if (musicData.get(2).size() == 0) {
                        if (musics != null) {
                            musicData.get(2).addAll(musics);
                            page[2]++;
                        }
                        Message msg = new Message();
                        msg.what = 100000;
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        // A pull-down clears the tab before the new rows are appended, the same
                        // rule as the song tabs.
                        if (downOrUpstate[2] == 2) {
                            musicData.get(2).clear();
                            msg.what = 100001;
                        } else {
                            msg.what = 100002;
                            // Reached for a pull-up or a tab-switch reload. An empty flattened
                            // batch means no further packages.
                            if (musics.size() == 0) {
                                ToolsUtil.makeToast(RingBoxActivity.this, "下面没有了");
                            }
                        }
                        msg.arg1 = 2;
                        if (musics != null) {
                            musicData.get(2).addAll(musics);
                            page[2]++;
                        }
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 100000;
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(String strMsg, int errorNo, String strErrorMsg) {
                LogUtil.error("getgetRingtonePackageData onFailure=" + strErrorMsg + " (" + errorNo + ")");
                if (errorNo == 0) {
                    ToolsUtil.makeToast(RingBoxActivity.this, "网络好像不太给力哦");
                }
                Message msg = new Message();
                msg.what = 100000;
                msg.arg1 = 2;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Fetches the banner list with a fixed channel parameter. Every outcome, success or not, posts
     * WHAT_DID_LOAD_BANNER, so the header is always drawn, falling back to the blank banners.
     */
    private void getPlayData() {
        AjaxParams ajaxParams = new AjaxParams("channel", "09");
        finalHttp.get("http://iface.ringapp.example/iface/header2", ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.error("getPlayData onSuccess=" + result);
                String code;
                String message;
                try {
                    JSONObject jo = new JSONObject(result);
                    code = jo.getString("code");
                    message = jo.getString("message");
                } catch (JSONException e) {
                    handler.sendEmptyMessage(WHAT_DID_LOAD_BANNER);
                    return;
                }
                if ("SUCCESS".equals(code)) {
                    List<Banner> banners = null;
                    try {
                        banners = gson.fromJson(message, new TypeToken<List<Banner>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {

                    }
                    // Pads short replies so each tab index 0-3 has a banner. The loop starts at
                    // size minus 1. Example: 2 banners get 3 blanks, for 5 in total.
                    if (banners != null) {
                        if (banners.size() < 4) {
                            for (int i = banners.size() - 1; i < 4; i++) {
                                banners.add(new Banner());
                            }
                        }
                        // Replaced only after a successful parse; on any failure the earlier
                        // banners stay.
                        bannerData.clear();
                        bannerData.addAll(banners);
                    }
                }
                handler.sendEmptyMessage(WHAT_DID_LOAD_BANNER);
            }

            @Override
            public void onFailure(String strMsg, int errorNo, String strErrorMsg) {
                LogUtil.error("getPlayData onFailure=" + strErrorMsg + " (" + errorNo + ")");
                handler.sendEmptyMessage(WHAT_DID_LOAD_BANNER);
            }
        });
    }

    /**
     * tab切换
     *
     * @param position tab
     */
    private void changeTab(int position) {
        // Highlights the selected label and its strip cell in the accent colour. Every other tab
        // gets grey text and a transparent (0) background.
        for (int i = 0; i < textViews.length; i++) {
            if (i == position) {
                textViews[i].setTextColor(Color.parseColor("#FF4742"));
                main_tab.getChildAt(i).setBackgroundColor(Color.parseColor("#FF4742"));
            } else {
                textViews[i].setTextColor(Color.parseColor("#666666"));
                main_tab.getChildAt(i).setBackgroundColor(0);
            }
        }
    }

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a destroyed screen
     * alive.
     */
    static class MyHandler extends Handler {

        private WeakReference<RingBoxActivity> reference;

        public MyHandler(RingBoxActivity activity) {
            reference = new WeakReference<RingBoxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is gone, any late result is dropped.
            final RingBoxActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // A load finished for tab arg1: stop its spinner and pull indicator, refresh its
                // adapter, and show either the list or the empty view, depending on whether that
                // tab has rows.
                case 100000:
                    activity.progressImgs.get(msg.arg1).setVisibility(View.GONE);
                    activity.progressImgs.get(msg.arg1).clearAnimation();
                    activity.progressTitles.get(msg.arg1).setVisibility(View.GONE);
                    activity.adapters.get(msg.arg1).notifyDataSetChanged();
                    activity.downViews.get(msg.arg1).onRefreshComplete();
                    if (activity.musicData.get(msg.arg1).size() == 0) {
                        activity.downViewParents.get(msg.arg1).setVisibility(View.GONE);
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.VISIBLE);
                    } else {
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.GONE);
                        activity.downViewParents.get(msg.arg1).setVisibility(View.VISIBLE);
                    }
                    break;
                case WHAT_DID_LOAD_BANNER:
                    // The condition reduces to dataSwitch being true and currentNetState not being
                    // 1. In that case a text title and the local placeholder image are shown;
                    // otherwise the banner image is loaded from its URL.
                    if (BaseConstants.dataSwitch && (!BaseConstants.dataSwitch || BaseConstants.currentNetState != 1))  {
                        // Text is cleared first and then rebuilt. The prefix depends on the banner
                        // type, and any other type gets no prefix.
                        activity.titles.get(activity.selectItem).setText("");
                        if (BannerEnum.COLLECTIONS.name().equals(activity.bannerData.get(activity.selectItem).getType())) {
                            activity.titles.get(activity.selectItem).setText("【歌单】");
                        } else if (BannerEnum.WAP.name().equals(activity.bannerData.get(activity.selectItem).getType())) {
                            activity.titles.get(activity.selectItem).setText("【活动】");
                        }
                        // A null or empty title shows the fixed fallback text.
                        activity.titles.get(activity.selectItem).append(ToolsUtil.isStringNullOrEmpty(activity.bannerData.get(activity.selectItem).getTitle()) ? "无标题" : activity.bannerData.get(activity.selectItem).getTitle());
                        activity.titles.get(activity.selectItem).setVisibility(View.VISIBLE);
                        activity.imageUtilForNative.displayFromResource(activity.tabImgs.get(activity.selectItem), R.drawable.image_loading_2);
                    } else {
                        activity.titles.get(activity.selectItem).setVisibility(View.GONE);
                        // The two drawables are the placeholder while loading and the image shown
                        // if loading fails.
                        activity.manager.displayImage(activity.tabImgs.get(activity.selectItem), activity.bannerData.get(activity.selectItem).getImgUrl(), R.drawable.image_loading_2, R.drawable.image_load_failure_2);
                    }
                    break;
                // After a pull-down reload, playback is stopped only if the player runs for this
                // screen (18), is playing, and plays from the reloaded tab. Rows behind the old
                // playing position are gone once the list is replaced.
                case 100001:
                    if (18 == UserConstants.getPlayer(activity).getPlayingActivity() && UserConstants.getPlayer(activity).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING && activity.playingItem == msg.arg1) {
                        Intent intent = new Intent("com.talnevio.globalStopPlaying");
                        intent.putExtra("playingActivity", UserConstants.getPlayer(activity).getPlayingActivity());
                        activity.sendBroadcast(intent);
                        UserConstants.getPlayer(activity).destroyPlaying();
                    }
                    activity.adapters.get(msg.arg1).lastPlayingHolderReset();
                    activity.adapters.get(msg.arg1).lastMenuOpenedHolderReset();
                    Message msg2 = new Message();
                    msg2.what = 100000;
                    msg2.arg1 = msg.arg1;
                    // Chains to the common 100000 path for the spinner and empty view, then
                    // redraws the banner header for the selected tab.
                    sendMessage(msg2);
                    sendEmptyMessage(WHAT_DID_LOAD_BANNER);
                    break;
                // An appended page needs only a list refresh and the pull indicator stopped; the
                // visibility of the list and empty view is left as it was.
                case 100002:
                    activity.adapters.get(msg.arg1).notifyDataSetChanged();
                    activity.downViews.get(msg.arg1).onRefreshComplete();
                    break;
                // Builds a login dialog and passes this handler to it.
                case 100131:
                    LoginDialog dialog = new LoginDialog(activity, this);
                    dialog.buildDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds which label was tapped, resets that tab's refresh state and moves the pager.
     * onPageSelected then does the lazy load and highlight.
     */
    @Override
    public void onClick(View v) {
        v.getId();
        for (int i = 0; i < textViews.length; i++) {
            if (v.getId() == textViews[i].getId()) {
                selectItem = i;
            }
        }
        downOrUpstate[selectItem] = 0;
        ringPager.setCurrentItem(selectItem);
    }

    public String getTextViews1() {
        return textViews[1].getText().toString();
    }

    /**
     * A pull-down on any list reloads the visible tab from page 0. State 2 tells the callback to
     * replace rather than append.
     */
    @Override
    public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
        downOrUpstate[selectItem] = 2;
        page[selectItem] = 0;
        getData(selectItem);
    }

    /**
     * A pull-up requests page[selectItem], which already points past the last stored page.
     */
    @Override
    public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
        downOrUpstate[selectItem] = 1;
        getData(selectItem);
    }

    /**
     * Reads and writes the visible tab's flag only; the other tabs keep their own values.
     */
    public boolean getUpdateUI() {
        return updateUI[selectItem];
    }

    public void setUpdateUI(boolean updateUI) {
        this.updateUI[selectItem] = updateUI;
    }

    /**
     * Returns the live list, so callers change the same adapters this screen refreshes.
     */
    public List<MusicAdapter> getAdapters() {
        return adapters;
    }

    /**
     * Runs inside TabLayoutActivity, since getParent is cast to it. It re-checks the operator
     * label and refreshes loaded tabs. If tab 1's label changed, the tab is reloaded now when
     * visible, or on its next selection otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        TabLayoutActivity tabLayoutActivity = (TabLayoutActivity) getParent();
        tabLayoutActivity.setTopTitle(getResources().getStringArray(R.array.tab_strings)[0]);
        // The old label is kept so a change made by setNowTab can be detected.
        String temp = textViews[1].getText().toString();
        setNowTab();
        if (!textViews[1].getText().toString().equals(temp)) {
            isDataLoaded[1] = false;
        }
        // Only tabs with a request already started are notified, so playing or collection state
        // changed on other screens shows in their rows.
        for (int i = 0; i < 4; i++) {
            if (isDataLoaded[i]) {
                adapters.get(i).notifyDataSetChanged();
            }
        }
        // Clearing musicData[1] before getData sends the result down the first-load branch,
        // replacing the old operator's songs.
        if (selectItem == 1 && !textViews[1].getText().toString().equals(temp)) {
            noResourcesFounds.get(1).setVisibility(View.GONE);
            downViewParents.get(1).setVisibility(View.GONE);
            progressImgs.get(1).startAnimation(rotate);
            progressImgs.get(1).setVisibility(View.VISIBLE);
            progressTitles.get(1).setVisibility(View.VISIBLE);
            musicData.get(1).clear();
            getData(1);
        }
    }
    /**
     * selectItem is the visible tab index, 0-3.
     */
    public int getSelectItem() {
        return selectItem;
    }

    /**
     * Tab index of the list whose song is playing; -1 means none. MyHandler compares it with the
     * tab being reloaded.
     */
    public void setPlayingItem(int playingItem) {
        this.playingItem = playingItem;
    }

    public int getPlayingItem() {
        return playingItem;
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Returns the live array, so changes made by callers affect which tabs load on selection.
     */
    public boolean[] getDataLoaded() {
        return isDataLoaded;
    }

    /**
     * Forwards the result to the social SDK's SSO handler for this request code, so sign-in flows
     * started from this screen can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** SSO授权回调 */
        UMSsoHandler ssoHandler = UserConstants.mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * The receiver is unregistered before super.onDestroy, matching its registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
