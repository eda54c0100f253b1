/*
 * Shows the signed-in user's saved ringtones and saved playlists as two swipeable pages. Each page
 * has a pull-to-refresh list, a count line, a loading spinner, an empty view, a login prompt and a
 * batch-delete bar. Both pages are built once, in index order, so every per-page list (adapters,
 * spinners, buttons and so on) uses the same tab number as selectItem, page, isDataLoaded and the
 * handler's arg1. getData sends a count request and a paged list request for the selected tab, and
 * their callbacks report to MyHandler, which switches between spinner, list, empty view and login
 * prompt on the main thread. A broadcast receiver keeps the title-bar player and the playlist
 * counts in step with playback and detail screens, while deleteItems and deleteCheck count per-row
 * deletion results before refreshing.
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
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the pull-to-refresh listener for both pages and as the click listener for the two tab
 * labels; both paths act on whichever tab selectItem names at the moment they fire.
 */
public class CollectionManagerActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
    /**
     * Message codes handled by MyHandler. For CHECK_ANIMATION_FINISHED, both refresh-completed
     * codes and MUST_LOGIN, the message's arg1 carries the tab (0 ringtones, 1 playlists);
     * LOGIN_SUCCESS and ONE_KEY_LOGIN_FAILED act on selectItem instead.
     */
    private static final int CHECK_ANIMATION_FINISHED=100000,PULL_DOWN_REFRESH_COMPLETED=100001,PULL_UP_REFRESH_COMPLETED=100002,DELETEING=100010,
    LOGIN_SUCCESS=100020,MUST_LOGIN=100023,ONE_KEY_LOGIN_FAILED=100131;
    private TextView [] textViews=new TextView[2];//最上方tab中的一些控件
    /**
     * Set to 2 by a pull-down and to 1 by a pull-up, and 0 before either. The list callbacks read
     * it only when the list already holds data, to choose between replacing the rows and appending
     * to them.
     */
    private int [] downOrUpstate=new int[2];//下拉/上拉状态，按栏目分别记录
    /**
     * Next page number sent with the list request. It is reset to 0 by a pull-down and after every
     * row has been deleted, and it goes up by one after each response that parsed into a list,
     * even an empty one.
     */
    private int []page=new int [2];//页数限制粒度分别为栏目
    /**
     * Must be set before getData, the handler's login cases and the multi-choice methods run,
     * because they all index the per-tab lists with it.
     */
    private int selectItem=0;//tab的选择栏目内存状态
    private List<BaseAdapter> adapters;//ViewPager中要显示的适配器对象
    private List<TextView> loveCounts;//收藏数量显示
    private MyHandler handler;//handler引用
    private List<View>  views; //ViewPager中的各个界面view对象
    private BaseViewPagerAdapter pagerAdapter;//ViewPager的基本管理器
    private List<PullToRefreshListView> downViews;//ViewPager中要显示的ListView
    private ViewPager lovePager;//ViewPager对象
    private LayoutInflater inflater;//用来解析pager_view_collection_manager

    /**
     * Spinner image and caption per tab. They are shown while a request runs and hidden by
     * CHECK_ANIMATION_FINISHED or MUST_LOGIN.
     */
    private List<ImageView> progressImgs;
    private List<TextView> progressTitles;
    /**
     * Per-tab list container. It is shown in place of the matching noResourcesFounds entry when
     * that tab's data list is not empty, and hidden when it is.
     */
    private List<RelativeLayout> downViewParents;
    /**
     * Login prompt button and caption per tab, shown by MUST_LOGIN and hidden again by
     * LOGIN_SUCCESS.
     */
    private List<TextView> mustLoginBtns;
    private List<TextView> mustLoginTitles;
    private List<LinearLayout> noResourcesFounds;
    /**
     * Batch-management views per tab, all indexed by tab number: the entry button, the function
     * bar, the select-all toggle, the sliding menu and the delete control with its icon and label.
     */
    private List<TextView>batchManagements;
    private List<LinearLayout>batchManagementFuncs;
    private List<TextView>batchManagementSelectAlls;
    private List<RelativeLayout> batchManagementMenus;
    private List<LinearLayout>batchManagementDeletes;
    private List<ImageView>batchManagementIvDeletes;
    private List<TextView>batchManagementTvDeletes;
    /**
     * One rotation animation shared by the progress images of both tabs.
     */
    private Animation rotate;
    
    /**
     * Slide animations shared by both tabs. Their listeners are replaced on every mode switch, so
     * the listener attached at any moment is the one set by the latest call to
     * startMultiChoiceMode or exitMultiChoiceMode.
     */
    private Animation menuInHorizontal;
    private Animation menuOutHorizontal;
    private Animation menuInVertical;
    private Animation menuOutVertical;
    
    private DeleteDialog deleteDialog;
    private OneKeyLoginDialog oneKeyLoginDialog;
    private LoginDialog dialog;
    /**
     * Number of deletion results that deleteCheck waits for before it closes the progress dialog.
     */
    private int count;//要被删除的Item个数
    /**
     * Compared with count in deleteCheck. When they are equal, every row was deleted and the tab
     * is reloaded from page 0.
     */
    private int dataSize;//ListView被删除数据的原数据个数
    private int success;//删除成功的个数
    private int failure;//删除失败的个数
    
    private List<MusicInfo> musicData;//歌曲列表数据
    private List<Menu> menuData;//歌单列表数据
    /**
     * Indexed by tab, so each page keeps its own selection mode.
     */
    private boolean []isMultiChoice=new boolean[2];//多选模式状态标识
    
    private BroadcastReceiver receiver;//播放广播的接收器
    
    /**
     * Set by getData before it sends its requests, so onPageSelected fetches a tab only on the
     * first visit. LOGIN_SUCCESS clears it for any other tab that was showing the login prompt.
     */
    private boolean isDataLoaded[]=new boolean[2];//栏目数据是否已请求过
    
    private TextView titleText,titleAuthor;
	private PlayButton titleButtonPlay;
	private RelativeLayout titlePlayerParent;
	
    /**
     * Recomputed by the ringtone list's scroll listener. It is false when the list is empty or
     * when the playing row is scrolled out of view.
     */
    private boolean updateUI=true;//当前播放的item是否在当前显示的列表里面
    
    /**
     * Read by the playlist item click listener. A tap is ignored when the gesture before it moved
     * 150 px or more sideways.
     */
    private boolean userMoved=false;//用户是否在滑动屏幕
    /**
     * Marks that the current gesture crossed the swipe threshold. The touch listener consumes and
     * clears it on ACTION_UP.
     */
    private boolean isMoved=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the title bar first, then builds both pages and the dialogs, and only then calls
        // getData. getData and the handler index the per-tab lists that initPagerViews fills, so
        // this order must hold.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_collection_manager);
        super.initObj(this);
        MobclickAgent.onEvent(CollectionManagerActivity.this,"enter_collection_manager_activity");
        TalneVioStatistics.onEvent("\u7528\u6237", "\u6536\u85cf");
        titleText=(TextView)findViewById(R.id.titleText);
        titleText.setText("收藏");
        ((TextView)findViewById(R.id.titleText2)).setText("收藏");
        ((TextView)findViewById(R.id.tvBack)).setText("用户");
        // The back button removes this activity through ScreenManager.popActivity.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        ScreenManager.popActivity(CollectionManagerActivity.this);
		    }
		});
        
        //标题栏的当前播放显示
		titlePlayerParent=(RelativeLayout)findViewById(R.id.titlePlayerParent);
		titleButtonPlay=(PlayButton)findViewById(R.id.titleButtonPlay);
		titleName=(TextView)findViewById(R.id.titleName);
		titleAuthor=(TextView)findViewById(R.id.titleAuthor);
		// Stopping from the title bar broadcasts globalStopPlaying with the tag of the screen that
		// owns playback, and then tears down the player. This screen's receiver uses that tag to
		// reset its ringtone rows.
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CollectionManagerActivity.this,"use_global_playing_button");
                TalneVioStatistics.onEvent("\u6682\u505c");
                Intent intent=new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants.getPlayer(CollectionManagerActivity.this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(CollectionManagerActivity.this).destroyPlaying();
            }
        });
        // Shows the mini player only while playback is neither stopped nor in error. In any other
        // state it still shows the name and author, but the button is only reset.
        if(UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_STOPPED&&UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_ERROR){
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            String nameStr = UserConstants.getPlayer(this).getMusicName();
            // A null or empty name is replaced by fixed placeholder text, and the author line
            // below does the same.
            titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
            String authorStr = UserConstants.getPlayer(this).getAuthor();
            titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
            // The button is reset first. It then gets start() for buffering, or start() plus
            // prepared() for playing, the same calls the startBuffering and startPlaying
            // broadcasts make.
            titleButtonPlay.reset();
            switch(UserConstants.getPlayer(this).getPlayState()){
            case AudioTrackPlayer.PLAYSTATE_PLAYING:
                titleButtonPlay.start();
                titleButtonPlay.prepared();
                break;
            case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                titleButtonPlay.start();
                break;
            }
        }
        
        inflater=getLayoutInflater();
        // The handler is created here on the main thread, so every message it handles and every
        // runnable posted to it runs on that thread. It holds the activity only weakly.
        handler=new MyHandler(this);
        
        initPagerViews();
        deleteDialog=new DeleteDialog(this);
        // Both login dialogs receive the handler, so they share its message codes.
        oneKeyLoginDialog=new OneKeyLoginDialog(this,handler);
        dialog=new LoginDialog(this,handler);
        
        // The horizontal pair moves the batch button and the function bar; the vertical pair moves
        // the bottom menu.
        menuInHorizontal=AnimationUtils.loadAnimation(this, R.anim.menu_translate_in_1);
        menuOutHorizontal=AnimationUtils.loadAnimation(this, R.anim.menu_translate_out_1);
        menuInVertical=AnimationUtils.loadAnimation(this, R.anim.menu_translate_in_2);
        menuOutVertical=AnimationUtils.loadAnimation(this, R.anim.menu_translate_out_2);
        
        // Loads tab 0, because selectItem starts at 0.
        getData();
    }
    private void initPagerViews(){
    	// main_tab must be found before changeTab(0) runs, because changeTab colours its children.
    	main_tab=(LinearLayout)findViewById(R.id.main_tab);
    	textViews[0]=(TextView)findViewById(R.id.text1);
        textViews[1]=(TextView)findViewById(R.id.text2);
        changeTab(0);
        
        rotate= AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        adapters=new ArrayList<BaseAdapter>();
        noResourcesFounds=new ArrayList<LinearLayout>();
        progressImgs=new ArrayList<ImageView>();
        progressTitles=new ArrayList<TextView>();
        downViews=new ArrayList<PullToRefreshListView>();
        downViewParents=new ArrayList<RelativeLayout>();
        mustLoginBtns=new ArrayList<TextView>();
        mustLoginTitles=new ArrayList<TextView>();
        loveCounts=new ArrayList<TextView>();
        batchManagementFuncs=new ArrayList<LinearLayout>();
        batchManagements=new ArrayList<TextView>();
        batchManagementSelectAlls=new ArrayList<TextView>();
        batchManagementMenus=new ArrayList<RelativeLayout>();
        batchManagementDeletes=new ArrayList<LinearLayout>();
        batchManagementIvDeletes=new ArrayList<ImageView>();
        batchManagementTvDeletes=new ArrayList<TextView>();
        views=new ArrayList<View>();
        musicData=new ArrayList<MusicInfo>();
        menuData=new ArrayList<Menu>();
        
        // Pages are built in index order, so each per-tab list receives tab 0's entry first and
        // tab 1's second. Every later get(i) depends on that order.
        for(int i=0;i<textViews.length;i++){
        	textViews[i].setOnClickListener(this);
        	initPagerTabs(i);
        }
        
        lovePager=(ViewPager)findViewById(R.id.lovePager);
        lovePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int position) {}
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            
            // Tab taps and swipes both end here. The tab highlight follows the page, and the
            // page's data is requested only on its first visit.
            public void onPageSelected(int position) {
                selectItem=position;
                changeTab(selectItem);
                if(!isDataLoaded[position]){
                    getData();
                }
            }
        });
        lovePager.setCurrentItem(0);
        // Setting the offscreen limit to the number of tabs keeps both page views alive while the
        // user swipes.
        lovePager.setOffscreenPageLimit(textViews.length);
        pagerAdapter=new BaseViewPagerAdapter(views);
        lovePager.setAdapter(pagerAdapter);
        
        // Updates the title-bar player from playback broadcasts, and patches the matching menuData
        // entry when a playlist detail screen reports a changed count.
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.talnevio.startBuffering".equals(intent.getAction())){
                    titleText.setVisibility(View.GONE);
                    titlePlayerParent.setVisibility(View.VISIBLE);
                    String nameStr = intent.getStringExtra("titleName");
                    titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
                    String authorStr = intent.getStringExtra("titleAuthor");
                    titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
                    titleButtonPlay.reset();
                    titleButtonPlay.start();
                }else if("com.talnevio.startPlaying".equals(intent.getAction())){
                    titleButtonPlay.prepared();
                }else if("com.talnevio.updateProgress".equals(intent.getAction())){
                    // A missing extra reads as -1 and is ignored, and so is any value above 100.
                    int progress=intent.getIntExtra("progress", -1);
                    if(progress>=0&&progress<=100){//包含100
                        titleButtonPlay.cusview.setProgress(progress);
                    }
                }else if("com.talnevio.stopPlaying".equals(intent.getAction())){
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                }else if("com.talnevio.globalStopPlaying".equals(intent.getAction())){
                    // The ringtone adapter's playing row and opened-menu row are reset only when
                    // the stopped playback belonged to this screen.
                    if(CollectionManagerActivity.ACTIVITY_TAG==intent.getIntExtra("playingActivity", -1)){
                        ((MusicAdapter)adapters.get(0)).lastPlayingHolderReset();
                        ((MusicAdapter)adapters.get(0)).lastMenuOpenedHolderReset();
                    }
                }else if(intent.getIntExtra("broadcastType",0)==4){
                    int position=intent.getIntExtra("position", -1);
                    // Applied only while the playlist tab is selected; while tab 0 is selected the
                    // broadcast is dropped.
                    switch(selectItem){
                    case 1:
                        // The bounds check skips positions that fall outside the current list; for
                        // example, position 5 with only 3 entries does nothing.
                        if(position>=0&&position<=menuData.size()-1){
                        	Menu model=menuData.get(position);
                            if("com.talnevio.menuCollectionChanged".equals(intent.getAction())){
                                int num=intent.getIntExtra("num", -1);
                                // A num of -1 means the extra was absent, so the stored count is
                                // left as it is.
                                if(num!=-1){
                                	model.setLikecount(num);
                                }
                            }else if("com.talnevio.menuPraiseChanged".equals(intent.getAction())){
                                int num=intent.getIntExtra("num", -1);
                                if(num!=-1){
                                	model.setPraiseCount(num);
                                }
                            }
                            menuData.set(position, model);
                            adapters.get(1).notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        };
        // Every action handled above must be listed here. The receiver is unregistered in
        // onDestroy.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.talnevio.menuCollectionChanged");
        filter.addAction("com.talnevio.menuPraiseChanged");
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        filter.addAction("com.talnevio.globalStopPlaying");
        registerReceiver(receiver,filter);
    }
    /**
     * Title-bar song name. It is assigned in onCreate and updated by the receiver.
     */
    private TextView titleName;
    /**
     * Row of tab indicators whose children changeTab colours by index.
     */
    private LinearLayout main_tab;
    
    @SuppressWarnings("deprecation")
    private void initPagerTabs(int i){//初始化ViewPager中要显示的各个界面
        // Inflates one page for tab i, wires its batch, refresh, login and list controls, and then
        // appends each view to the per-tab lists so that index i refers to this page.
        View pager=inflater.inflate(R.layout.pager_view_collection_manager, lovePager);
        pager.findViewById(R.id.batchManagementCollection).setVisibility(View.GONE);
        TextView loveCount=(TextView)pager.findViewById(R.id.loveCount);
        TextView batchManagement=(TextView)pager.findViewById(R.id.batchManagement);
        LinearLayout batchManagementFunc=(LinearLayout)pager.findViewById(R.id.batchManagementFunc);
        final TextView batchManagementSelectAll=(TextView)pager.findViewById(R.id.batchManagementSelectAll);
        RelativeLayout batchManagementMenu=(RelativeLayout)pager.findViewById(R.id.batchManagementMenu);
        LinearLayout batchManagementDelete=(LinearLayout)pager.findViewById(R.id.batchManagementDelete);
        ImageView batchManagementIvDelete=(ImageView)pager.findViewById(R.id.batchManagementIvDelete);
        TextView batchManagementTvDelete=(TextView)pager.findViewById(R.id.batchManagementTvDelete);
        TextView exitBatchManagement=(TextView)pager.findViewById(R.id.exitBatchManagement);
        // Leaves multi-choice mode for whichever tab is selected at the moment of the press.
        exitBatchManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitMultiChoiceMode();
            }
        });
        // Entering batch mode needs at least one row; on an empty list the button only shows a
        // toast.
        switch(i){
        case 0:
            batchManagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(musicData.size()==0){
                		ToolsUtil.makeToast(CollectionManagerActivity.this, "列表为空，无法进入批量管理模式");
                	}else{
                		startMultiChoiceMode();
                	}
                }
            });
            break;
        case 1:
            batchManagement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(menuData.size()==0){
                		ToolsUtil.makeToast(CollectionManagerActivity.this, "列表为空，无法进入批量管理模式");
                	}else{
                		startMultiChoiceMode();
                	}
                }
            });
            break;
        }
        switch(i){
        case 0:
            // The button's own text decides what happens. While it shows the select-all label,
            // every flag is set and checkedNum becomes the array length; otherwise every flag is
            // cleared and checkedNum becomes 0. setSelectAllChecked then flips the text for the
            // next press.
            batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicAdapter adapter=(MusicAdapter)adapters.get(0);
                    if("全选".equals(batchManagementSelectAll.getText().toString())){
                        for(int j=0;j<adapter.getIsCheck().length;j++){
                            adapter.getIsCheck()[j]=true;
                        }
                        // For example, with 4 rows the count becomes 4 and selectNothing(false)
                        // enables the delete control.
                        adapter.setCheckedNum(adapter.getIsCheck().length);
                        adapter.disableHeadImgRefresh();
                        adapter.notifyDataSetChanged();
                        selectNothing(false);
                        setSelectAllChecked(true);
                    }else{
                        for(int j=0;j<adapter.getIsCheck().length;j++){
                            adapter.getIsCheck()[j]=false;
                        }
                        adapter.setCheckedNum(0);
                        adapter.disableHeadImgRefresh();
                        adapter.notifyDataSetChanged();
                        selectNothing(true);
                        setSelectAllChecked(false);
                    }
                }
            });
            // The confirmation text shows the current checked count. The dialog is given the
            // handler, and it is MyHandler's DELETEING case that runs deleteItems.
            batchManagementDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	MessageDialog dialog=new MessageDialog(CollectionManagerActivity.this, handler, null,0);
                    dialog.buildDialog("删除确认","确定删除这 "+((MusicAdapter)adapters.get(0)).getCheckedNum()+" 项吗？",0,null);
                }
            });
            break;
        case 1:
            // Same toggle as on tab 0, applied to the playlist adapter and without the head-image
            // call.
            batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuAdapter adapter=(MenuAdapter)adapters.get(1);
                    if("全选".equals(batchManagementSelectAll.getText().toString())){
                        for(int j=0;j<adapter.getIsCheck().length;j++){
                            adapter.getIsCheck()[j]=true;
                        }
                        adapter.setCheckedNum(adapter.getIsCheck().length);
                        adapter.notifyDataSetChanged();
                        selectNothing(false);
                        setSelectAllChecked(true);
                    }else{
                        for(int j=0;j<adapter.getIsCheck().length;j++){
                            adapter.getIsCheck()[j]=false;
                        }
                        adapter.setCheckedNum(0);
                        adapter.notifyDataSetChanged();
                        selectNothing(true);
                        setSelectAllChecked(false);
                    }
                }
            });
            batchManagementDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	MessageDialog dialog=new MessageDialog(CollectionManagerActivity.this, handler, null,0);
                	dialog.buildDialog("删除确认","确定删除这 "+((MenuAdapter)adapters.get(1)).getCheckedNum()+" 项吗？",0,null);
                }
            });
            break;
        }
        
        // Both pull directions report to this activity's onPullDownToRefresh2 and
        // onPullUpToRefresh2.
        PullToRefreshListView downView=(PullToRefreshListView)pager.findViewById(R.id.pull_down_view);
        downView.setOnRefreshListener2(this);
        final ListView listView=downView.getRefreshableView();
        final RelativeLayout downViewParent=(RelativeLayout)pager.findViewById(R.id.listViewParent);
        final LinearLayout noResourcesFound=(LinearLayout)pager.findViewById(R.id.noResourcesFound);
        final ImageView progressImg=(ImageView)pager.findViewById(R.id.progress_img);
        progressImg.startAnimation(rotate);
        final TextView progressTitle=(TextView)pager.findViewById(R.id.progress_title);
        progressImg.startAnimation(rotate);
        // Retrying from the empty view puts the count line back to its querying text, shows the
        // spinner and refetches the tab named by selectItem.
        pager.findViewById(R.id.nrf_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(selectItem){
                case 0:
                    loveCounts.get(0).setText("收藏铃声：查询中...");
                    break;
                case 1:
                    loveCounts.get(1).setText("收藏歌单：查询中...");
                    break;
                }
                noResourcesFound.setVisibility(View.GONE);
                downViewParent.setVisibility(View.GONE);
                progressImg.setVisibility(View.VISIBLE);
                progressImg.startAnimation(rotate);
                progressTitle.setVisibility(View.VISIBLE);
                getData();
            }
        });
        final TextView mustLoginBtn=(TextView)pager.findViewById(R.id.mustLogin_btn);
        TextView mustLoginTitle=(TextView)pager.findViewById(R.id.mustLogin_title);
        mustLoginBtn.setText("0000000009".equals("00000000100")?"一键登录":"立即登录");
        // The login dialogs were built with the handler, whose LOGIN_SUCCESS case reloads the data
        // after sign-in.
        mustLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	if("0000000009".equals("00000000100")){
            		mustLoginBtn.setText("正在登录...");
                    mustLoginBtn.setEnabled(false);
                    oneKeyLoginDialog.build(false);
            	}else{
            		dialog.buildDialog();
            	}
            }
        });
        
        // Tab 0 gets a MusicAdapter over musicData and tab 1 a MenuAdapter over menuData. The
        // handler and the batch code cast adapters.get(i) according to this mapping.
        BaseAdapter adapter = null;
        switch(i){
        case 0:
            adapter=new MusicAdapter(this,musicData,false);
            listView.setAdapter(adapter);
            break;
        case 1:
            adapter=new MenuAdapter(this,menuData);
            listView.setAdapter(adapter);
            break;
        }
        if(i==0){
            loveCount.setText("收藏铃声：查询中...");
            // A transparent selector removes the press highlight on ringtone rows.
            listView.setSelector(new ColorDrawable(0));
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Records whether the playing row is on screen. For example, with first and
                    // last visible positions 10 and 18, a playing position of 20 sets updateUI to
                    // false.
                    if(musicData.size()==0||((MusicAdapter)adapters.get(0)).getPlayingPosition()<listView.getFirstVisiblePosition()||((MusicAdapter)adapters.get(0)).getPlayingPosition()>listView.getLastVisiblePosition()){
                        updateUI=false;
                    }else{
                        updateUI=true;
                    }
                }
            });
        }else if(i==1){
            loveCount.setText("收藏歌单：查询中...");
            listView.setSelector(R.drawable.list_item_press_1);
            listView.setDrawSelectorOnTop(true);
            // Tracks horizontal movement for each gesture. Returning false leaves scrolling and
            // item clicks to the ListView.
            listView.setOnTouchListener(new View.OnTouchListener() {
                int startX=0;
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startX=(int) event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        if(!isMoved){//最安静的时候-有效点击
                            userMoved=false;
                        }else{
                            // This gesture was a swipe. The per-gesture flag is cleared, but
                            // userMoved stays set so the item click that follows is ignored.
                            isMoved=false;
                            userMoved=true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(Math.abs(event.getX()-startX)>=150.0F){//判断如果触发滑动的话所经过的水平长度
                            isMoved=true;
                            userMoved=true;
                        }
                        break;
                    }
                    return false;
                }
            });
            // Outside multi-choice mode, a tap opens the playlist detail unless the gesture was a
            // swipe. Inside it, a tap toggles that row's check.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> viewGroup, View view, int position, long id) {
                    if(!isMultiChoice[selectItem]){
                        if(!userMoved){
                            Intent intent=new Intent(CollectionManagerActivity.this, MenuDetailActivity.class);
                            // Here the list position is one ahead of the data index, so position 1
                            // maps to menuData entry 0.
                            intent.putExtra("data", (Serializable)menuData.get(position-1));
                            intent.putExtra("position", position-1);
                            intent.putExtra("broadcastType",4);
                            // broadcastType 4 and position are the values the receiver checks when
                            // it patches menuData.
                            intent.putExtra("hideCollectionIcon",true);
                            startActivity(intent);
                        }
                    }else{
                        // Changes the checkbox image directly on the tapped row rather than
                        // rebuilding the list. It then keeps checkedNum, the select-all text and
                        // the delete control consistent with each other.
                        ImageView checkBox=(ImageView)view.findViewById(R.id.multiChoiceCheckBox);
                        if(((MenuAdapter)adapters.get(selectItem)).getIsCheck()[position-1]){
                            checkBox.setImageResource(R.drawable.select_false_1);
                            ((MenuAdapter)adapters.get(selectItem)).getIsCheck()[position-1]=false;
                            ((MenuAdapter)adapters.get(selectItem)).setCheckedNum(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()-1);
                            // After an uncheck the count is below the total, so the select-all
                            // text reverts; reaching 0 also disables delete.
                            if(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()!=((MenuAdapter)adapters.get(selectItem)).getIsCheck().length){//全选状态取消
                                setSelectAllChecked(false);
                                if(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()==0){//没有选中任何项
                                    selectNothing(true);
                                }
                            }
                        }else{
                            checkBox.setImageResource(R.drawable.select_true_1);
                            ((MenuAdapter)adapters.get(selectItem)).getIsCheck()[position-1]=true;
                            ((MenuAdapter)adapters.get(selectItem)).setCheckedNum(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()+1);
                            // After a check, delete is enabled. For example, with 3 rows and 2
                            // already checked, this tap brings the count to 3 and the select-all
                            // text flips.
                            if(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()>0){//有选中的项目
                                selectNothing(false);
                                if(((MenuAdapter)adapters.get(selectItem)).getCheckedNum()==((MenuAdapter)adapters.get(selectItem)).getIsCheck().length){//全选
                                    setSelectAllChecked(true);
                                }
                            }
                        }
                    }
                }
            });
        }
        
        // These lists are appended in the same order for every tab, which keeps them aligned by
        // index.
        downViewParents.add(downViewParent);
        noResourcesFounds.add(noResourcesFound);
        progressImgs.add(progressImg);
        progressTitles.add(progressTitle);
        mustLoginBtns.add(mustLoginBtn);
        mustLoginTitles.add(mustLoginTitle);
        loveCounts.add(loveCount);
        batchManagements.add(batchManagement);
        batchManagementFuncs.add(batchManagementFunc);
        batchManagementMenus.add(batchManagementMenu);
        batchManagementSelectAlls.add(batchManagementSelectAll);
        batchManagementDeletes.add(batchManagementDelete);
        batchManagementIvDeletes.add(batchManagementIvDelete);
        batchManagementTvDeletes.add(batchManagementTvDelete);
        adapters.add(adapter);
        downViews.add(downView);
        views.add(pager);
    }
    
    /**
     * Colours the chosen tab's label and its main_tab child with the accent colour. The other
     * labels turn grey and their children transparent; main_tab's children line up with textViews
     * by index.
     */
    private void changeTab(int which){
        for(int i=0;i<textViews.length;i++){
            if(i==which){
                textViews[i].setTextColor(Color.parseColor("#FF4742"));
                main_tab.getChildAt(i).setBackgroundColor(Color.parseColor("#FF4742"));
            }else{
                textViews[i].setTextColor(Color.parseColor("#666666"));
                main_tab.getChildAt(i).setBackgroundColor(Color.parseColor("#00000000"));
            }
        }
    }

    private void getData(){
        // Requests the count and the current page for the tab named by selectItem, so callers must
        // change selectItem first. The loaded flag is set before the requests so onPageSelected
        // does not send a second request while one is in flight.
        isDataLoaded[selectItem]=true;
        switch(selectItem){
        case 0:
            getMyLoveMusicCount();
            getMyLoveMusicData();
            break;
        case 1:
            getMyLoveMenuCount();
            getMyLoveMenuData();
            break;
        }
    }
    private void getMyLoveMusicCount(){
        // Posts the user's token in a header to the ringtone count endpoint and writes the result
        // into tab 0's count line. Without a signed-in user it sends MUST_LOGIN for tab 0 instead.
        if(UserConstants.getUserInfo()==null){
            Message msg=new Message();
            msg.what=MUST_LOGIN;
            msg.arg1=0;
            handler.sendMessage(msg);
        }else{
            List<Header> listHeader=new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header headers[]=new Header[listHeader.size()];
            listHeader.toArray(headers);
            finalHttp.post("https://api.ringtone.example/iface/token/mylikeCount", headers, new AjaxParams(), null, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    LogUtil.error("getMyLoveMusicCount onSuccess="+t);
                    String code,message;
                    // A body that lacks the code or message string is treated as a failed query.
                    try {
                        JSONObject jsonObject=new JSONObject(t);
                        code=jsonObject.getString("code");
                        message=jsonObject.getString("message");
                    } catch (JSONException e) {
                        // Callback results reach the views through handler.post, so every text
                        // change runs on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(0).setText("收藏铃声：查询失败");
                            }
                        });
                        return;
                    }
                    // On SUCCESS, message holds the number as text. A message of "12" renders as
                    // the count line with 12 followed by the unit, which is the format deleteItem
                    // later parses.
                    if("SUCCESS".equals(code)){
                        final String msg=message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(0).setText("收藏铃声："+Integer.parseInt(msg)+" 首");
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(0).setText("收藏铃声：查询失败");
                            }
                        });
                    }
                }
                @Override
                public void onFailure(String s, int errorNo, String strMsg) {
                    LogUtil.error("getMyLoveMusicCount onFailure="+strMsg+" ("+errorNo+")");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loveCounts.get(0).setText("收藏铃声：查询失败");
                        }
                    });
                }
            });
        }
    }
    private void getMyLoveMusicData(){
        // Fetches page[selectItem] of saved ringtones, merges it into musicData, and then tells
        // the handler which completion path to run.
        if(UserConstants.getUserInfo()==null){
            Message msg=new Message();
            msg.what=MUST_LOGIN;
            msg.arg1=0;
            handler.sendMessage(msg);
        }else{
            AjaxParams ajaxParams=new AjaxParams();
            ajaxParams.put("page",String.valueOf(page[selectItem]));
            List<Header> listHeader=new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header headers[]=new Header[listHeader.size()];
            listHeader.toArray(headers);
            LogUtil.error(ajaxParams.toString());
            finalHttp.post("https://api.ringtone.example/iface/token/mylike", headers, ajaxParams, null, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(final String t) {
                    LogUtil.error("getMyLoveMusicData onSuccess="+t);
                    String code,message;
                    try {
                        JSONObject jsonObject=new JSONObject(t);
                        code=jsonObject.getString("code");
                        message=jsonObject.getString("message");
                    } catch (JSONException e) {
                        Message msg=new Message();
                        msg.what=CHECK_ANIMATION_FINISHED;
                        msg.arg1=0;
                        handler.sendMessage(msg);
                        return;
                    }
                    if("SUCCESS".equals(code)){
                        List<MusicInfo> list=null;
                        try{
                            // message is itself a JSON array. A syntax error leaves list null, so
                            // nothing is added and page stays the same, but completion is still
                            // signalled.
                            list=gson.fromJson(message, new TypeToken<List<MusicInfo>>(){}.getType());
                        }catch(JsonSyntaxException ex){
                        }
                        // An empty musicData is treated as a first load whatever downOrUpstate
                        // says, and goes straight to CHECK_ANIMATION_FINISHED.
                        if(musicData.size()==0){
                            if(list!=null){
                                musicData.addAll(list);
                                page[0]++;
                            }
                            Message msg=new Message();
                            msg.what=CHECK_ANIMATION_FINISHED;
                            msg.arg1=0;
                            handler.sendMessage(msg);
                        }else{
                            Message msg=new Message();
                            // A pull-down replaces the data. onPullDownToRefresh2 reset the page
                            // to 0, so the old rows are cleared here before the new first page is
                            // added; for example, 20 rows shown and a response of 15 leaves 15
                            // rows and page 1.
                            if(downOrUpstate[0]==2){//下拉刷新
                                musicData.clear();
                                msg.what=PULL_DOWN_REFRESH_COMPLETED;
                            }else{//上拉加载更多
                                msg.what=PULL_UP_REFRESH_COMPLETED;
                                // An empty page on a pull-up means there is nothing more to load.
                                // The page number still advances, because the list is not null.
                                if(list!=null&&list.size()==0){
                                    ToolsUtil.makeToast(CollectionManagerActivity.this,"下面没有了");
                                }
                            }
                            msg.arg1=0;
                            if(list!=null){
                                musicData.addAll(list);
                                page[0]++;
                            }
                            handler.sendMessage(msg);
                        }
                    }else{
                        Message msg=new Message();
                        msg.what=CHECK_ANIMATION_FINISHED;
                        msg.arg1=0;
                        handler.sendMessage(msg);
                    }
                }
                @Override
                public void onFailure(String s, int errorNo, String strMsg) {
                    LogUtil.error("getMyLoveMusicData onFailure="+strMsg+" ("+errorNo+")");
                    // Only errorNo 0 shows the network toast. Every failure still hides the
                    // spinner through CHECK_ANIMATION_FINISHED.
                    if(errorNo==0){
                        ToolsUtil.makeToast(CollectionManagerActivity.this, "网络好像不太给力哦");
                    }
                    Message msg=new Message();
                    msg.what=CHECK_ANIMATION_FINISHED;
                    msg.arg1=0;
                    handler.sendMessage(msg);
                }
            });
        }
    }
    private void getMyLoveMenuCount(){
        // Same flow as getMyLoveMusicCount, but for saved playlists; it writes tab 1's count line
        // and uses arg1 1 for MUST_LOGIN.
        if(UserConstants.getUserInfo()==null){
            Message msg=new Message();
            msg.what=MUST_LOGIN;
            msg.arg1=1;
            handler.sendMessage(msg);
        }else{
            List<Header> listHeader=new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header headers[]=new Header[listHeader.size()];
            listHeader.toArray(headers);
            finalHttp.post("https://api.ringtone.example/iface/token/mycollectionsCount", headers, new AjaxParams(), null, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    LogUtil.error("getMyLoveMenuCount onSuccess="+t);
                    String code,message;
                    try {
                        JSONObject jsonObject=new JSONObject(t);
                        code=jsonObject.getString("code");
                        message=jsonObject.getString("message");
                    } catch (JSONException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(1).setText("收藏歌单：查询失败");
                            }
                        });
                        return;
                    }
                    if("SUCCESS".equals(code)){
                        final String msg=message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(1).setText("收藏歌单："+Integer.parseInt(msg)+" 篇");
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loveCounts.get(1).setText("收藏歌单：查询失败");
                            }
                        });
                    }
                }
                @Override
                public void onFailure(String s, int errorNo, String strMsg) {
                    LogUtil.error("getMyLoveMenuCount onFailure="+strMsg+" ("+errorNo+")");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loveCounts.get(1).setText("收藏歌单：查询失败");
                        }
                    });
                }
            });
        }
    }
    private void getMyLoveMenuData(){
        // Same paging and merge rules as getMyLoveMusicData, applied to menuData, page[1] and
        // downOrUpstate[1], with arg1 set to 1 on every message.
        if(UserConstants.getUserInfo()==null){
            Message msg=new Message();
            msg.what=MUST_LOGIN;
            msg.arg1=1;
            handler.sendMessage(msg);
        }else{
            AjaxParams ajaxParams=new AjaxParams();
            LogUtil.info("getMyLoveMusicMenuData() page="+page[selectItem]);
            ajaxParams.put("page",String.valueOf(page[selectItem]));
            List<Header> listHeader=new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header headers[]=new Header[listHeader.size()];
            listHeader.toArray(headers);
            finalHttp.post("https://api.ringtone.example/iface/token/mycollections",headers,ajaxParams,null,new AjaxCallBack<String>(){
                @Override
                public void onSuccess(String t) {
                    LogUtil.error("getMyLoveMenuData onSuccess="+t);
                    String code,message;
                    try {
                        JSONObject jsonObject=new JSONObject(t);
                        code=jsonObject.getString("code");
                        message=jsonObject.getString("message");
                    } catch (JSONException e) {
                        Message msg=new Message();
                        msg.what=CHECK_ANIMATION_FINISHED;
                        msg.arg1=1;
                        handler.sendMessage(msg);
                        return;
                    }
                    if("SUCCESS".equals(code)){
                    	List<Menu> list=null;
                        try{
                            list=gson.fromJson(message, new TypeToken<List<Menu>>(){}.getType());
                        }catch(JsonSyntaxException ex){
                        }
                        if(menuData.size()==0){
                            if(list!=null){
                                menuData.addAll(list);
                                page[1]++;
                            }
                            Message msg=new Message();
                            msg.what=CHECK_ANIMATION_FINISHED;
                            msg.arg1=1;
                            handler.sendMessage(msg);
                        }else{
                            Message msg=new Message();
                            if(downOrUpstate[1]==2){
                                menuData.clear();
                                msg.what=PULL_DOWN_REFRESH_COMPLETED;
                            }else{
                                msg.what=PULL_UP_REFRESH_COMPLETED;
                                if(list!=null&&list.size()==0){
                                    ToolsUtil.makeToast(CollectionManagerActivity.this, "下面没有了");
                                }
                            }
                            msg.arg1=1;
                            if(list!=null){
                                menuData.addAll(list);
                                page[1]++;
                            }
                            handler.sendMessage(msg);
                        }
                    }else{
                        Message msg=new Message();
                        msg.what=CHECK_ANIMATION_FINISHED;
                        msg.arg1=1;
                        handler.sendMessage(msg);
                    }
                }
                @Override
                public void onFailure(String s, int errorNo, String strMsg) {
                    LogUtil.error("getMyLoveMenuData onFailure="+strMsg+" ("+errorNo+")");
                    if(errorNo==0){
                        ToolsUtil.makeToast(CollectionManagerActivity.this, "网络好像不太给力哦");
                    }
                    Message msg=new Message();
                    msg.what=CHECK_ANIMATION_FINISHED;
                    msg.arg1=1;
                    handler.sendMessage(msg);
                }
            });
        }
    }
    
    @Override
    public void onClick(View v) {
        v.getId();
        // Maps the tapped label to its tab index and moves the pager. The page listener then
        // highlights the tab and loads it if needed.
        for(int i=0;i<textViews.length;i++){
            if(v.getId()==textViews[i].getId()){
                selectItem=i;
            }
        }
        lovePager.setCurrentItem(selectItem);
    }
    
    @Override
    public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
        // Restarts the selected tab from page 0. The old rows are cleared only when the response
        // arrives, so the list stays visible until then.
        downOrUpstate[selectItem]=2;
        page[selectItem]=0;
        getData();
    }

    @Override
    public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
        // Requests page[selectItem], which already points past the last page loaded.
        downOrUpstate[selectItem]=1;
        getData();
    }

    /**
     * Runs all UI reactions to network, login and delete events on the main thread. It reaches the
     * activity through a WeakReference, and any message that arrives after the activity is gone is
     * dropped.
     */
    static class MyHandler extends Handler{
        private WeakReference<CollectionManagerActivity> reference;
        public MyHandler(CollectionManagerActivity actv){
            reference=new WeakReference<CollectionManagerActivity>(actv);
        }
        @Override
        public void handleMessage(Message msg) {
            CollectionManagerActivity activity=reference.get();
            if(activity==null){
                return;
            }
            switch(msg.what){
            // Common end of every list load for tab arg1: hide the spinner, refresh the adapter,
            // stop the pull indicator, and show either the list or the empty view.
            case CHECK_ANIMATION_FINISHED:
                activity.progressImgs.get(msg.arg1).setVisibility(View.GONE);
                activity.progressImgs.get(msg.arg1).clearAnimation();
                activity.progressTitles.get(msg.arg1).setVisibility(View.GONE);
                switch(msg.arg1){
                case 0:
                    ((MusicAdapter)activity.adapters.get(msg.arg1)).setCreateIsCheck(true);
                    break;
                case 1:
                    ((MenuAdapter)activity.adapters.get(msg.arg1)).setCreateIsCheck(true);
                    break;
                }
                activity.adapters.get(msg.arg1).notifyDataSetChanged();//该通知后会get当前可见的ListView中的ViewHolder内的View
                activity.downViews.get(msg.arg1).onRefreshComplete();
                switch(msg.arg1){
                case 0:
                    if(activity.musicData.size()==0){
                        activity.downViewParents.get(msg.arg1).setVisibility(View.GONE);
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.VISIBLE);
                    }else{
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.GONE);
                        activity.downViewParents.get(msg.arg1).setVisibility(View.VISIBLE);
                        // Finds the row whose uuid equals the player's current music id, so the
                        // playing indicator survives a reload. If playback belongs to this screen
                        // and the row exists, its state is passed on as 2 for playing, 1 for
                        // buffering and 0 otherwise.
                        int position=-1;
                        for(int i=0;i<activity.musicData.size();i++){
                            if(activity.musicData.get(i).getUuid().equals(UserConstants.getPlayer(activity).getMusicId())){
                                position=i;
                                break;
                            }
                        }
                        if(CollectionManagerActivity.ACTIVITY_TAG==UserConstants.getPlayer(activity).getPlayingActivity()&&position!=-1){
                            int bufferingState=0;
                            switch(UserConstants.getPlayer(activity).getPlayState()){
                            case AudioTrackPlayer.PLAYSTATE_PLAYING:
                                bufferingState=2;
                                break;
                            case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                                bufferingState=1;
                                break;
                            }
                            ((MusicAdapter)activity.adapters.get(0)).setPlayingPosition(position,bufferingState);
                        }
                    }
                    break;
                case 1:
                    if(activity.menuData.size()==0){
                        activity.downViewParents.get(msg.arg1).setVisibility(View.GONE);
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.VISIBLE);
                    }else{
                        activity.noResourcesFounds.get(msg.arg1).setVisibility(View.GONE);
                        activity.downViewParents.get(msg.arg1).setVisibility(View.VISIBLE);
                    }
                    break;
                }
                break;
            case PULL_DOWN_REFRESH_COMPLETED:
                // After a pull-down on tab 0 the rows were rebuilt. Playback owned by this screen
                // is therefore stopped and the adapter's playing and opened rows are reset, and
                // the normal completion is queued as a separate CHECK_ANIMATION_FINISHED message.
                if(msg.arg1==0&&CollectionManagerActivity.ACTIVITY_TAG==UserConstants.getPlayer(activity).getPlayingActivity()&&UserConstants.getPlayer(activity).getPlayState()==AudioTrackPlayer.PLAYSTATE_PLAYING){
                    Intent intent=new Intent("com.talnevio.globalStopPlaying");
                    intent.putExtra("playingActivity", UserConstants.getPlayer(activity).getPlayingActivity());
                    activity.sendBroadcast(intent);
                    UserConstants.getPlayer(activity).destroyPlaying();
                    ((MusicAdapter)activity.adapters.get(msg.arg1)).lastPlayingHolderReset();
                    ((MusicAdapter)activity.adapters.get(msg.arg1)).lastMenuOpenedHolderReset();
                }
                Message message=new Message();
                message.what=CHECK_ANIMATION_FINISHED;
                message.arg1=msg.arg1;
                sendMessage(message);
                break;
            case PULL_UP_REFRESH_COMPLETED:
                // Appending leaves the list and the empty view as they are; only the adapter and
                // the pull indicator are refreshed.
                switch(msg.arg1){
                case 0:
                    ((MusicAdapter)activity.adapters.get(msg.arg1)).setCreateIsCheck(true);
                    break;
                case 1:
                    ((MenuAdapter)activity.adapters.get(msg.arg1)).setCreateIsCheck(true);
                    break;
                }
                activity.adapters.get(msg.arg1).notifyDataSetChanged();//该通知后会get当前可见的ListView中的ViewHolder内的View
                activity.downViews.get(msg.arg1).onRefreshComplete();
                break;
            case DELETEING:
                activity.deleteItems();
                break;
            case LOGIN_SUCCESS:
                // After sign-in, the current tab swaps its login prompt for the spinner and
                // reloads. Any other tab still showing the prompt also gets the spinner and is
                // marked unloaded, so it fetches when it is next selected.
                activity.mustLoginBtns.get(activity.selectItem).setVisibility(View.GONE);
                activity.mustLoginTitles.get(activity.selectItem).setVisibility(View.GONE);
                if("0000000009".equals("00000000100")){
                    activity.mustLoginBtns.get(activity.selectItem).setText("一键登录");
            		activity.mustLoginBtns.get(activity.selectItem).setEnabled(true);
            	}else{
                    activity.mustLoginBtns.get(activity.selectItem).setText("点击登录");
                }
                switch(activity.selectItem){
                case 0:
                    activity.loveCounts.get(0).setText("收藏铃声：查询中...");
                    break;
                case 1:
                    activity.loveCounts.get(1).setText("收藏歌单：查询中...");
                    break;
                }
                activity.downViewParents.get(activity.selectItem).setVisibility(View.GONE);
                activity.progressImgs.get(activity.selectItem).setVisibility(View.VISIBLE);
                activity.progressImgs.get(activity.selectItem).startAnimation(activity.rotate);
                activity.progressTitles.get(activity.selectItem).setVisibility(View.VISIBLE);
                for(int i=0;i<activity.isDataLoaded.length;i++){
                    if(i!=activity.selectItem&&activity.mustLoginBtns.get(i).getVisibility()==View.VISIBLE){
                        activity.mustLoginBtns.get(i).setVisibility(View.GONE);
                        activity.mustLoginTitles.get(i).setVisibility(View.GONE);
                        activity.progressImgs.get(i).setVisibility(View.VISIBLE);
                        activity.progressImgs.get(i).startAnimation(activity.rotate);
                        activity.progressTitles.get(i).setVisibility(View.VISIBLE);
                        activity.isDataLoaded[i]=false;
                    }
                }
                activity.getData();
                break;
            case ONE_KEY_LOGIN_FAILED:
            	// Restores the one-tap button and falls back to the regular login dialog.
            	activity.mustLoginBtns.get(activity.selectItem).setText("一键登录");
            	activity.mustLoginBtns.get(activity.selectItem).setEnabled(true);
            	LoginDialog dialog=new LoginDialog(activity,this);
        		dialog.buildDialog();
                break;
            case MUST_LOGIN:
                // arg1 chooses which count line reports the failed query, while the panels
                // switched to the login prompt are those of selectItem.
                switch(msg.arg1){
                case 0:
                    activity.loveCounts.get(0).setText("收藏铃声：查询失败");
                    break;
                case 1:
                    activity.loveCounts.get(1).setText("收藏歌单：查询失败");
                    break;
                }
                activity.progressImgs.get(activity.selectItem).setVisibility(View.GONE);
                activity.progressImgs.get(activity.selectItem).clearAnimation();
                activity.progressTitles.get(activity.selectItem).setVisibility(View.GONE);
                activity.downViewParents.get(activity.selectItem).setVisibility(View.GONE);
                activity.noResourcesFounds.get(activity.selectItem).setVisibility(View.GONE);
                activity.mustLoginBtns.get(activity.selectItem).setVisibility(View.VISIBLE);
                activity.mustLoginTitles.get(activity.selectItem).setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the receiver that initPagerViews registered, so it does not outlive the
        // activity.
        unregisterReceiver(receiver);
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }
    
    public void selectNothing(boolean nothing) {
        // true disables the selected tab's delete control and greys its icon and text; false
        // enables it with the accent colour.
        if(nothing){
            batchManagementDeletes.get(selectItem).setEnabled(false);
            batchManagementIvDeletes.get(selectItem).setImageResource(R.drawable.item_music_delete_disabled);
            batchManagementTvDeletes.get(selectItem).setTextColor(Color.parseColor("#AAAAAA"));
        }else{
            batchManagementDeletes.get(selectItem).setEnabled(true);
            batchManagementIvDeletes.get(selectItem).setImageResource(R.drawable.item_music_delete_press);
            batchManagementTvDeletes.get(selectItem).setTextColor(Color.parseColor("#FF4742"));
        }
    }
    /**
     * Answers for the selected tab only.
     */
    public boolean isMultiChoice(){
        return this.isMultiChoice[selectItem];
    }
    public void startMultiChoiceMode(){
        // Enters batch mode for the selected tab. It stops playback owned by this screen, slides
        // the batch button out and the function bar and menu in, switches the adapter to its
        // selection display, and disables pull-to-refresh while rows can be checked.
        isMultiChoice[selectItem]=true;
        // performClick goes through the title button's listener, which broadcasts
        // globalStopPlaying so the ringtone rows reset.
        if(CollectionManagerActivity.ACTIVITY_TAG==UserConstants.getPlayer(this).getPlayingActivity()&&UserConstants.getPlayer(this).getPlayState()==AudioTrackPlayer.PLAYSTATE_PLAYING){
            UserConstants.getPlayer(this).destroyPlaying();
            titleButtonPlay.performClick();
        }
        // Chains the animations. The function bar appears only after the batch button finishes
        // sliding out, and the menu becomes visible when its slide-in ends.
        menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                batchManagementFuncs.get(selectItem).setVisibility(View.VISIBLE);
                batchManagementFuncs.get(selectItem).startAnimation(menuInHorizontal);
            }
        });
        menuInVertical.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                batchManagementMenus.get(selectItem).setVisibility(View.VISIBLE);
            }
        });
        batchManagements.get(selectItem).setVisibility(View.GONE);
        batchManagements.get(selectItem).startAnimation(menuOutHorizontal);
        batchManagementMenus.get(selectItem).startAnimation(menuInVertical);
        if(selectItem==0){
            ((MusicAdapter)adapters.get(0)).lastMenuOpenedHolderReset();
            ((MusicAdapter)adapters.get(0)).setExitMode(false);
            ((MusicAdapter)adapters.get(0)).setAnimationLoadCompletedFalse();
            ((MusicAdapter)adapters.get(0)).setCreateIsCheck(true);
            ((MusicAdapter)adapters.get(0)).disableHeadImgRefresh();
            adapters.get(0).notifyDataSetChanged();
        }else if(selectItem==1){
            ((MenuAdapter)adapters.get(1)).setExitMode(false);
            ((MenuAdapter)adapters.get(1)).setAnimationLoadCompletedFalse();
            ((MenuAdapter)adapters.get(1)).setCreateIsCheck(true);
            adapters.get(1).notifyDataSetChanged();
        }
        downViews.get(selectItem).setMode(PullToRefreshBase.Mode.DISABLED);
    }
    private void exitMultiChoiceMode(){
        // Reverse of startMultiChoiceMode. It hides the function bar and menu with their out
        // animations, brings the batch button back once the bar has gone, restores normal rows,
        // and re-enables pulling in both directions.
        isMultiChoice[selectItem]=false;
        menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                batchManagements.get(selectItem).setVisibility(View.VISIBLE);
                batchManagements.get(selectItem).startAnimation(menuInHorizontal);
            }
        });
        batchManagementFuncs.get(selectItem).setVisibility(View.GONE);
        batchManagementFuncs.get(selectItem).startAnimation(menuOutHorizontal);
        batchManagementMenus.get(selectItem).setVisibility(View.GONE);
        batchManagementMenus.get(selectItem).startAnimation(menuOutVertical);
        if(selectItem==0){
            ((MusicAdapter)adapters.get(0)).setExitMode(true);
            ((MusicAdapter)adapters.get(0)).setAnimationLoadCompletedFalse();
            ((MusicAdapter)adapters.get(0)).setCreateIsCheck(true);
            ((MusicAdapter)adapters.get(0)).disableHeadImgRefresh();
            adapters.get(0).notifyDataSetChanged();
        }else if(selectItem==1){
            ((MenuAdapter)adapters.get(1)).setExitMode(true);
            ((MenuAdapter)adapters.get(1)).setAnimationLoadCompletedFalse();
            ((MenuAdapter)adapters.get(1)).setCreateIsCheck(true);
            adapters.get(1).notifyDataSetChanged();
        }
        downViews.get(selectItem).setMode(PullToRefreshBase.Mode.BOTH);
    }
    public void setSelectAllChecked(boolean setTrueOrFalse) {
        // The text also serves as state: the select-all handlers read it to decide whether the
        // next press selects all rows or clears them.
        if(setTrueOrFalse){
            batchManagementSelectAlls.get(selectItem).setText("全不选");
        }else{
            batchManagementSelectAlls.get(selectItem).setText("全选");
        }
    }
    private void deleteItems() {
        // Starts one deletion request per checked row and shows the progress dialog. deleteSuccess
        // and deleteFail then count results against count until deleteCheck has them all; the
        // tallies are zeroed first so a previous run cannot carry into this one.
        success=0;
        failure=0;
        deleteDialog.buildDialog(null);
        if(selectItem==0){
            // On the ringtone tab, playback owned by this screen is stopped before any rows are
            // deleted.
            if(ACTIVITY_TAG==UserConstants.getPlayer(this).getPlayingActivity()&&UserConstants.getPlayer(this).getPlayState()==AudioTrackPlayer.PLAYSTATE_PLAYING){
                Intent intent=new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants.getPlayer(this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(this).destroyPlaying();
            }
            count=((MusicAdapter)adapters.get(0)).getCheckedNum();
            dataSize=musicData.size();
            for(int i=((MusicAdapter)adapters.get(0)).getIsCheck().length-1;i>=0;i--){//从后向前不影响顺序
                if(((MusicAdapter)adapters.get(0)).getIsCheck()[i]){
                    ((MusicAdapter)adapters.get(0)).deleteCollection(musicData.get(i),null,false);
                }
            }
        }else if(selectItem==1){
            count=((MenuAdapter)adapters.get(1)).getCheckedNum();
            dataSize=menuData.size();
            for(int i=((MenuAdapter)adapters.get(1)).getIsCheck().length-1;i>=0;i--){//从后向前不影响顺序
                if(((MenuAdapter)adapters.get(1)).getIsCheck()[i]){
                    ((MenuAdapter)adapters.get(1)).deleteCollection(menuData.get(i),false);
                }
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In batch mode, Back leaves that mode without calling the superclass, so the activity
        // stays open. Otherwise the default handling applies.
        if(keyCode==KeyEvent.KEYCODE_BACK&&isMultiChoice[selectItem]){
            exitMultiChoiceMode();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
    /**
     * Exposes the scroll listener's flag for whether the playing row is on screen.
     */
    public boolean getUpdateUI() {
        return updateUI;
    }
    public void setUpdateUI(boolean updateUI) {
        this.updateUI=updateUI;
    }
    /**所有删除请求都返回后，更新界面*/
    private void deleteCheck(){
        // Acts only once success plus failure equals count. For example, 3 requested, 2 succeeded
        // and 1 failed gives 3, and the toast reports one failure.
        if(success+failure==count){
            deleteDialog.dismissDialog();
            // When more than one result was expected, the checks are reset; if count equals
            // dataSize every row went, so the tab leaves batch mode and reloads from page 0, and
            // otherwise the list is redrawn.
            if(count!=1){
                ToolsUtil.makeToast(this,(failure==0?"已成功删除 "+count+" 项":"删除完成，其中 "+failure+" 项删除失败"));
                selectNothing(true);
                setSelectAllChecked(false);
                switch(selectItem){
                case 0:
                    ((MusicAdapter)adapters.get(selectItem)).setCheckedNum(0);
                    ((MusicAdapter)adapters.get(selectItem)).setCreateIsCheck(true);
                    break;
                case 1:
                    ((MenuAdapter)adapters.get(selectItem)).setCheckedNum(0);
                    ((MenuAdapter)adapters.get(selectItem)).setCreateIsCheck(true);
                    break;
                }
                if(count==dataSize){
                    exitMultiChoiceMode();
                    page[selectItem]=0;
                    getData();
                }else{
                    adapters.get(selectItem).notifyDataSetChanged();
                }
            }else{
                // With a single expected result the checks are cleared. If that emptied the list,
                // the empty view is shown; tab 0 leaves batch mode only if it was active, while
                // tab 1 always calls exitMultiChoiceMode.
                switch(selectItem){
                case 0:
                    ((MusicAdapter)adapters.get(0)).setCheckedNum(0);
                    ((MusicAdapter)adapters.get(0)).setCreateIsCheck(true);
                    if(musicData.size()==0){
                        if(isMultiChoice[0]){
                            exitMultiChoiceMode();
                        }
                        downViewParents.get(selectItem).setVisibility(View.GONE);
                        noResourcesFounds.get(selectItem).setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    ((MenuAdapter)adapters.get(1)).setCheckedNum(0);
                    ((MenuAdapter)adapters.get(1)).setCreateIsCheck(true);
                    if(menuData.size()==0){
                        exitMultiChoiceMode();
                        downViewParents.get(selectItem).setVisibility(View.GONE);
                        noResourcesFounds.get(selectItem).setVisibility(View.VISIBLE);
                    }
                    break;
                }
                adapters.get(selectItem).notifyDataSetChanged();
            }
        }
    }
    public void deleteSuccess() {
        // Called once per finished deletion, and any call may be the one that completes the tally
        // in deleteCheck.
        success++;
        deleteCheck();
    }
    public void deleteFail() {
        failure++;
        deleteCheck();
    }
    public void deleteItem(Object item) {
        // Removes a row and lowers its tab's count line. The number is parsed only when the text
        // contains a space, which the numeric form has and the querying and failure forms lack;
        // for example, the tab 0 line with 12, split at the full-width colon and then at the
        // space, yields 12 and is rewritten with 11.
        if(item instanceof MusicInfo){//取消收藏在这里
            if(loveCounts.get(0).getText().toString().contains(" ")){
                loveCounts.get(0).setText("收藏铃声："+(Integer.parseInt(loveCounts.get(0).getText().toString().split("：")[1].split(" ")[0])-1)+" 首");
            }
            musicData.remove((MusicInfo)item);
        }else if(item instanceof Menu){
            if(loveCounts.get(1).getText().toString().contains(" ")){
                loveCounts.get(1).setText("收藏歌单："+(Integer.parseInt(loveCounts.get(1).getText().toString().split("：")[1].split(" ")[0])-1)+" 篇");
            }
            menuData.remove((Menu)item);
        }
    }
    public void removeLove(Object item) {
        // Removes a single row through that tab's adapter, passing true as the last flag, whereas
        // the batch loop in deleteItems passes false.
        if(item instanceof MusicInfo){
            ((MusicAdapter)adapters.get(0)).deleteCollection((MusicInfo)item,null,true);
        }else if(item instanceof Menu){
            ((MenuAdapter)adapters.get(1)).deleteCollection((Menu)item,true);
        }
    }
    /**
     * These setters let other code set count, success and failure before results reach
     * deleteCheck.
     */
    public void setCount(int count) {
        this.count = count;
    }
    public void setSuccess(int success) {
        this.success = success;
    }
    public void setFailure(int failure) {
        this.failure = failure;
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // If the shared social controller has a UMSsoHandler for this request code, the result is
        // passed to its authorizeCallBack; otherwise nothing more happens.
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler handler=UserConstants.mController.getConfig().getSsoHandler(requestCode);
        if(handler!=null){
            handler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    /**
     * Identifies this screen to the shared player. It is compared with getPlayingActivity() to
     * tell whether the current playback belongs to this screen.
     */
    private static final int ACTIVITY_TAG=12;
}
