/*
 * Shows one playlist, passed in the intent as a Menu, on two tabs: a song list with a header card
 * (cover, author, description, collect, praise and share counts) and a paged comment list.
 * onCreate reads the intent, registers a receiver for the player's broadcasts and starts the
 * detail, comment, collected and praised requests. The network callbacks fill menuData, imgData
 * and commentData and then post codes to MyHandler, which refreshes the adapters, spinners and
 * empty-state views. Playback is tracked in playingPosition, lastPosition, buffering and
 * isPlaying, and setInit, startPlay, stopPlay and updateProgress paint that state onto the visible
 * row's PlayButton. Actions that need a login set a pending flag and open a login dialog, and
 * message 100020 replays that click afterwards.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.talnevio.ring.adapter.CommentAdapter;
import com.talnevio.ring.adapter.MenuDetailAdapter;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.dialog.ShareDialog;
import com.talnevio.ring.enums.CommentEnum;
import com.talnevio.ring.enums.LoveModelEnum;
import com.talnevio.ring.enums.MagazineEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.Comment;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MenuDetail;
import com.talnevio.ring.model.MenuDetailAndPosition;
import com.talnevio.ring.model.MenuDetailTitleImg;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuDetailActivity extends ParentActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>{
	private Animation rotate;
	private PhoneUtil util;
	private LinearLayout main_tab,contentView,collection,praise,share;
	private TextView[] textViews=new TextView[2];
	private TextView collectionCount,praiseCount,shareCount;
	/**
	 * selectItem is the open tab (0 songs, 1 comments) and lastSelectItem the previous one, so
	 * switch animations run only on a real change. playingPosition is the menuData index of the
	 * track the player reports for this list, or -1 for none. position comes from the intent and
	 * is only echoed back in the count-changed broadcasts.
	 */
	private int selectItem=0,lastPosition=-1,playingPosition=-1,position=-1,lastSelectItem=0;
	private MyHandler handler;
	private RelativeLayout listViewParent,titlePlayerParent,commentView;
	private PullToRefreshListView pullDownView;
	/**
	 * page is the zero-based comment page sent to the server. downOrUpstate records why comments
	 * are loading: 0 for the first load or a reload after posting, 1 for pull-up "next page", 2
	 * for pull-down refresh.
	 */
	private int page=0,downOrUpstate=0;
	private List<MenuDetail> menuData;
	private List<MenuDetailTitleImg> imgData;
	private List<Comment> commentData;
	/**
	 * These four lists are indexed by tab and filled by initPagerTabs in the order 0 then 1. A
	 * handler message's arg1 picks the entry, so index 0 always holds the song list's views and
	 * MenuDetailAdapter, and index 1 the comment views and CommentAdapter.
	 */
	private List<LinearLayout> noResourcesFounds;
	private List<ImageView> progressImgs;
	private List<TextView> progressTitles;
	private List<BaseAdapter> adapters;
	private ListView listView;
	private ImageManager manager;
	private ImageUtilForNative imageUtilForNative;
	/**
	 * executeOnScroll is set while the playing row is scrolled off screen, so that onScroll
	 * repaints its button once, the first time it becomes visible again.
	 */
	private boolean isPlaying=false,buffering=false,executeOnScroll=false;
	private ImageView imageView,ivCollection,ivPraise;
	private CircleImageView authorImg;
	private TextView author,commentContent,commentLikeCount,commentUnlikeCount,titleText,titleName,titleAuthor,allContent,content;
	/**
	 * broadcastType and position are read from the intent and only copied into the collection and
	 * praise broadcasts, so whoever listens can find the matching item.
	 */
	private int broadcastType;
	private Menu menuModel;											//上一个页面传递过来的model
	private Animation menuInFromLeft,menuInFromRight,menuOutFromLeft,menuOutFromRight;
	private PlayButton titleButtonPlay;
	private boolean playingHistory=false;	//是否是播放历史
	private BroadcastReceiver receiver;
	/**
	 * isPraiseView, isCollectionView and isCommentView mark an action that was interrupted by the
	 * login dialog. MyHandler case 100020 re-clicks the first one that is set and clears it.
	 */
	private boolean isReply=false,hideCollectionIcon=false,isPraiseView=false,isCollectionView=false,isCommentView=false,
			isCollected=false,isEggDialogShow=false;
	/**
	 * Filled from PhoneUtil.getDPI in initPagerTabs; only the first element is used, to size the
	 * cover image and the list footer.
	 */
	private int[] dpi;
	/**
	 * Whether the description is expanded; the allContent click listener toggles it.
	 */
	private boolean isShowAll=false;
	private int activityType=0;//0="歌单",1="推荐"
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_detail);
		initObj(this);
		// menuModel is dereferenced from here on, starting with getMenuName on the statistics call
		// below, so the intent must carry a Menu under "data" or the activity fails at creation.
		menuModel=(Menu) getIntent().getSerializableExtra("data");
		
		MobclickAgent.onEvent(this, "enter_menu_detail_activity");
		TalneVioStatistics.onEvent("歌单",getMenuName());
		activityType=getIntent().getIntExtra("activityType", 0);
		//初始化控件
		titleText=(TextView)this.findViewById(R.id.titleText);
		titleText.setText("歌单详情");
		((TextView)this.findViewById(R.id.titleText2)).setText("歌单详情");
		TextView tvBack = (TextView) findViewById(R.id.tvBack);
		// Only 0 and 1 set a back label; any other activityType leaves the layout's own text.
		switch (activityType) {
		case 0:
			tvBack.setText("歌单");
			break;
		case 1:
			tvBack.setText("推荐");
			break;
		}
		 findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScreenManager.popActivity(MenuDetailActivity.this);
			}
		});
		titlePlayerParent=(RelativeLayout)this.findViewById(R.id.titlePlayerParent);
		titleButtonPlay=(PlayButton)this.findViewById(R.id.titleButtonPlay);
		titleName=(TextView)this.findViewById(R.id.titleName);
		titleAuthor=(TextView)this.findViewById(R.id.titleAuthor);
		// The title bar button stops playback everywhere. It broadcasts globalStopPlaying with the
		// player's current activity id and the holder-reset flag, destroys the player, then sends
		// stopPlaying, which this activity's own receiver uses to hide the title player.
		titleButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//暂停播放
				MobclickAgent.onEvent(MenuDetailActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				Intent intent=new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(MenuDetailActivity.this).getPlayingActivity());
				intent.putExtra("lastMenuOpenedHolderReset", true);
				sendBroadcast(intent);
				UserConstants.getPlayer(MenuDetailActivity.this).destroyPlaying();
				sendBroadcast(new Intent("com.talnevio.stopPlaying"));
			}
		});
		//判断当前的播放状态
		if((UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_STOPPED)&&
				(UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_ERROR)){
			// Reached only when the player is neither stopped nor in error, so the compact player
			// replaces the title. Playing calls start then prepared, buffering calls start only,
			// and any other state leaves the button reset.
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			titleName.setText(ToolsUtil.isStringNullOrEmpty(UserConstants.getPlayer(this).getMusicName())?"未知歌曲":UserConstants.getPlayer(this).getMusicName());
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(UserConstants.getPlayer(this).getAuthor())?"佚名":UserConstants.getPlayer(this).getAuthor());
			titleButtonPlay.reset();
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
		imageUtilForNative=ImageUtilForNative.from(this);
		manager=ImageManager.from(this,false);
		position=this.getIntent().getIntExtra("position", -1);
		playingHistory = getIntent().getBooleanExtra("playingHistory", false);
		broadcastType=getIntent().getIntExtra("broadcastType", 0);
		isReply=getIntent().getBooleanExtra("isReply", false);
		hideCollectionIcon=getIntent().getBooleanExtra("hideCollectionIcon", false);
		// handler, util, the image loaders and the flags read above must all exist before
		// initPagerViews. initPagerTabs uses util.getDPI, manager and menuModel, and it performs
		// the reply-tab click when isReply is true.
		handler = new MyHandler(this);
		util=new PhoneUtil(this);
		rotate=AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		initPagerViews();
		// For every action except the two stops, getMenuDetailAndPosition turns the broadcast
		// musicId into an index. It returns a null detail unless the player is on this very
		// playlist, so broadcasts about other lists only change the title bar.
		receiver=new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// adapters.get(0) is always the MenuDetailAdapter, because initPagerTabs adds the
				// song tab first.
				if("com.talnevio.startBuffering".equals(intent.getAction())){
					((MenuDetailAdapter)adapters.get(0)).disableHeadImgRefresh();
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					titleName.setText(ToolsUtil.isStringNullOrEmpty(intent.getStringExtra("titleName"))?"未知歌曲":intent.getStringExtra("titleName"));
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(intent.getStringExtra("titleAuthor"))?"佚名":intent.getStringExtra("titleAuthor"));
					titleButtonPlay.reset();
					titleButtonPlay.start();
					buffering=true;
					isPlaying=false;
					MenuDetailAndPosition menuDetailAndPosition = getMenuDetailAndPosition(intent.getStringExtra("musicId"));
					MenuDetail menuDetail = menuDetailAndPosition.getDetail();
					if(menuDetail!=null){
						playingPosition = menuDetailAndPosition.getPosition();
						// Setting lastPosition equal to playingPosition here is what later lets
						// updateProgress call start2 on the row button.
						lastPosition = playingPosition;
						setInit();
					}
				}else if("com.talnevio.startPlaying".equals(intent.getAction())){
					titleButtonPlay.prepared();
					buffering=false;
					isPlaying=true;
					MenuDetailAndPosition menuDetailAndPosition = getMenuDetailAndPosition(intent.getStringExtra("musicId"));
					MenuDetail menuDetail = menuDetailAndPosition.getDetail();
					if(menuDetail!=null){
						playingPosition = menuDetailAndPosition.getPosition();
						lastPosition = playingPosition;
						setInit();
					}
				}else if("com.talnevio.updateProgress".equals(intent.getAction())){
					// A missing extra gives -1 and values above 100 are ignored for the ring, but
					// the flags and row lookup below still run.
					int progress=intent.getIntExtra("progress", -1);
					if(progress>=0&&progress<=100){
						titleButtonPlay.cusview.setProgress(progress);
					}
					buffering=false;
					isPlaying=true;
					MenuDetailAndPosition menuDetailAndPosition = getMenuDetailAndPosition(intent.getStringExtra("musicId"));
					MenuDetail menuDetail = menuDetailAndPosition.getDetail();
					if(menuDetail!=null){
						playingPosition = menuDetailAndPosition.getPosition();
						lastPosition = playingPosition;
						updateProgress(progress);
					}
				}else if("com.talnevio.stopPlaying".equals(intent.getAction())){
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
					buffering=false;
					isPlaying=false;
					// setInit must run before playingPosition is cleared, because it locates the
					// row through playingPosition. Resetting it first would leave the old row's
					// button showing.
					setInit();
					playingPosition=-1;
					lastPosition=playingPosition;
				}else if("com.talnevio.globalStopPlaying".equals(intent.getAction())){
					// Acts only when the stopped playback belongs to id 14, the same value
					// startPlayingList passes to playListUrls for this screen.
					if(14==intent.getIntExtra("playingActivity", -1)){
						buffering=false;
						isPlaying=false;
						setInit();
						playingPosition=-1;
						lastPosition=playingPosition;
						if(intent.getBooleanExtra("lastMenuOpenedHolderReset", false)){
							((MenuDetailAdapter)adapters.get(0)).lastMenuOpenedHolderReset();
						}
					}
				}else if("com.talnevio.menuStopPlaying".equals(intent.getAction())){
					// Marks the matched row as stopped but keeps playingPosition, unlike the stop
					// actions that clear it.
					MenuDetailAndPosition menuDetailAndPosition = getMenuDetailAndPosition(intent.getStringExtra("musicId"));
					MenuDetail menuDetail = menuDetailAndPosition.getDetail();
					if(menuDetail!=null){
						playingPosition = menuDetailAndPosition.getPosition();
						lastPosition = playingPosition;
						buffering=false;
						isPlaying=false;
						setInit();
					}
				}
			}};
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.talnevio.startBuffering");
			filter.addAction("com.talnevio.startPlaying");
			filter.addAction("com.talnevio.stopPlaying");
			filter.addAction("com.talnevio.updateProgress");
			filter.addAction("com.talnevio.globalStopPlaying");
			filter.addAction("com.talnevio.menuStopPlaying");
			// Registered for the whole life of the activity and unregistered in onDestroy.
			registerReceiver(receiver, filter);
			
			// The share content and image are set on the shared UMeng controller, so they apply to
			// whatever share is opened next. Renren and Douban are removed from the platforms.
			UserConstants.mController.setShareContent(menuModel.getContent());
			UserConstants.mController.setShareMedia(new UMImage(this, menuModel.getTitleImg()));
			UserConstants.mController.getConfig().removePlatform(SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN);
			// All four requests run at once. The detail and comment requests each end by posting a
			// handler message on every path, while the collected and praised checks do nothing
			// when no user is logged in.
			getMenuDetailData();
			getCommentData();
			isCollected();										//获取是否被收藏
			isPraised();										//获取是否点赞
	}
	private void initPagerViews(){
		main_tab = (LinearLayout) this.findViewById(R.id.main_tab);
		contentView = (LinearLayout) this.findViewById(R.id.contentView);
		commentView= (RelativeLayout) this.findViewById(R.id.commentView);
		textViews[0] = (TextView) this.findViewById(R.id.text1);
		textViews[1] = (TextView) this.findViewById(R.id.text2);
		// changeTab is called before the tab listeners are attached, so the song tab starts
		// highlighted.
		changeTab(0);
		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		menuInFromLeft=AnimationUtils.loadAnimation(this, R.anim.menu_translate_in_3);
		menuInFromRight=AnimationUtils.loadAnimation(this, R.anim.menu_translate_in_1);
		menuOutFromLeft=AnimationUtils.loadAnimation(this, R.anim.menu_translate_out_1);
		menuOutFromRight=AnimationUtils.loadAnimation(this, R.anim.menu_translate_out_3);
		noResourcesFounds = new ArrayList<LinearLayout>();
		progressImgs=new ArrayList<ImageView>();
		progressTitles=new ArrayList<TextView>();
		menuData=new ArrayList<MenuDetail>();
		imgData=new ArrayList<MenuDetailTitleImg>();
		commentData=new ArrayList<Comment>();
		adapters=new ArrayList<BaseAdapter>();
		// Creating the tabs in index order keeps the per-tab lists aligned with textViews and with
		// msg.arg1 values.
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setOnClickListener(this);
			initPagerTabs(i);
		}
		if(isReply){
			// performClick goes through onClick, which switches the visible panel to comments and
			// plays the slide animation.
			textViews[1].performClick();
		}
	}
	/**
	 * Builds one tab: case 0 the song list with its header card, case 1 the pull-to-refresh
	 * comment list. Both then wire the retry button and append the tab's spinner, title, empty
	 * view and adapter to the per-tab lists, so calls must come as 0 then 1.
	 */
	@SuppressLint("InflateParams") private void initPagerTabs(int i){
		ImageView progressImg=null;
		TextView progressTitle=null;
		LinearLayout noResourcesFound=null;
		TextView nrf_refresh=null;
		BaseAdapter adapter=null;
		switch (i) {
		case 0:
			//listView_Menu_Detail_Header
			View header=LayoutInflater.from(this).inflate(R.layout.menu_detail_list_header,null);
			//初始化页面
			progressImg = (ImageView) this.findViewById(R.id.progress_img1);
			progressTitle = (TextView) this.findViewById(R.id.progress_title1);
			noResourcesFound = (LinearLayout) this.findViewById(R.id.noResourcesFound1);
			nrf_refresh=(TextView)this.findViewById(R.id.nrf_refresh1);
			
			dpi=util.getDPI();
			// The cover image height is half of dpi[0]; for example 1080 gives a 540-pixel-high
			// image.
			int half=(int) (dpi[0]/2.0);
			imageView = (ImageView) header.findViewById(R.id.imageView);
			ViewGroup.LayoutParams layoutParams=imageView.getLayoutParams();
			layoutParams.height=half;
			imageView.setLayoutParams(layoutParams);
			imageUtilForNative.displayFromResource(imageView, R.drawable.image_loading_2);//默认图
			
			authorImg=(CircleImageView)header.findViewById(R.id.authorImg);
			// The condition reduces to dataSwitch being on while currentNetState is not 1. In that
			// case only the bundled default head is shown and nothing is loaded from the network;
			// MyHandler applies the same test to the cover.
			if(BaseConstants.dataSwitch&&(!BaseConstants.dataSwitch||BaseConstants.currentNetState!=1)){
				imageUtilForNative.displayFromResource(authorImg, R.drawable.default_user_head);
			}else{
				manager.displayImage(authorImg,menuModel.getHeadImg(),R.drawable.default_user_head,R.drawable.default_user_head);
			}
			author=(TextView)header.findViewById(R.id.author);
			author.setText(ToolsUtil.isStringNullOrEmpty(menuModel.getUserName())?"佚名":menuModel.getUserName());
			content=(TextView)header.findViewById(R.id.tvContent);
			allContent=(TextView)header.findViewById(R.id.allContent);
			allContent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles between up to 20 lines with no ellipsis and 2 lines ending in an
					// ellipsis, flipping the link text to match.
					if(!isShowAll){
						content.setMaxLines(20);
						content.setEllipsize(null);
						allContent.setText("隐藏");
						isShowAll=true;
					}else{
						content.setMaxLines(2);
						content.setEllipsize(TextUtils.TruncateAt.END);
						allContent.setText("显示");
						isShowAll=false;
					}
				}
			});
			// Each paragraph gets two full-width spaces of indent, at the start and after every
			// newline; an empty description is replaced by fixed placeholder text.
			content.setText(new StringBuilder("　　").append(ToolsUtil.isStringNullOrEmpty(menuModel.getContent())?"该歌单没有介绍文字":menuModel.getContent().replace("\n", "\n　　")).toString());
			
			collection=(LinearLayout) header.findViewById(R.id.collection);
			collectionCount=(TextView)header.findViewById(R.id.collectionCount);
			ivCollection=(ImageView) header.findViewById(R.id.ivCollection);
			collectionCount.setText("收藏 "+String.valueOf(menuModel.getLikecount()));
			// When hideCollectionIcon is set, the collect button is hidden and no listener is
			// attached.
			if(!hideCollectionIcon){
				collection.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// A collected playlist is un-collected without any login check. Otherwise
						// a logged-in user adds it, and a logged-out user gets the login dialog
						// with isCollectionView set, so the click is replayed after login.
						if(!isCollected){
							TalneVioStatistics.onEvent("收藏歌单",getMenuName());
							if( UserConstants.getUserInfo() != null){
								addCollection();//add collection
							}else{
								if ("0000000009".equals("00000000100")) {
									OneKeyLoginDialog verDialog = new OneKeyLoginDialog(MenuDetailActivity.this,handler);
									verDialog.build(true);
								} else {
									LoginDialog dialog=new LoginDialog(MenuDetailActivity.this, handler);
									dialog.buildDialog();
								}
								isCollectionView=true;
							}
						}else{
							deleteCollection();
						}
					}
				});
			}else{
				collection.setVisibility(View.GONE);
			}
			
			praise=(LinearLayout) header.findViewById(R.id.praise);
			praiseCount=(TextView)header.findViewById(R.id.praiseCount);
			ivPraise=(ImageView) header.findViewById(R.id.ivPraise);
			praiseCount.setText("点赞 "+String.valueOf(menuModel.getPraiseCount()));
			// The server decides whether this request adds or removes the praise; the client only
			// needs a login, and it flags isPraiseView when it has to ask for one.
			praise.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if(UserConstants.getUserInfo() != null){
						addOrRemovePraise();												//点赞
					}else{
						if ("0000000009".equals("00000000100")) {
							OneKeyLoginDialog verDialog = new OneKeyLoginDialog(MenuDetailActivity.this,handler);
							verDialog.build(true);
						} else {
							LoginDialog dialog=new LoginDialog(MenuDetailActivity.this, handler);
							dialog.buildDialog();
						}
						isPraiseView=true;
					}
				}
			});
			
			share=(LinearLayout) header.findViewById(R.id.share);
			shareCount=(TextView) header.findViewById(R.id.shareCount);
			shareCount.setText("分享 "+String.valueOf(menuModel.getSharecount()));
			share.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The share button stays disabled until a branch of isLogined re-enables it,
					// so repeated taps cannot stack dialogs while the check is in flight.
					share.setClickable(false);
					isLogined();
				}
			});
			
			listView=(ListView)this.findViewById(R.id.listView1);
			View footerView=LayoutInflater.from(this).inflate(R.layout.talnevio_list_footer, null);
			ImageView footer=(ImageView) footerView.findViewById(R.id.footer);
			ViewGroup.LayoutParams param=footer.getLayoutParams();
			param.width=ViewGroup.LayoutParams.MATCH_PARENT;
			// The footer is full width and dpi[0] / 6.5 high, so 1080 gives 166 pixels after
			// truncation.
			param.height=(int) (util.getDPI()[0]/6.5);
			footer.setLayoutParams(param);
			// The adapter keeps this list object, and getMenuDetailData appends into the same
			// field. Reassigning menuData after this point would detach the list from what the
			// adapter shows.
			menuData=new ArrayList<MenuDetail>();
			adapter= new MenuDetailAdapter(this, menuData);
			listView.setSelector(new ColorDrawable(0));
			listView.addFooterView(footerView);
			// The header view makes list row i+1 show menuData item i, which is why every row
			// lookup below adds one.
			listView.addHeaderView(header);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {												//ListView的滚动监听事件
				@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
				@Override public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// The playing row is visible when playingPosition+1 lies between the first and
					// last visible rows; its child index is playingPosition - first + 1. For
					// example, item 4 with row 3 first visible is child 2. The button is repainted
					// only once, after executeOnScroll was set while the row was hidden.
					if(playingPosition>=0&&playingPosition<menuData.size()&&(playingPosition+1)<=listView.getLastVisiblePosition()&&(playingPosition+1)>=listView.getFirstVisiblePosition()){	//正在播放的条目可见时刷新其播放按钮
						if(executeOnScroll){
							executeOnScroll=false;
							PlayButton startView=(PlayButton) listView.getChildAt(playingPosition-listView.getFirstVisiblePosition()+1).findViewById(R.id.buttonPlay);
							if(buffering){
								startView.setVisibility(View.VISIBLE);
								startView.start();
							}else if(isPlaying){
								startView.setVisibility(View.VISIBLE);
								startView.prepared();
							}else{
								startView.setVisibility(View.GONE);
								startView.reset();
							}
						}
					}else if(playingPosition>=0){                    //不可见时，待其重新可见再刷新
						executeOnScroll=true;
					}
					
				}
			});
			break;
		case 1:
			//初始化页面
			progressImg = (ImageView) this.findViewById(R.id.progress_img);
			progressTitle = (TextView) this.findViewById(R.id.progress_title);
			noResourcesFound = (LinearLayout) this.findViewById(R.id.noResourcesFound);
			nrf_refresh=(TextView)this.findViewById(R.id.nrf_refresh);
			
			listViewParent=(RelativeLayout) this.findViewById(R.id.listViewParent);
			commentLikeCount=(TextView)findViewById(R.id.commentLikeCount);				//顶
			commentUnlikeCount=(TextView)findViewById(R.id.commentUnlikeCount);			//踩
			commentContent=(TextView)findViewById(R.id.commentContent);
			commentContent.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					openCommentSubmit(null);
				}
			});
			pullDownView = (PullToRefreshListView) this.findViewById(R.id.pull_down_view);
			pullDownView.setOnRefreshListener2(this);
			// This local listView shadows the field, so the field keeps pointing at the song list
			// that the playback methods use.
			ListView listView=pullDownView.getRefreshableView();
			listView.setSelector(new ColorDrawable(0));
			adapter=new CommentAdapter(this, commentData);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicked position is taken as one past the comment index, so position 1
					// replies to commentData item 0.
					openCommentSubmit(commentData.get(position - 1));			//回复这条评论
				}
			});
			break;
		}
		// The retry button acts on the currently selected tab (selectItem), not on the tab it was
		// created for: it hides that tab's content, shows its spinner and reloads it through
		// getData.
		nrf_refresh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                    noResourcesFounds.get(selectItem).setVisibility(View.GONE);
                    if(selectItem==0){
                    	listView.setVisibility(View.GONE);
                    }else if(selectItem==1){
                    	listViewParent.setVisibility(View.GONE);
                    }
                    progressImgs.get(selectItem).startAnimation(rotate);
                    progressImgs.get(selectItem).setVisibility(View.VISIBLE);
                    progressTitles.get(selectItem).setVisibility(View.VISIBLE);
                    getData();
            }

	    });
		// Both spinners start at once because both tabs begin loading in onCreate.
		progressImg.startAnimation(rotate);
		progressImgs.add(progressImg);
		progressTitles.add(progressTitle);
		noResourcesFounds.add(noResourcesFound);
		adapters.add(adapter);
	}
	/**
	 * Without a login, this opens the login dialog and returns. isCommentView is set only for a
	 * new comment, so after login a pending reply is not reopened. With a login it starts
	 * CommentSubmitActivity with request code 165, adding the target comment's id, user name and
	 * text for replies.
	 */
	private void openCommentSubmit(Comment replyTo){										//写评论或回复，须先登录
		if(UserConstants.getUserInfo()==null){
			LoginDialog dialog=new LoginDialog(MenuDetailActivity.this, handler);
			dialog.buildDialog();
			isCommentView=replyTo==null;
			return;
		}
		Intent intent=new Intent(this, CommentSubmitActivity.class);
		intent.putExtra("id", menuModel.getUuid());
		intent.putExtra("type", CommentEnum.Musics.name());
		if(replyTo!=null){
			intent.putExtra("commentId", replyTo.getId());
			intent.putExtra("replyUsername", replyTo.getUserName());
			intent.putExtra("replyContent", replyTo.getContent());
		}
		startActivityForResult(intent, 165);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {	//区分情况返回结果:分别对应评论页面|第三方登录授权
		// After a successful post, the page is reset and the list cleared, so getCommentData takes
		// its empty-list branch and shows page 0 again. getData reloads whichever tab is selected.
		if(requestCode==165){
			if(data!=null&&data.getBooleanExtra("success", false)){
				downOrUpstate=0;
				page=0;
				commentData.clear();
				adapters.get(1).notifyDataSetChanged();
				getData();
			}
		}else{
	        // Any other request code is handed to the UMeng SSO handler registered for it, if
	        // there is one, to finish a third-party authorization.
	        UMSsoHandler ssoHandler = UserConstants.mController.getConfig().getSsoHandler(requestCode) ;
	        if(ssoHandler != null){
	           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	        }
		}
	}
	/**
	 * The child views of main_tab are the tab indicators, in the same order as textViews. The
	 * selected one is coloured and the others are grey text on a transparent background.
	 */
	private void changeTab(int item) {
		for (int i = 0; i < textViews.length; i++) {
			if (i == item) {
				textViews[i].setTextColor(Color.parseColor("#FF4742"));
				main_tab.getChildAt(i).setBackgroundColor(Color.parseColor("#FF4742"));
			} else {
				textViews[i].setTextColor(Color.parseColor("#666666"));
				main_tab.getChildAt(i).setBackgroundColor(0);
			}
		}
	}
	/**
	 * Only the two tab labels use this listener. The panels are swapped and animated only when the
	 * tab actually changes, and lastSelectItem is updated on every tab click.
	 */
	@Override public void onClick(View v) {
		for (int i = 0; i < textViews.length; i++) {
			if (v.getId() == textViews[i].getId()) {
				selectItem=i;
				changeTab(selectItem);
				switch (selectItem) {
				case 0:
					if(selectItem!=lastSelectItem){
						commentView.setVisibility(View.GONE);
						commentView.startAnimation(menuOutFromLeft);
						contentView.setVisibility(View.VISIBLE);
						contentView.startAnimation(menuInFromLeft);
					}
					break;
				case 1:
					if(selectItem!=lastSelectItem){
						contentView.setVisibility(View.GONE);
						contentView.startAnimation(menuOutFromRight);
						commentView.setVisibility(View.VISIBLE);
						commentView.startAnimation(menuInFromRight);
					}
					break;
				}
				lastSelectItem=i;
				break;
			}
		}
	}
	private void getData(){
		switch (selectItem) {
		case 0:
			getMenuDetailData();
			break;
		case 1:
			getCommentData();
			break;
		}
	}
	/**
	 * The reply's message field is itself a JSON string holding count, likeCount, dontlikeCount
	 * and list. Every path ends by posting a message with arg1 1, so the comment spinner is always
	 * cleared.
	 */
	private void getCommentData(){
		AjaxParams params=new AjaxParams();
		params.put("type",CommentEnum.Musics.name());
		params.put("page",String.valueOf(page));
		params.put("uuid", menuModel.getUuid());
		LogUtil.info("uuid="+menuModel.getUuid());
		finalHttp.post("http://api.ringtone.example/iface/comment/list", null, params,null, new AjaxCallBack<String>() {
			@Override public void onSuccess(String t) {
				LogUtil.error("getCommentData onSuccess="+t);
				String state="";
				JSONObject  mJSONObject = null;
				String message="";
				try {
					mJSONObject = new JSONObject(t);
					state = mJSONObject.getString("code");
					message = mJSONObject.getString("message");
				} catch (JSONException e) {
					Message msg=new Message();
					msg.what=100000;
					msg.arg1=1;
					handler.sendMessage(msg);
					return;
				}
				if("SUCCESS".equals(state)){
					final int count;
					final int likeCount;
					final int dontLikeCount;
					String listStr="";
					try{
						JSONObject jsonObject=new JSONObject(message);
						count=jsonObject.getInt("count");
						likeCount=jsonObject.getInt("likeCount");
						dontLikeCount=jsonObject.getInt("dontlikeCount");
						listStr=jsonObject.getString("list");
					}catch(JSONException e){
						Message msg=new Message();
						msg.what=100000;
						msg.arg1=1;
						handler.sendMessage(msg);
						return;
					}
					// The counts are written to the views through the handler, on the main thread.
					handler.post(new Runnable() {
						@Override public void run() {
							textViews[1].setText("评论（"+count+"）");
							commentLikeCount.setText(""+likeCount);
							commentUnlikeCount.setText(""+dontLikeCount);
						}
					});
					List<Comment> list=null;
					try{
						// A malformed list leaves list null. Nothing is then added, but the
						// handler message below is still sent.
						list=gson.fromJson(listStr, new TypeToken<List<Comment>>(){}.getType());
					}catch(JsonSyntaxException e){}
					// When no comments are loaded yet, the page is appended and 100000 runs the
					// full empty-state check. Otherwise a refresh (state 2) clears the old list
					// and sends 100001, which becomes 100000. A next-page load sends 100002, which
					// only notifies the adapter, and shows a toast if the page came back empty.
					if(commentData.size()==0){
						if(list!=null){
							commentData.addAll(list);
						}
						Message msg=new Message();
						msg.what=100000;
						msg.arg1=1;
						handler.sendMessage(msg);
					}else{
						Message msg=new Message();
						if (downOrUpstate == 2) {//refresh
							commentData.clear();
							msg.what=100001;
						} else {
							msg.what=100002;
							if(list!=null&&list.size()==0){
								ToolsUtil.makeToast(MenuDetailActivity.this, "下面没有了");
							}
						}
						msg.arg1=1;
						if(list!=null){
							commentData.addAll(list);
						}
						handler.sendMessage(msg);
					}
				}else{
					// A failed next-page load undoes the increment from onPullUpToRefresh2. For
					// example, a failure on page 3 drops page back to 2, so the next pull-up asks
					// for page 3 again.
					if(downOrUpstate==1&&page>0)page--;
					Message msg=new Message();
					msg.what=100000;
					msg.arg1=1;
					handler.sendMessage(msg);
				}
			}
			@Override public void onFailure(String targetUrl, int errorNo, String strMsg) {
				LogUtil.error("getCommentData onFailure="+strMsg+" ("+errorNo+")");
				if(downOrUpstate==1&&page>0)page--;
				if(errorNo==0)ToolsUtil.makeToast(MenuDetailActivity.this, "网络好像不太给力哦");
				Message msg=new Message();
				msg.what=100000;
				msg.arg1=1;
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * The reply's message holds JSON strings "detail" (the songs) and "img" (the cover images),
	 * parsed with Gson and appended to menuData and imgData. Every path, including Gson syntax
	 * errors, ends with message 100000 and arg1 0, so the song spinner is always cleared.
	 */
	private void getMenuDetailData() {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menuModel.getUuid());
		finalHttp.post("http://api.ringtone.example/iface/collections_detail", ajaxParams, new AjaxCallBack<String>() {
			@Override public void onSuccess(String t) {
				LogUtil.error("getMenuDetailData onSuccess="+t);
				String state="";
				JSONObject mJSONObject = null;
				String message="";
				try {
					mJSONObject = new JSONObject(t);
					state = mJSONObject.getString("code");
					message = mJSONObject.getString("message");
				} catch (JSONException e) {
					Message msg=new Message();
					msg.what=100000;
					msg.arg1=0;
					handler.sendMessage(msg);
					return;
				}
				if("SUCCESS".equals(state)){
					List<MenuDetail> detail=null;
					List<MenuDetailTitleImg> detailTitleImg=null;
					try{
						JSONObject jsonObject=new JSONObject(message);
						String detailStr=jsonObject.getString("detail");
						String imgStr=jsonObject.getString("img");
						detail=gson.fromJson(detailStr, new TypeToken<List<MenuDetail>>(){}.getType());
						detailTitleImg=gson.fromJson(imgStr, new TypeToken<List<MenuDetailTitleImg>>(){}.getType());
					}catch (JSONException e) {
						Message msg=new Message();
						msg.what=100000;
						msg.arg1=0;
						handler.sendMessage(msg);
						return;
					}catch(JsonSyntaxException e){}
					if(detail!=null){
						menuData.addAll(detail);
					}
					if(detailTitleImg!=null){
						imgData.addAll(detailTitleImg);
					}
					Message msg=new Message();
					msg.what=100000;
					msg.arg1=0;
					handler.sendMessage(msg);
				}else{
					Message msg=new Message();
					msg.what=100000;
					msg.arg1=0;
					handler.sendMessage(msg);
				}
			}
			@Override public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("getMenuDetailData onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)ToolsUtil.makeToast(MenuDetailActivity.this, "网络好像不太给力哦");
				Message msg=new Message();
				msg.what=100000;
				msg.arg1=0;
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * Clears buffering and aligns lastPosition, then on the handler thread shows the playing row's
	 * button as prepared with its progress ring reset. Nothing happens if the row is off screen.
	 */
	public void startPlay() {
		LogUtil.error("startPlay()");
		buffering=false;
		lastPosition=playingPosition;
		handler.post(new Runnable() {
			@Override public void run() {
				LogUtil.error("调用开始播放");
				if(playingPosition>=0&&playingPosition<menuData.size()&&(playingPosition+1)<=listView.getLastVisiblePosition()&&(playingPosition+1)>=listView.getFirstVisiblePosition()){
					PlayButton startView=(PlayButton) listView.getChildAt(playingPosition-listView.getFirstVisiblePosition()+1).findViewById(R.id.buttonPlay);
					startView.setVisibility(View.VISIBLE);
					startView.cusview.reset();
					LogUtil.info("prepared, playingPosition="+playingPosition);
					startView.prepared();
				}
			}
		});
	}
	/**
	 * Setting lastPosition to -1 keeps updateProgress from calling start2 again. The visible
	 * playing row's button is hidden and reset, but playingPosition is left as it is.
	 */
	public void stopPlay(final String errorMsg) {															//停止播放
		if(errorMsg!=null){
			ToolsUtil.makeToast(this, errorMsg);
		}
		LogUtil.error("stopPlay()");
		isPlaying=false;
		lastPosition=-1;
		handler.post(new Runnable() {
			@Override public void run() {
				if(playingPosition>=0&&playingPosition<menuData.size()&&(playingPosition+1)<=listView.getLastVisiblePosition()&&(playingPosition+1)>=listView.getFirstVisiblePosition()){
					PlayButton startView=(PlayButton) listView.getChildAt(playingPosition-listView.getFirstVisiblePosition()+1).findViewById(R.id.buttonPlay);
					startView.setVisibility(View.GONE);
					startView.reset();
				}
			}
		});
	}
	public void failurePlay(int errorNo,int msg) {
		LogUtil.error("failurePlay()");
		// The error code and message arguments are not used; the user always sees the same toast.
		ToolsUtil.makeToast(MenuDetailActivity.this, "歌曲播放失败");
		stopPlay(null);
	}
	/**
	 * start2 runs only when lastPosition still equals playingPosition. The receiver sets them
	 * equal just before calling, so a progress broadcast for this list always triggers it, while
	 * the ring value is applied only within 0 to 100.
	 */
	private void updateProgress(final int progress) {
		handler.post(new Runnable() {
			@Override public void run() {
				if(playingPosition>=0&&playingPosition<menuData.size()&&(playingPosition+1)<=listView.getLastVisiblePosition()&&(playingPosition+1)>=listView.getFirstVisiblePosition()){
					PlayButton startView=(PlayButton) listView.getChildAt(playingPosition-listView.getFirstVisiblePosition()+1).findViewById(R.id.buttonPlay);
					startView.setVisibility(View.VISIBLE);
					if(lastPosition==playingPosition)startView.start2();
					if(0<=progress&&progress<=100){
						startView.cusview.setProgress(progress);
					}
				}
			}
		});
	}
	@Override protected void onDestroy() {
		unregisterReceiver(receiver);
		// Removes this activity from ScreenManager's stack without calling finish, since the
		// system is already destroying it.
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}
	/**
	 * Repaints only the playing row, and only while it is on screen. The button is reset and then
	 * shown as started when buffering, as prepared when playing, or hidden otherwise. Callers that
	 * clear playingPosition must call this first.
	 */
	private void setInit(){
		if(playingPosition>=0&&playingPosition<menuData.size()&&(playingPosition+1)<=listView.getLastVisiblePosition()&&(playingPosition+1)>=listView.getFirstVisiblePosition()){
			View startView=listView.getChildAt(playingPosition-listView.getFirstVisiblePosition()+1);
			if(startView!=null){
				PlayButton playButton=(PlayButton) startView.findViewById(R.id.buttonPlay);
				playButton.reset();
				if(buffering){
					playButton.setVisibility(View.VISIBLE);
					playButton.start();
				}else if(isPlaying){
					playButton.setVisibility(View.VISIBLE);
					playButton.prepared();
				}else{
					playButton.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * Queues menuData from the given index to the end; for example index 2 of a 5-song list plays
	 * 3 songs, and an index at or past the size queues none. The visible row is reset before
	 * playingPosition is cleared, and the current player is destroyed and its callback removed
	 * before the new list starts under this playlist's uuid, title and id 14.
	 */
	public void startPlayingList(int position){																	//从指定位置起连续播放歌单
		List<MusicInfo> urls=new ArrayList<MusicInfo>();
		for(int i=position;i<menuData.size();i++){
			urls.add(MusicModelConvertTool.getMusicInfo(menuData.get(i)));
		}
		//初始化播放状态
		buffering=false;
		isPlaying=false;
		setInit();
		playingPosition=-1;
		lastPosition=playingPosition;
		UserConstants.getPlayer(this).destroyPlaying();
		UserConstants.getPlayer(this).setCallBack(null);
		UserConstants.getPlayer(this).playListUrls(urls, menuModel.getUuid(), menuModel.getTitle(),14);
		// A playlist opened from the play history is not added to it again.
		if(!playingHistory){
			ToolsUtil.addPlayingHistory(MenuDetailActivity.this, menuModel);
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume and pause calls are paired, one in onResume and one in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	private void isCollected(){
		// Only a reply of SUCCESS with message "1" marks the playlist collected. Any other reply,
		// a parse error or a failure leaves isCollected false and the icon unchanged.
		if( UserConstants.getUserInfo() != null){
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("paperId", menuModel.getUuid());
			ajaxParams.put("type", MagazineEnum.COLLECTIONS.name());
			List<Header> listHeader = new ArrayList<Header>();
			listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
			Header[] headers = new Header[listHeader.size()];
			listHeader.toArray(headers);
			finalHttp.post("https://api.ringtone.example/iface/token/like/existsLikePaper", headers, ajaxParams, null, new AjaxCallBack<String>() {
				@Override public void onSuccess(String t) {
					LogUtil.error("isCollected onSuccess="+t);
					String state="";
					JSONObject mJSONObject = null;
					String message="";
					try {
						mJSONObject = new JSONObject(t);
						state = mJSONObject.getString("code");
						message = mJSONObject.getString("message");
					} catch (JSONException e) {return;}
					if ("SUCCESS".equals(state)) {
						if("1".equals(message)){
							isCollected=true;
							handler.post(new Runnable() {
								public void run() {
									ivCollection.setImageResource(R.drawable.menu_detail_collected);
								}
							});
						}
					}
				}
				@Override public void onFailure(String s, int errorNo, String strMsg) {
					LogUtil.error("isCollected onFailure="+strMsg+" ("+errorNo+")");
				}
			});
		}
	}
	/**
	 * Expects a logged-in user, because the token header dereferences getUserInfo.
	 */
	private void addCollection(){
		//点击收藏按钮
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menuModel.getUuid());
		ajaxParams.put("type", MagazineEnum.COLLECTIONS.name());
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("https://api.ringtone.example/iface/token/likepaper", headers, ajaxParams, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("addCollection onSuccess="+t);
				String state="";
				JSONObject mJSONObject = null;
				try {
					mJSONObject = new JSONObject(t);
					state = mJSONObject.getString("code");
				} catch (JSONException e) {
					ToolsUtil.makeToast(MenuDetailActivity.this, "添加到收藏列表失败");
					return;
				}
				// SUCCESS and S010 are both treated as collected. The local count goes up by one
				// and the new number is broadcast with broadcastType and position, so other
				// screens can update the same item.
				if ("SUCCESS".equals(state)||"S010".equals(state)) {
					ToolsUtil.makeToast(MenuDetailActivity.this, "已加入收藏列表");
					handler.post(new Runnable() {
						@Override
						public void run() {
							isCollected=true;
							ivCollection.setImageResource(R.drawable.menu_detail_collected);
							menuModel.setLikecount(menuModel.getLikecount()+1);
							collectionCount.setText("收藏 "+menuModel.getLikecount());
							Intent intent=new Intent("com.talnevio.menuCollectionChanged");
							intent.putExtra("broadcastType", broadcastType);
							intent.putExtra("position", position);
							intent.putExtra("num", menuModel.getLikecount());
							sendBroadcast(intent);
						}
					});
				} else if ("S008".equals(state)) {
					// S008 makes the client forget the user, both in memory and through
					// UserHelper's stored copy. It then asks for a new login and sets
					// isCollectionView, so the collect click is retried once the login succeeds.
					UserConstants.setUserInfo(null);
					/* 清空当前登录的用户 */
					new UserHelper(MenuDetailActivity.this).clearUserInfo();
					if ("0000000009".equals("00000000100")) {
						ToolsUtil.makeToast(MenuDetailActivity.this, "您的登录状态已失效，正在重新登录");
						OneKeyLoginDialog vindicateDialog = new OneKeyLoginDialog(MenuDetailActivity.this,handler);
						vindicateDialog.build(true);
					} else {
						ToolsUtil.makeToast(MenuDetailActivity.this, "您的登录状态已失效，请重新登录");
						LoginDialog dialog=new LoginDialog(MenuDetailActivity.this, handler);
						dialog.buildDialog();
					}
					isCollectionView=true;
				} else{
					ToolsUtil.makeToast(MenuDetailActivity.this, "添加到收藏列表失败");
				}
			}
			@Override public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("addCollection onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)ToolsUtil.makeToast(MenuDetailActivity.this, "网络好像不太给力哦");
				else ToolsUtil.makeToast(MenuDetailActivity.this, "添加到收藏列表失败");
			}
		});
	}
	private void isPraised(){
		// Only a reply of SUCCESS with message "true" switches the icon to praised; nothing else
		// here records the praise state.
		if( UserConstants.getUserInfo() != null){
			AjaxParams ajaxParams = new AjaxParams();
			ajaxParams.put("uuid", menuModel.getUuid());
			List<Header> listHeader = new ArrayList<Header>();
			listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
			Header[] headers = new Header[listHeader.size()];
			listHeader.toArray(headers);
			finalHttp.post("https://api.ringtone.example/iface/token/publicity_collections/praise/exists", headers, ajaxParams, null, new AjaxCallBack<String>() {
				@Override public void onSuccess(String t) {
					LogUtil.error("isPraised onSuccess="+t);
					String state="";
					JSONObject mJSONObject = null;
					String message="";
					try {
						mJSONObject = new JSONObject(t);
						state = mJSONObject.getString("code");
						message = mJSONObject.getString("message");
					} catch (JSONException e) {return;}
					if ("SUCCESS".equals(state)) {
						if("true".equals(message)){
							handler.post(new Runnable() {
								public void run() {
									ivPraise.setImageResource(R.drawable.menu_detail_praised);
								}
							});
						}
					}
				}
				@Override public void onFailure(String s, int errorNo, String strMsg) {
					LogUtil.error("isPraised onFailure="+strMsg+" ("+errorNo+")");
				}
			});
		}
	}
	/**
	 * Expects a logged-in user, because the token header dereferences getUserInfo. The server
	 * toggles the praise and answers "ADD" or "DEL"; the local count moves by one in that
	 * direction and is broadcast like the collection count.
	 */
	private void addOrRemovePraise(){
		//点赞或取消点赞
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menuModel.getUuid());
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("https://api.ringtone.example/iface/token/publicity_collections/praise", headers, ajaxParams, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("addOrRemovePraise onSuccess="+t);
				String state="";
				JSONObject mJSONObject = null;
				String message="";
				try {
					mJSONObject = new JSONObject(t);
					state = mJSONObject.getString("code");
					message=mJSONObject.getString("message");
				} catch (JSONException e) {
					ToolsUtil.makeToast(MenuDetailActivity.this, "操作不成功，请稍后重试");
					return;
				}
				if ("SUCCESS".equals(state)) {
					if("ADD".equals(message)){
						ToolsUtil.makeToast(MenuDetailActivity.this, "点赞成功");
						handler.post(new Runnable() {
							@Override
							public void run() {
								ivPraise.setImageResource(R.drawable.menu_detail_praised);
								menuModel.setPraiseCount(menuModel.getPraiseCount()+1);
								praiseCount.setText("点赞 "+menuModel.getPraiseCount());
								Intent intent=new Intent("com.talnevio.menuPraiseChanged");
								intent.putExtra("broadcastType", broadcastType);
								intent.putExtra("position", position);
								intent.putExtra("num", menuModel.getPraiseCount());
								sendBroadcast(intent);
							}
						});
					}else if("DEL".equals(message)){
						ToolsUtil.makeToast(MenuDetailActivity.this, "点赞已取消");
						handler.post(new Runnable() {
							@Override
							public void run() {
								ivPraise.setImageResource(R.drawable.menu_detail_praise_press);
								menuModel.setPraiseCount(menuModel.getPraiseCount()-1);
								praiseCount.setText("点赞 "+menuModel.getPraiseCount());
								Intent intent=new Intent("com.talnevio.menuPraiseChanged");
								intent.putExtra("broadcastType", broadcastType);
								intent.putExtra("position", position);
								intent.putExtra("num", menuModel.getPraiseCount());
								sendBroadcast(intent);
							}
						});
					}else{
						ToolsUtil.makeToast(MenuDetailActivity.this, "操作不成功，请稍后重试");
					}
				} else if ("S008".equals(state)) {
					// Same expired-login handling as addCollection, except that isPraiseView is
					// the flag set for the replay.
					UserConstants.setUserInfo(null);
					/* 清空当前登录的用户 */
					new UserHelper(MenuDetailActivity.this).clearUserInfo();
					if ("0000000009".equals("00000000100")) {
						ToolsUtil.makeToast(MenuDetailActivity.this, "您的登录状态已失效，正在重新登录");
						OneKeyLoginDialog vindicateDialog = new OneKeyLoginDialog(MenuDetailActivity.this,handler);
						vindicateDialog.build(true);
					} else {
						ToolsUtil.makeToast(MenuDetailActivity.this, "您的登录状态已失效，请重新登录");
						LoginDialog dialog=new LoginDialog(MenuDetailActivity.this, handler);
						dialog.buildDialog();
					}
					isPraiseView=true;
				} else{
					ToolsUtil.makeToast(MenuDetailActivity.this, "操作不成功，请稍后重试");
				}
			}
			@Override public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("addOrRemovePraise onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)ToolsUtil.makeToast(MenuDetailActivity.this, "网络好像不太给力哦");
				else ToolsUtil.makeToast(MenuDetailActivity.this, "操作不成功，请稍后重试");
			}
		});
	}
	private void isLogined(){
		// Every path re-enables the share button and opens the share dialog. A logged-out user
		// gets it at once; a logged-in user gets it after the token check returns, whatever its
		// code, or fails.
		if( UserConstants.getUserInfo() == null){
			/* 没有登录 弹出分享对话框 */
			share.setClickable(true);
			ShareDialog shareDialog=new ShareDialog(MenuDetailActivity.this,MusicModelConvertTool.getShareModel(menuModel),UserConstants.getUserInfo());
			shareDialog.buildDialog("歌单分享");
		}else{
			List<Header> listHeader = new ArrayList<Header>();
			listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
			Header[] headers = new Header[listHeader.size()];
			listHeader.toArray(headers);
			finalHttp.get("https://api.ringtone.example/iface/token/logined", headers, null, new AjaxCallBack<String>() {
				@Override public void onSuccess(String t) {
					LogUtil.error("isLogined onSuccess="+t);
					String state="";
					JSONObject mJSONObject = null;
					try {
						mJSONObject = new JSONObject(t);
						state = mJSONObject.getString("code");
					} catch (JSONException e) {
						share.setClickable(true);
						ShareDialog shareDialog=new ShareDialog(MenuDetailActivity.this, MusicModelConvertTool.getShareModel(menuModel), UserConstants.getUserInfo());
						shareDialog.buildDialog("歌单分享");
						return;
					}
					if ("SUCCESS".equals(state)) {
						share.setClickable(true);
					}else{
						share.setClickable(true);
					}
					ShareDialog shareDialog=new ShareDialog(MenuDetailActivity.this, MusicModelConvertTool.getShareModel(menuModel), UserConstants.getUserInfo());
					shareDialog.buildDialog("歌单分享");
				}
				@Override public void onFailure(String s, int errorNo, String strMsg) {
					LogUtil.error("isLogined onFailure="+strMsg+" ("+errorNo+")");
					share.setClickable(true);
					ShareDialog shareDialog=new ShareDialog(MenuDetailActivity.this, MusicModelConvertTool.getShareModel(menuModel), UserConstants.getUserInfo());
					shareDialog.buildDialog("歌单分享");
				}
			});
		}
	}
	/**
	 * Unlike addCollection, this sends the PAPER type and has no expired-login branch: any code
	 * other than SUCCESS only shows a failure toast. It also expects getUserInfo to be non-null
	 * for the token header.
	 */
	private void deleteCollection(){
		//取消收藏
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menuModel.getUuid());
		ajaxParams.put("type", LoveModelEnum.PAPER.name());
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("https://api.ringtone.example/iface/token/removelike", headers, ajaxParams, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("deleteCollection onSuccess="+t);
				String state="";
				JSONObject mJSONObject = null;
				try {
					mJSONObject = new JSONObject(t);
					state = mJSONObject.getString("code");
				} catch (JSONException e) {
					ToolsUtil.makeToast(MenuDetailActivity.this, "取消收藏失败，请稍后重试");
					return;
				}
				if ("SUCCESS".equals(state)) {
					ToolsUtil.makeToast(MenuDetailActivity.this, "已取消收藏");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Mirrors the add case: the flag and icon are reset, the count goes
							// down by one and the new number is broadcast.
							isCollected=false;
							ivCollection.setImageResource(R.drawable.menu_detail_collection);
							menuModel.setLikecount(menuModel.getLikecount()-1);
							collectionCount.setText("收藏 "+menuModel.getLikecount());
							Intent intent=new Intent("com.talnevio.menuCollectionChanged");
							intent.putExtra("broadcastType", broadcastType);
							intent.putExtra("position", position);
							intent.putExtra("num", menuModel.getLikecount());
							sendBroadcast(intent);
						}
					});
				} else {
					ToolsUtil.makeToast(MenuDetailActivity.this, "取消收藏失败，请稍后重试");
				}
			}
			@Override public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("deleteCollection onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)ToolsUtil.makeToast(MenuDetailActivity.this, "网络好像不太给力哦");
				else ToolsUtil.makeToast(MenuDetailActivity.this, "取消收藏失败，请稍后重试");
			}
		});
	}
	/**
	 * Read-only views of the playback state kept by the receiver and the play methods.
	 */
	public boolean isBuffering() {
		return buffering;
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	public int getPlayingPosition() {
		return playingPosition;
	}
	/**
	 * Pull-down restarts at page 0 with state 2, so a success replaces the comment list. getData
	 * loads whichever tab is selected.
	 */
	@Override public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// 刷新
		downOrUpstate=2;
		page=0;
		getData();
	}
	/**
	 * The page is incremented before the request, and the failure paths in getCommentData
	 * decrement it again.
	 */
	@Override public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
		// 加载下一页
		downOrUpstate=1;
		page++;
		getData();
	}
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive; once it has been collected, messages are dropped.
	 */
	static class MyHandler extends Handler{
		private WeakReference<MenuDetailActivity> reference;
		public MyHandler(MenuDetailActivity activity){
			super();
			reference=new WeakReference<MenuDetailActivity>(activity);
		}
		@Override public void handleMessage(Message msg) {
			MenuDetailActivity activity=reference.get();
			if(activity==null){
				return;
			}
			switch(msg.what){
			// 100000 always refreshes the cover from the first imgData entry, for either tab,
			// before notifying the adapter chosen by arg1. Tab 0 then hides its spinner and shows
			// the list or the empty view; tab 1 also completes the pull-to-refresh.
			case 100000:
				if(activity.imgData.size()!=0&&!ToolsUtil.isStringNullOrEmpty(activity.imgData.get(0).getUrl())){
					if(BaseConstants.dataSwitch&&(!BaseConstants.dataSwitch||BaseConstants.currentNetState!=1)){
						activity.imageUtilForNative.displayFromResource(activity.imageView, R.drawable.image_loading_2);
					}else{
						activity.manager.displayImage(activity.imageView, activity.imgData.get(0).getUrl(), R.drawable.image_loading_2, R.drawable.image_load_failure_2);
					}
				}else{
					activity.imageUtilForNative.displayFromResource(activity.imageView, R.drawable.image_load_failure_2);
				}
				((BaseAdapter)activity.adapters.get(msg.arg1)).notifyDataSetChanged();
				switch (msg.arg1) {
				case 0:
					activity.progressImgs.get(0).setVisibility(View.GONE);
					activity.progressImgs.get(0).clearAnimation();
					activity.progressTitles.get(0).setVisibility(View.GONE);
					if(activity.menuData.size()==0){
						activity.listView.setVisibility(View.GONE);
						activity.noResourcesFounds.get(0).setVisibility(View.VISIBLE);
					}else{
						activity.noResourcesFounds.get(0).setVisibility(View.GONE);
						activity.listView.setVisibility(View.VISIBLE);
						//恢复正在播放条目的状态
						if(activity.menuData.size()!=0&&14==UserConstants.getPlayer(activity).getPlayingActivity()&&activity.menuModel.getUuid().equals(UserConstants.getPlayer(activity).getListId())){
							MenuDetail playingMusic=null;
							int playPosition=-1;
							for (int i = 0; i < activity.menuData.size(); i++) {
								if(activity.menuData.get(i).getMusicUUID().equals(UserConstants.getPlayer(activity).getMusicId())){
									playingMusic=activity.menuData.get(i);
									playPosition=i;
									break;
								}
							}
							switch (UserConstants.getPlayer(activity).getPlayState()) {
							case AudioTrackPlayer.PLAYSTATE_PLAYING:
								if(playingMusic!=null){
									activity.playingPosition=playPosition;
									activity.lastPosition=playPosition;
									activity.buffering=false;
									activity.isPlaying=true;
									activity.setInit();
								}
								break;
							case AudioTrackPlayer.PLAYSTATE_BUFFERING:
								if(playingMusic!=null){
									activity.playingPosition=playPosition;
									activity.lastPosition=playPosition;
									activity.buffering=true;
									activity.isPlaying=true;
									activity.setInit();
								}
								break;
							}
						}
					}
					break;
				case 1:
					activity.pullDownView.onRefreshComplete();
					activity.progressImgs.get(1).setVisibility(View.GONE);
					activity.progressImgs.get(1).clearAnimation();
					activity.progressTitles.get(1).setVisibility(View.GONE);
					if(activity.commentData.size()==0){
						activity.listViewParent.setVisibility(View.GONE);
						activity.noResourcesFounds.get(1).setVisibility(View.VISIBLE);
					}else{
						activity.noResourcesFounds.get(1).setVisibility(View.GONE);
						activity.listViewParent.setVisibility(View.VISIBLE);
					}
					break;
				}
				break;
			// 100001 is resent as 100000 with the same arg1, so a refresh goes through the full
			// empty-state handling.
			case 100001:
				Message message = new Message();
				message.what = 100000;
				message.arg1 = msg.arg1;
				sendMessage(message);
				break;
			// 100002 skips the empty-state checks: appending a further page only needs a redraw
			// and the end of the pull-up animation.
			case 100002:
				((BaseAdapter)activity.adapters.get(msg.arg1)).notifyDataSetChanged();
				activity.pullDownView.onRefreshComplete();
				break;
			// 100020 replays at most one pending action after a login, in the order collect,
			// praise, comment, then redraws the song list with head image refresh disabled. 100022
			// drops all pending actions.
			case 100020:
				//登录成功后继续之前的操作
				if(activity.isCollectionView){
					activity.collection.performClick();
					activity.isCollectionView=false;
				}else if(activity.isPraiseView){
					activity.praise.performClick();
					activity.isPraiseView=false;
				}else if(activity.isCommentView){
					activity.commentContent.performClick();
					activity.isCommentView=false;
				}
				((MenuDetailAdapter)activity.adapters.get(0)).disableHeadImgRefresh();
				((MenuDetailAdapter)activity.adapters.get(0)).notifyDataSetChanged();
				break;
			case 100022:
				activity.isCollectionView=false;
				activity.isPraiseView=false;
				activity.isCommentView=false;
				break;
			// 100131 reopens the login dialog with this handler, so its results come back here.
			case 100131:
				LoginDialog dialog=new LoginDialog(activity, this);
				dialog.buildDialog();
				break;
			// 100160 and 100161 only set and clear isEggDialogShow, the flag that
			// isEggDialogShow() returns.
			case 100160:
				activity.isEggDialogShow=true;
				break;
			case 100161:
				activity.isEggDialogShow=false;
				break;
			}
		}
	}
	public boolean isEggDialogShow() {
		return isEggDialogShow;
	}
	public void setEggDialogShow(boolean isEggDialogShow) {
		this.isEggDialogShow = isEggDialogShow;
	}
	public Menu getMusicMenuModel() {
		return menuModel;
	}
	/**
	 * Uses the same order as the stop broadcast: the row is repainted while playingPosition still
	 * points at it, and only then is the index cleared.
	 */
	public void resetPlayingPosition() {
		buffering=false;
		isPlaying=false;
		setInit();
		playingPosition=-1;
		lastPosition=playingPosition;
	}
	/**
	 * Always returns a wrapper object. Its detail is null and its position -1 when no songs are
	 * loaded, when the player is not on this playlist (id 14 and the same list id), or when no
	 * song has that music id.
	 */
	private MenuDetailAndPosition getMenuDetailAndPosition(String musicId){
		MenuDetail menuDetail=null;
		int position=-1;
		//仅当当前播放列表是本歌单时查找
		if(menuData.size()!=0&&14==UserConstants.getPlayer(MenuDetailActivity.this).getPlayingActivity()&&menuModel.getUuid().equals(UserConstants.getPlayer(MenuDetailActivity.this).getListId())){
			for(int i=0;i<menuData.size();i++){
				if(menuData.get(i).getMusicUUID().equals(musicId)){
					menuDetail=menuData.get(i);
					position=i;
					break;
				}
			}
		}
		MenuDetailAndPosition menuDetailAndPosition=new MenuDetailAndPosition();
		menuDetailAndPosition.setDetail(menuDetail);
		menuDetailAndPosition.setPosition(position);
		return menuDetailAndPosition;
	}
	/**
	 * The playlist title, used as the label for the statistics events.
	 */
	public String getMenuName(){
		return menuModel.getTitle();
	}
}
