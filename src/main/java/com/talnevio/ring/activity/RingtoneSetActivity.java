/*
 * Lets the user browse ringtones in three pager tabs: a recommended list fetched from a server,
 * downloaded ringtones, and local mp3 files found by scanning storage. Each loader (a network
 * callback or a background thread) fills its tab's list and then posts DOWNLOAD_FINISH_NOTIFY to
 * MyHandler, with arg1 set to the tab index. The handler hides the spinner, refreshes the adapter,
 * shows the list or the empty view, and highlights the row the shared player is playing. The local
 * list is cached as JSON under "nativeCache" in the "appInfo" preferences and reused on the next
 * creation. A broadcast receiver keeps the title-bar mini player in step with playback broadcasts.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.BaseViewPagerAdapter;
import com.talnevio.ring.adapter.DownloadManagerAdapter;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.adapter.NativeMusicAdapter;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.NativeMusic;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.PinyinCharacterParser;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ring.widget.QuickSelector;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 铃声设置页面
 */
public class RingtoneSetActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener{

	/**
	 * Tab header containers, indexed by tab; clicking one moves the pager to that tab through
	 * onClick.
	 */
	private RelativeLayout[] relativeLayouts = new RelativeLayout[3];
	private TextView[] textViews = new TextView[3];
	/**
	 * Pull direction per tab: 2 means pull-down and 1 means pull-up. Only index 0 is ever set, and
	 * getMusicData's success branch reads it.
	 */
	private int[] downOrUpstate = new int[3];
	/**
	 * Page number per tab. Only index 0 is used: it is sent as the "page" parameter, incremented
	 * after each parsed list and reset to 0 by pull-down.
	 */
	private int[] page = new int[3];
	/**
	 * Index of the current tab; getData dispatches on it, and getUpdateUI/setUpdateUI read and
	 * write the entry at this index.
	 */
	private int selectItem = 0;
	/**
	 * Per tab, whether a load has been started. getData sets it after dispatching, so
	 * onPageSelected loads each tab only once. The local refresh clears index 2 so getNativeData
	 * will run again.
	 */
	private boolean[] refreshData = new boolean[3];
	/**
	 * Becomes true when the local list is delivered to the handler; the refresh button refuses to
	 * rescan while it is false.
	 */
	private boolean isDataLoaded = false;
	/**
	 * Per tab, whether the adapter's playing row is within the visible range, kept current by the
	 * scroll listeners; starts true for all three tabs.
	 */
	private boolean[] updateUI = new boolean[]{true, true, true};
	/**
	 * Set first in onDestroy so the scan thread stops recursing and skips sorting and posting its
	 * result.
	 */
	private boolean isStop = false;
	/**
	 * Tab whose list holds the playing row, or -1 when none has been recorded.
	 */
	private int playingItem = -1;
	/**
	 * One-shot flag that makes the next getNativeData rescan storage instead of using the cache;
	 * getNativeData clears it when it consumes it.
	 */
	private boolean getNativeDataWithoutCache = false;
	
	/**
	 * Message codes for MyHandler; for all three, arg1 is the tab index whose views are updated.
	 */
	private static final int DOWNLOAD_FINISH_NOTIFY = 100000;
	private static final int PULL_DOWN_REFRESH_FINISH_NOTIFY = 100001;
	private static final int PULL_UP_REFRESH_FINISH_NOTIFY = 100002;
	
	/**
	 * Used only during the scan to read each mp3's duration, then reset; released in onDestroy.
	 */
	private MediaPlayer player;
	private ImageView refresh;
	private LinearLayout main_tab;
	private ViewPager musicPager;
	private BaseViewPagerAdapter pagerAdapter;
	private List<TextView> musicCounts;
	private List<View> views;
	private List<LinearLayout> noResourcesFounds;
	private List<RelativeLayout> listViewParents;
	private List<ImageView> progressImgs;
	private List<TextView> progressTitles;
	private List<BaseAdapter> adapters;
	/**
	 * Like the other view and adapter lists here, filled by initPagerTabs in call order, so entry
	 * i belongs to tab i.
	 */
	List<ListView> listViews;
	private MyHandler handler;
	private List<MusicInfo> musicData;
	private List<DownloadRingtone> downloadData;
	List<NativeMusic> nativeData;
	QuickSelector quickSelector;
	private Animation rotate;
	private LayoutInflater inflater;
	private TextView titleText;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;
	private BroadcastReceiver receiver;
	/**
	 * Cached local-list JSON read in onCreate, empty when nothing is cached. It decides whether
	 * the first-load tip shows and whether getNativeData parses instead of scanning. It is not
	 * re-read after the handler writes a new cache.
	 */
	private String jsonArray;
	private TextView tips;
	private PinyinCharacterParser parser;
	/**
	 * True while the local list is scrolling (not idle); only then does the first visible row move
	 * the quick selector.
	 */
	private boolean isScrolling;
	/**
	 * Taken from the "ringSetType" extra with a default of -1; selects the title text and is
	 * exposed through getRingSetType.
	 */
	private int ringSetType;
	private Animation rotateRefresh;
	private PullToRefreshListView pullDownView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_set);
		
		this.initObj(this);
		
		// Values 0 to 3 pick the title; any other value leaves both title views as the layout sets
		// them.
		ringSetType = this.getIntent().getIntExtra("ringSetType", -1);		
		titleText = (TextView) findViewById(R.id.titleText);
		TextView titleText2 = (TextView) findViewById(R.id.titleText2);
		
		switch (ringSetType) {
		case 0:
			titleText.setText("设置来电铃声");
			titleText2.setText("设置来电铃声");
			break;
		case 1:
			titleText.setText("设置短信提示音");
			titleText2.setText("设置短信提示音");
			break;
		case 2:
			titleText.setText("设置闹钟铃声");
			titleText2.setText("设置闹钟铃声");
			break;
		case 3:
			titleText.setText("设置联系人来电铃声");
			titleText2.setText("设置联系人来电铃声");
			break;
		default:
			break;
		}
		
		((TextView)findViewById(R.id.tvBack)).setText("用户");
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(RingtoneSetActivity.this);
			}
		});
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		// Broadcasts a global stop carrying the shared player's playing-activity id, so listening
		// screens (including this one's receiver) reset their playing rows, and then destroys
		// playback.
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(RingtoneSetActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(RingtoneSetActivity.this).getPlayingActivity());
				sendBroadcast(intent);
				UserConstants.getPlayer(RingtoneSetActivity.this).destroyPlaying();
			}
		});
		// When the shared player is neither stopped nor in error, the title is swapped for the
		// mini player, with fallback text for a missing name or author.
		if(UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED && UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR){
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			titleName.setText(ToolsUtil.isStringNullOrEmpty(UserConstants.getPlayer(this).getMusicName()) ? "未知歌曲" : UserConstants.getPlayer(this).getMusicName());
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(UserConstants.getPlayer(this).getAuthor()) ? "佚名" : UserConstants.getPlayer(this).getAuthor());
			titleButtonPlay.reset();
			// Playing calls start then prepared, buffering calls only start, and any other state
			// leaves the button as reset.
			switch (UserConstants.getPlayer(this).getPlayState()) {
			case AudioTrackPlayer.PLAYSTATE_PLAYING:
				titleButtonPlay.start();
				titleButtonPlay.prepared();
				break;
			case AudioTrackPlayer.PLAYSTATE_BUFFERING:
				titleButtonPlay.start();
				break;
			default:
				break;
			}
		}
		
		inflater = getLayoutInflater();
		// The handler must exist before initPagerViews, because the download adapter and the quick
		// selector are handed it there.
		handler = new MyHandler(this);
		// Read before initPagerViews because initPagerTabs(2) uses it to show the tip, and the
		// first local load may parse it.
		jsonArray = this.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("nativeCache", "");
		
		LogUtil.info("jsonArray="+jsonArray);
		
		initPagerViews();
	}
	
	/**
	 * Holds the activity weakly so that queued or delayed messages do not keep it alive; a message
	 * that arrives after collection is dropped.
	 */
	static class MyHandler extends Handler{		
		private WeakReference<RingtoneSetActivity> reference;
		public MyHandler(RingtoneSetActivity activity){
			reference = new WeakReference<RingtoneSetActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final RingtoneSetActivity activity = reference.get();
			if(activity == null){
				return;
			}
			switch (msg.what) {
			case DOWNLOAD_FINISH_NOTIFY:
				// Whatever the tab, loading is over: stop that tab's spinner and redraw its list
				// before choosing between the list and the empty view.
				activity.progressImgs.get(msg.arg1).setVisibility(View.GONE);
				activity.progressImgs.get(msg.arg1).clearAnimation();
				activity.progressTitles.get(msg.arg1).setVisibility(View.GONE);
				activity.adapters.get(msg.arg1).notifyDataSetChanged();
				switch (msg.arg1) {
				case 0:
					if(activity.musicData.size() == 0){
						activity.listViewParents.get(0).setVisibility(View.GONE);
						activity.noResourcesFounds.get(0).setVisibility(View.VISIBLE);
					}else{
						activity.noResourcesFounds.get(0).setVisibility(View.GONE);
						activity.listViewParents.get(0).setVisibility(View.VISIBLE);
						// Looks for the shared player's music id among the loaded uuids. The row
						// is highlighted only when the playing-activity id is 25 and a match
						// exists. Play state maps to 2 when playing, 1 when buffering and 0
						// otherwise.
						int position = -1;
						for(int i = 0; i < activity.musicData.size(); i++){
							if(activity.musicData.get(i).getUuid().equals(UserConstants.getPlayer(activity).getMusicId())){
								position = i;
								break;
							}
						}
						if(25 == UserConstants.getPlayer(activity).getPlayingActivity() && position != -1){
							activity.playingItem = 0;
							int playState = 0;
							switch (UserConstants.getPlayer(activity).getPlayState()) {
							case AudioTrackPlayer.PLAYSTATE_PLAYING:
								playState = 2;
								break;
							case AudioTrackPlayer.PLAYSTATE_BUFFERING:
								playState = 1;
								break;
							default:
								break;
							}
							((MusicAdapter)activity.adapters.get(0)).setPlayingPosition(position, playState);
						}
					}
					break;
				case 1:
					// Downloaded items are matched by their music id rather than a uuid; the
					// mapping and the id-25 check are the same as on tab 0.
					activity.musicCounts.get(1).setText("已下载铃声："+activity.downloadData.size()+" 首");
					if(activity.downloadData.size() == 0){
						activity.listViewParents.get(1).setVisibility(View.GONE);
						activity.noResourcesFounds.get(1).setVisibility(View.VISIBLE);
					}else{
						activity.noResourcesFounds.get(1).setVisibility(View.GONE);
						activity.listViewParents.get(1).setVisibility(View.VISIBLE);
						int position = -1;
						for(int i = 0; i < activity.downloadData.size(); i++){
							if(activity.downloadData.get(i).getMusicId().equals(UserConstants.getPlayer(activity).getMusicId())){
								position = i;
								break;
							}
						}
						if(25 == UserConstants.getPlayer(activity).getPlayingActivity() && position != -1){
							activity.playingItem = 1;
							int playState = 0;
							switch (UserConstants.getPlayer(activity).getPlayState()) {
							case AudioTrackPlayer.PLAYSTATE_PLAYING:
								playState = 2;
								break;
							case AudioTrackPlayer.PLAYSTATE_BUFFERING:
								playState = 1;
								break;
							default:
								break;
							}
							((DownloadManagerAdapter)activity.adapters.get(1)).setPlayingPosition(position, playState);
						}
					}
					break;
				case 2:
					// Marks the local list as loaded (which re-enables the refresh button) and
					// writes the whole list back as JSON, so the next creation can skip the scan.
					activity.isDataLoaded = true;
					// 缓存
					activity.getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit()
							.putString("nativeCache", activity.gson.toJson(activity.nativeData)).commit();
					activity.musicCounts.get(2).setText("本地铃声："+activity.nativeData.size()+" 首");
					if(activity.nativeData.size() == 0){
						activity.listViewParents.get(2).setVisibility(View.GONE);
						activity.quickSelector.setVisibility(View.GONE);
						activity.noResourcesFounds.get(2).setVisibility(View.VISIBLE);
					}else{
						activity.noResourcesFounds.get(2).setVisibility(View.GONE);
						activity.listViewParents.get(2).setVisibility(View.VISIBLE);
						activity.quickSelector.setVisibility(View.VISIBLE);
						activity.quickSelector.setEnabled(true);
						// With no earlier selection, the selector follows the first item's sort
						// letter: 'A' to 'Z' map to 0 to 25 by subtracting 65 ('A'), and '#' maps
						// to 26. For example, 'C' gives 2.
						if(activity.quickSelector.getLastSelectPosition() == -1){
							char sortLetter = activity.nativeData.get(0).getSortLetter().charAt(0);
							LogUtil.info("sortLetter="+sortLetter);
							if(sortLetter != '#'){
								activity.quickSelector.setSelection(sortLetter - 65);
							}else{
								activity.quickSelector.setSelection(26);
							}
						}else{							
							activity.quickSelector.setSelection(activity.quickSelector.getLastSelectPosition());
						}
						int position = -1;
						for(int i = 0; i < activity.nativeData.size(); i++){
							// Local items are matched by absolute path, so the player's music id
							// must be a file path for a local row to highlight.
							if(activity.nativeData.get(i).getAbsolutePath().equals(UserConstants.getPlayer(activity).getMusicId())){
								position = i;
								break;
							}
						}
						if(25 == UserConstants.getPlayer(activity).getPlayingActivity() && position != -1){
							activity.playingItem = 2;
							int playState = 0;
							switch (UserConstants.getPlayer(activity).getPlayState()) {
							case AudioTrackPlayer.PLAYSTATE_PLAYING:
								playState = 2;
								break;
							case AudioTrackPlayer.PLAYSTATE_BUFFERING:
								playState = 1;
								break;
							default:
								break;
							}
							((NativeMusicAdapter)activity.adapters.get(2)).setPlayingPosition(position, playState);
						}
					}
					break;
				default:
					break;
				}
				break;
			// Both pull results only redraw the list and end the pull animation; pullDownView
			// belongs to tab 0, which is the only tab that sends these.
			case PULL_DOWN_REFRESH_FINISH_NOTIFY:
			case PULL_UP_REFRESH_FINISH_NOTIFY:
				activity.adapters.get(msg.arg1).notifyDataSetChanged();
				activity.pullDownView.onRefreshComplete();
				break;
			// Messages with what 100110 carry a sort letter in obj; the local adapter gives the
			// first row with that letter, or -1.
			case 100110:
				char sortLetter = String.valueOf(msg.obj).charAt(0);
				int position = ((NativeMusicAdapter)activity.adapters.get(2)).getPositionFormSortLetter(sortLetter);
				if (position != -1) {       
					// 滚动到该字母所在位置
					activity.listViews.get(2).setSelection(position);
				}else{
					// No row has the letter. Unless the selector is still being dragged, a toast
					// is shown and, 200 ms later, the selector is moved back to the letter of the
					// first visible row.
					if(!activity.quickSelector.isMoving()){
						ToolsUtil.makeToast(activity, "找不到 \""+msg.obj+"\" 项的数据");
						// 说明该段位没有歌曲，让选择器回到当前列表首项对应的字母
						postDelayed(new Runnable() {
							
							@Override
							public void run() {
								int index = activity.listViews.get(2).getFirstVisiblePosition();
								if(index >= 0 && index < activity.nativeData.size()){
									char sortLetter = activity.nativeData.get(index).getSortLetter().charAt(0);
									if(sortLetter != '#'){
										activity.quickSelector.setSelection(sortLetter - 65);
									}else{
										activity.quickSelector.setSelection(26);
									}
								}
							}						
						}, 200);
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void initPagerViews(){
		main_tab = (LinearLayout) findViewById(R.id.main_tab);
		relativeLayouts[0] = (RelativeLayout)findViewById(R.id.rl1);
		relativeLayouts[1] = (RelativeLayout)findViewById(R.id.rl2);
		relativeLayouts[2] = (RelativeLayout)findViewById(R.id.rl3);
		textViews[0] = (TextView)findViewById(R.id.text1);
		textViews[1] = (TextView)findViewById(R.id.text2);
		textViews[2] = (TextView)findViewById(R.id.text3);
		// Highlights the first tab before the pager exists; onPageSelected updates the highlight
		// after that.
		changeTab(0);
		
		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		rotateRefresh = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
		refresh = (ImageView)findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the local tab a refresh clears the list and rescans storage. From any other
				// tab it clicks the third header, which only switches to the local tab.
				if(selectItem == 2){
					if(!isDataLoaded){
						ToolsUtil.makeToast(RingtoneSetActivity.this, "列表正在加载，请等待加载完成后再刷新");
						return;
					}
					
					// Playback started from the id-25 context is stopped first, because the rows
					// it points at are about to be cleared.
					if(UserConstants.getPlayer(RingtoneSetActivity.this).getPlayingActivity() == 25){
						titleButtonPlay.performClick();   // 停止播放
					}
					
					// Cleared because the scan appends to nativeData rather than replacing it.
					nativeData.clear();
					
					refresh.startAnimation(rotateRefresh);
					musicCounts.get(2).setText("本地铃声：加载中...");
					tips.setVisibility(View.VISIBLE);
					noResourcesFounds.get(2).setVisibility(View.GONE);
					listViewParents.get(2).setVisibility(View.GONE);
					quickSelector.setVisibility(View.GONE);
					progressImgs.get(2).startAnimation(rotate);
					progressImgs.get(2).setVisibility(View.VISIBLE);
					progressTitles.get(2).setVisibility(View.VISIBLE);
					// getNativeData does nothing while refreshData[2] is true, so it is cleared
					// here; getData sets it back to true after dispatch.
					refreshData[2] = false;
					isDataLoaded = false;
					getNativeDataWithoutCache = true;
					getData();
				}else{
					relativeLayouts[2].performClick();
				}
			};
		});
		listViewParents = new ArrayList<RelativeLayout>();
		adapters = new ArrayList<BaseAdapter>();
		noResourcesFounds = new ArrayList<LinearLayout>();
		progressImgs = new ArrayList<ImageView>();
		progressTitles = new ArrayList<TextView>();
		listViews = new ArrayList<ListView>();
		musicCounts = new ArrayList<TextView>();
		views = new ArrayList<View>();
		musicData = new ArrayList<MusicInfo>();
		downloadData = new ArrayList<DownloadRingtone>();
		nativeData = new ArrayList<NativeMusic>();
		
		player = new MediaPlayer();
		parser = PinyinCharacterParser.getInstance();
		
		// Runs after the lists, handler and inflater exist. Building tabs in order 0, 1, 2 is what
		// makes every list's index equal the tab number.
		for(int i = 0; i < relativeLayouts.length; i++){
			relativeLayouts[i].setOnClickListener(this);
			initPagerTabs(i);
		}
		musicPager = (ViewPager) findViewById(R.id.musicPager);
		musicPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// selectItem is set before getData because getData dispatches on it.
				selectItem = position;
				changeTab(selectItem);
				
				// 加载数据
				if(!refreshData[position]){
					getData();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		musicPager.setCurrentItem(0);
		// Keeps all three pages alive, so their views and scroll listeners survive tab switches.
		musicPager.setOffscreenPageLimit(relativeLayouts.length);
		pagerAdapter = new BaseViewPagerAdapter(views);
		musicPager.setAdapter(pagerAdapter);
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if("com.talnevio.startBuffering".equals(intent.getAction())){
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					titleName.setText(ToolsUtil.isStringNullOrEmpty(intent.getStringExtra("titleName")) ? "未知歌曲" : intent.getStringExtra("titleName"));
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(intent.getStringExtra("titleAuthor")) ? "佚名" : intent.getStringExtra("titleAuthor"));
					titleButtonPlay.reset();
					titleButtonPlay.start();
				}else if("com.talnevio.startPlaying".equals(intent.getAction())){
					titleButtonPlay.prepared();
				}else if("com.talnevio.updateProgress".equals(intent.getAction())){
					int progress = intent.getIntExtra("progress", -1);
					if(progress >= 0 && progress <= 100){
						titleButtonPlay.cusview.setProgress(progress);
					}
				}else if("com.talnevio.stopPlaying".equals(intent.getAction())){
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				}else if("com.talnevio.globalStopPlaying".equals(intent.getAction())){
					// Reacts only to stops for playing-activity id 25. The extra "playingItem"
					// picks which adapter resets its playing row; when it is missing, the current
					// tab is used.
					if(25 == intent.getIntExtra("playingActivity", -1)){						
						int playingItem = intent.getIntExtra("playingItem", -1);
						if(playingItem == -1){
							playingItem = selectItem;
						}
						switch (playingItem) {
						case 0:
							((MusicAdapter)adapters.get(0)).lastPlayingHolderReset();
							break;
						case 1:
							((DownloadManagerAdapter)adapters.get(1)).lastPlayingHolderReset();
							break;
						case 2:
							((NativeMusicAdapter)adapters.get(2)).lastPlayingHolderReset();
							break;
						default:
							break;
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		this.registerReceiver(receiver, filter);
		
		// Initial load for tab 0, since selectItem starts at 0.
		getData();
	}
	
	private void initPagerTabs(int position){
		View view;
		// Tab 0 uses the collection-manager layout with l1 hidden; the other tabs use the
		// ringtone-set layout with batch management hidden.
		if(position == 0){
			view = inflater.inflate(R.layout.pager_view_collection_manager, musicPager);
			view.findViewById(R.id.l1).setVisibility(View.GONE);
		}else{
			view = inflater.inflate(R.layout.pager_view_ringtone_set, musicPager);
			view.findViewById(R.id.batchManagement).setVisibility(View.GONE);
		}
		TextView musicCount = (TextView) view.findViewById(R.id.loveCount);
		RelativeLayout listViewParent = (RelativeLayout) view.findViewById(R.id.listViewParent);
		ListView listView;
		// Only tab 0 gets pull-to-refresh. pullDownView is kept because the handler ends its
		// refresh animation.
		if(position == 0){
			pullDownView = (PullToRefreshListView) view.findViewById(R.id.pull_down_view);        
			pullDownView.setOnRefreshListener2(this);
			listView = pullDownView.getRefreshableView();
		}else{
			listView = (ListView) view.findViewById(R.id.listView);
		}
		LinearLayout noResourcesFound = (LinearLayout) view.findViewById(R.id.noResourcesFound);
		TextView refresh = (TextView) view.findViewById(R.id.nrf_refresh);
		// The "first load may take minutes" tip shows only when there is no cached JSON, which
		// means a full scan is coming.
		if(position == 2){
			tips = (TextView) view.findViewById(R.id.progress_tips);
			tips.setText("首次加载可能需要几分钟的时间，请耐心等待");
			if(ToolsUtil.isStringNullOrEmpty(jsonArray)){
				tips.setVisibility(View.VISIBLE);
			}else{
				tips.setVisibility(View.GONE);
			}
		}
		ImageView progressImg = (ImageView) view.findViewById(R.id.progress_img);
		TextView progressTitle = (TextView) view.findViewById(R.id.progress_title);
		// The spinner starts at once; the handler hides it and clears its animation when that
		// tab's data arrives.
		progressImg.startAnimation(rotate);
		BaseAdapter adapter = null;
		switch (position) {
		case 0:
			adapter = new MusicAdapter(this, musicData, false);
			listView.setAdapter(adapter);
			break;
		case 1:
			// The downloaded tab hides its empty-view refresh link. The local tab's link forwards
			// to the title refresh button.
			refresh.setVisibility(View.GONE);
			adapter = new DownloadManagerAdapter(this, downloadData, handler);
			listView.setAdapter(adapter);
			break;
		case 2:
			refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RingtoneSetActivity.this.refresh.performClick();
				}
			});
			adapter = new NativeMusicAdapter(this, nativeData);
			listView.setAdapter(adapter);
			break;
		default:
			break;
		}
		if(position == 0){
			musicCount.setText("已下载铃声：查询中...");
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final ListView view1 = listView;
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Flags whether the adapter's playing position lies between the first and last
					// visible rows, so updates for the playing row are only drawn when it is on
					// screen.
					if(musicData.size() != 0 && ((MusicAdapter)adapters.get(0)).getPlayingPosition() >= view1.getFirstVisiblePosition() && ((MusicAdapter)adapters.get(0)).getPlayingPosition() <= view1.getLastVisiblePosition()){
						updateUI[0] = true;
					} else {
						updateUI[0] = false;
					}
				}
			});
		}else if(position == 1){
			musicCount.setText("已下载铃声：查询中...");
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final ListView view1 = listView;
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(downloadData.size() != 0 && ((DownloadManagerAdapter)adapters.get(1)).getPlayingPosition() >= view1.getFirstVisiblePosition() && ((DownloadManagerAdapter)adapters.get(1)).getPlayingPosition() <= view1.getLastVisiblePosition()){
						updateUI[1] = true;
					} else {
						updateUI[1] = false;
					}
				}
			});
		}else if(position == 2){
			musicCount.setText("本地铃声：查询中...");
			quickSelector = (QuickSelector) view.findViewById(R.id.quickSelector);
			quickSelector.setVisibility(View.VISIBLE);
			quickSelector.setHandler(handler);
			
			PhoneUtil util = new PhoneUtil(this);
			int y = util.getDPI()[1];
			int statusH = util.getStatusBarHeight();
			
			// Touch height is the second value of getDPI() minus the status bar minus 85 dp. For
			// example, 1920 − 75 − 255 (85 dp at density 3) = 1590 px.
			quickSelector.setHeightForTouch(y - statusH - PhoneUtil.dip2px(this, 85.0F));
			// Disabled until local data arrives; the handler enables it and sets its first
			// selection.
			quickSelector.setEnabled(false);
			
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			final ListView view1 = listView;
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						isScrolling =  true;
					}else{
						isScrolling = false;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if(nativeData.size() != 0 && ((NativeMusicAdapter)adapters.get(2)).getPlayingPosition() >= view1.getFirstVisiblePosition() && ((NativeMusicAdapter)adapters.get(2)).getPlayingPosition() <= view1.getLastVisiblePosition()){
						updateUI[2] = true;
					} else {
						updateUI[2] = false;
					}
					// Only after the local load has started and while the user is scrolling does
					// the first visible row's letter drive the selector, using the same 65 and 26
					// mapping as the handler.
					if(refreshData[2] && isScrolling && firstVisibleItem >= 0 && firstVisibleItem < nativeData.size()){
						char sortLetter = nativeData.get(firstVisibleItem).getSortLetter().charAt(0);
						if(sortLetter != '#'){
							quickSelector.setSelection(sortLetter - 65);
						}else{
							quickSelector.setSelection(26);
						}
					}
				}
			});
		}
		listViewParents.add(listViewParent);
		noResourcesFounds.add(noResourcesFound);
		progressImgs.add(progressImg);
		progressTitles.add(progressTitle);
		musicCounts.add(musicCount);
		adapters.add(adapter);
		listViews.add(listView);
		views.add(view);
	}
	
	private void changeTab(int position) {
        for(int i = 0; i < relativeLayouts.length; i++){
        	if(i == position){
        		// Selected tab: red text and a red indicator. main_tab's child at i is tab i's
        		// indicator; other tabs get grey text and a transparent indicator.
        		textViews[i].setTextColor(Color.parseColor("#FF4742"));
            	main_tab.getChildAt(i).setBackgroundColor(Color.parseColor("#FF4742"));
        	}else{        		
        		textViews[i].setTextColor(Color.parseColor("#666666"));
        		main_tab.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        	}
        }
    }
	
	private void getData() {
		switch (selectItem) {
		case 0:
			getMusicData();
			break;
		case 1:
			getDownloadData();
			break;
		case 2:
			getNativeData();
			break;
		default:
			break;
		}
		// Marked as started right after dispatch, whether or not the load later succeeds.
		refreshData[selectItem] = true;
	}
	
	private void getMusicData() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("groupName", "推荐");
		// Sends the current page. Success with a parsed list moves page[0] forward, so the next
		// pull-up fetches the following page; for example 0, then 1, then 2.
		ajaxParams.put("page", String.valueOf(page[0]));
		finalHttp.post("http://iface.ringapp.example/iface/music/group", ajaxParams, new AjaxCallBack<String>() {

			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("getMusicData onFailure="+strMsg+" ("+errorNo+")");
				// A toast is shown only for errorNo 0. The finish message is still sent so the
				// spinner stops and the empty view can show.
				if(errorNo == 0){
					ToolsUtil.makeToast(RingtoneSetActivity.this, "网络好像不太给力哦");
				}
				Message msg = new Message();
				msg.what = DOWNLOAD_FINISH_NOTIFY;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String t) {
				LogUtil.error("getMusicData onSuccess="+t);
				String code;
				String message;
				try {
					// The outer JSON holds "code" and "message", and "message" is itself a JSON
					// string of the list. Unparsable outer JSON ends loading with whatever data is
					// already held.
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					Message msg = new Message();
					msg.what = DOWNLOAD_FINISH_NOTIFY;
					msg.arg1 = 0;
					handler.sendMessage(msg);
					return;
				}

				if("SUCCESS".equals(code)){
					List<MusicInfo> list = null;
					try{
						// A malformed list leaves list null. The finish message is still sent, but
						// nothing is appended and the page does not advance.
						list = gson.fromJson(message, new TypeToken<List<MusicInfo>>(){}.getType());
					}catch(JsonSyntaxException e){   						
					}
					// An empty musicData is treated as the first load, even during a pull.
					// Otherwise a pull-down (state 2) replaces the list, and a pull-up appends and
					// shows a toast when the page came back empty.
					if(musicData.size() == 0){
						if(list != null){
							musicData.addAll(list);
							page[0]++;
						}
						Message msg = new Message();
						msg.what = DOWNLOAD_FINISH_NOTIFY;
						msg.arg1 = 0;
						handler.sendMessage(msg);
					}else{
						Message msg = new Message();
						// 2：下拉刷新
						if(downOrUpstate[0] == 2){
							musicData.clear();
							msg.what = PULL_DOWN_REFRESH_FINISH_NOTIFY;
						}else{
							msg.what = PULL_UP_REFRESH_FINISH_NOTIFY;
							if(list != null && list.size() == 0){
								ToolsUtil.makeToast(RingtoneSetActivity.this, "下面没有了");
							}
						}
						msg.arg1 = 0;
						if(list != null){
							musicData.addAll(list);
							page[0]++;
						}
						handler.sendMessage(msg);
					}
				}else{
					Message msg = new Message();
					msg.what = DOWNLOAD_FINISH_NOTIFY;
					msg.arg1 = 0;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	private void getDownloadData() { 
		new Thread(){
			@Override
			public void run() {
				// Completed downloads minus those still in progress (removeAll relies on
				// DownloadRingtone.equals), appended to downloadData and then reversed.
				downloadData.addAll(DownloadList.getAllDownload());   // 获取已下载完成的铃声
				downloadData.removeAll(DownloadList.getDownload());   // 移除正在下载的铃声
				Collections.reverse(downloadData);
				
				try { 
					// Waits 300 ms before notifying; an interrupt only shortens the wait.
					sleep(300); 
				} catch (InterruptedException e) { 
					
				} 
				Message message = new Message();
				message.what = DOWNLOAD_FINISH_NOTIFY;
				message.arg1 = 1;
				handler.sendMessage(message); 
			}
		}.start(); 
	}
	
	private void getNativeData() { 
		// Runs only when no load of the local tab has started. A refresh rescans. Otherwise an
		// empty cache or JSON that fails to parse or yields null leads to a scan, and a good cache
		// is shown after 500 ms.
		if(!refreshData[2]){
			if(!getNativeDataWithoutCache){   // 刷新的时候不使用缓存
				if(ToolsUtil.isStringNullOrEmpty(jsonArray)){
					getNativeMusicThread();   
				}else{
					List<NativeMusic> list = null;
					try{
						list = gson.fromJson(jsonArray, new TypeToken<List<NativeMusic>>(){}.getType());
					}catch(JsonSyntaxException e){
						getNativeMusicThread();
						return;
					}
					if(list != null){
						nativeData.addAll(list);

						Message message = new Message();
						message.what = DOWNLOAD_FINISH_NOTIFY;
						message.arg1 = 2;
						handler.sendMessageDelayed(message, 500);
					}else{
						getNativeMusicThread();
					}
				}
			}else{
				// The flag is consumed, so later loads may use the cache again.
				getNativeDataWithoutCache = false;
				getNativeMusicThread();
			}
		}
	}
	
	/**
	 * 开辟一个线程专门查询sd卡歌曲
	 */
	private void getNativeMusicThread(){
		new Thread(){
			@Override
			public void run() {
				// Scans storage recursively from FileUtil's root. Stopping mid-scan skips sorting
				// and posting, because the handler would touch a destroyed activity.
				getNativeMusic(FileUtil.getPath(RingtoneSetActivity.this));
				if(!isStop){
					Collections.sort(nativeData, new Comparator<NativeMusic>() {

						@Override
						public int compare(NativeMusic lhs, NativeMusic rhs) {
							// '#' items sort after lettered ones; within a group, names are
							// compared by the pinyin spelling of their lowercased form.
							if ("#".equals(lhs.getSortLetter()) && !"#".equals(rhs.getSortLetter())) {
								return 1;
							} else if (!"#".equals(lhs.getSortLetter()) && "#".equals(rhs.getSortLetter())) {
								return -1;
							} else {
								return parser.getSpelling(lhs.getName().toLowerCase(Locale.getDefault())).compareTo(
										parser.getSpelling(rhs.getName().toLowerCase(Locale.getDefault())));
							}
						}
					});
					Message message = new Message();
					message.what = DOWNLOAD_FINISH_NOTIFY;
					message.arg1 = 2;
					// The 500 ms delay matches the cached path before the handler shows the list.
					handler.sendMessageDelayed(message, 500);
				}
			}
		}.start();
	}
	
	private void getNativeMusic(String filePath) { 
        File file = new File(filePath); 
        File[] files = file.listFiles(); 

        // listFiles returns null for unreadable paths or non-directories, so such a branch adds
        // nothing.
        if (files == null) return; 

        for (File _file : files) { 
        	// Checked for each entry so that onDestroy can stop a long scan quickly.
        	if(isStop) return;
            if (_file.isDirectory()) { // 检测文件是不是文件夹 
            	// 过滤应用本身的文件夹
            	if(!(_file.getAbsolutePath()+File.separator).equals(BaseConstants.basePath(this))){
            		getNativeMusic(_file.getAbsolutePath()); 
            	}
            } else { 
            	// Only files with an mp3 extension are taken, in any letter case.
            	if("mp3".equalsIgnoreCase(FileUtil.getFileNameExtision(_file.getName()))){
            		LogUtil.info("扫描到歌曲:"+_file.getAbsolutePath());
					NativeMusic music = new NativeMusic();
					music.setAbsolutePath(_file.getAbsolutePath());
					music.setName(_file.getName());
					// The sort letter is the uppercase first character of the name's spelling.
					// Anything outside A to Z becomes '#'; for example, a name whose spelling
					// starts with "7" gets '#'.
					String pinyin = parser.getSpelling(_file.getName()).substring(0, 1).toUpperCase(Locale.getDefault());
					if (pinyin.matches("[A-Z]")) {
						music.setSortLetter(pinyin);
					} else {
						music.setSortLetter("#");
					}
					music.setSize(_file.length());
					music.setAuthor(FileUtil.getMp3MusicTag(_file)[1]);
					int playTime = 0;
					try {
						// Duration comes from preparing the file. Milliseconds become whole
						// seconds and non-positive values become 0; for example 215400 gives 215.
						// Any failure leaves 0.
						player.setDataSource(music.getAbsolutePath()); 
						player.prepare();
						playTime = player.getDuration();
						playTime = playTime <= 0 ? 0 : playTime/1000;
					} catch (Exception e) {
					} finally {
						try {
							// Reset on every path so the same player can accept the next file's
							// data source.
							player.reset();
						} catch (IllegalStateException e) {
						}
					}
					music.setPlayTime(playTime);
					music.setLastModified(_file.lastModified());
					nativeData.add(music);
            	}
            }
        } 
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
		// Finds which tab header was clicked. setCurrentItem triggers onPageSelected only when the
		// page actually changes, so clicking the current tab does nothing.
		for(int i = 0; i < relativeLayouts.length; i++){
			if(v.getId() == relativeLayouts[i].getId()){
				selectItem = i;
			}
		}
		musicPager.setCurrentItem(selectItem);
	}
	
	@Override
	public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// Pull-down restarts paging from 0 and tells getMusicData to replace the list; getData
		// reaches getMusicData because the pull view is on tab 0.
		downOrUpstate[0] = 2; 
		page[0] = 0;
		getData();
	}

	@Override
	public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// Pull-up keeps the current page so the next page is appended.
		downOrUpstate[0] = 1; 
		getData();
	}
	
    @Override
    protected void onDestroy() {
    	// Set before releasing the player so the scan thread returns before it reaches the
    	// released player.
    	isStop = true;
    	player.release();
    	this.unregisterReceiver(receiver);
    	ScreenManager.popActivityWithoutFinish(this);
    	super.onDestroy();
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
	 * Reads the visibility flag for the current tab.
	 */
	public boolean getUpdateUI() {
		return updateUI[selectItem];
	}

	/**
	 * Writes the flag for the current tab, not for the tab that is playing.
	 */
	public void setUpdateUI(boolean isPlaying) {
		this.updateUI[selectItem] = isPlaying;
	}

	public int getRingSetType() {
		return ringSetType;
	}

	/**
	 * Records which tab holds the playing row; -1 means none.
	 */
	public void setPlayingItem(int playingItem) {
		this.playingItem = playingItem;
	}
	
	public int getPlayingItem() {
		return playingItem;
	}

	/**
	 * The current tab, matching the pager page after any selection.
	 */
	public int getSelectItem() {
		return selectItem;
	}
}
