/*
 * Binds a list of ringtone download records to rows that are shown either in
 * DownloadManagerActivity or in RingtoneSetActivity, covering title marks, download state, the
 * multi-choice checkbox, the play button and an expandable row menu. Playback uses the shared
 * AudioTrackPlayer from UserConstants: start() decides on a worker thread whether to stop, replay
 * or switch tracks, and the player reports back through the PlayerCallback methods, which post
 * messages to MyHandler so the row in lastPlayingHolder is updated on the handler's thread.
 * playingPosition, menuOpenedPosition and the two remembered holders are shared by getView, start,
 * the callbacks and the handler, so they have to be changed together. notifyDataSetChanged also
 * starts a DownloadThread, keyed by list index, for every unfinished item that has none, and the
 * collection and share actions call the server with the user's token and then refresh the list.
 */
package com.talnevio.ring.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.activity.DownloadManagerActivity;
import com.talnevio.ring.activity.RingtoneSetActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.dialog.RingtoneSetDialog;
import com.talnevio.ring.dialog.ShareDialog;
import com.talnevio.ring.enums.LoveModelEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.inter.PlayerCallback;
import com.talnevio.ring.inter.StartPlayCallback;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.service.DownloadThread;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载管理适配器
 *
 */
public class DownloadManagerAdapter extends BaseAdapter implements PlayerCallback {
	
    /**
     * The caller's list is kept by reference, not copied, and adapter positions index it directly;
     * isCheck and the DownloadThread positions in threadList use the same indexes.
     */
    private List<DownloadRingtone> list;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Holder of the row whose play button currently shows progress. Views are recycled, so getView
	 * points this at whichever holder is bound to playingPosition; MyHandler and
	 * lastPlayingHolderReset clear it when playback ends.
	 */
	private ViewHolder lastPlayingHolder;
	/**
	 * Holder whose menu was opened last, so that opening another row's menu or deleting an item
	 * can hide it.
	 */
	private ViewHolder lastMenuOpenedHolder;
	
	/**
	 * Message codes the PlayerCallback methods send to MyHandler so UI work runs on the handler's
	 * thread and not on the player's callback thread.
	 */
	private static final int WHAT_DID_PROGRESS_UPDATE = 100;
    private static final int WHAT_DID_PLAY_COMPLETED = 101;
    private static final int WHAT_DID_PLAY_START = 102;
	private static final int WHAT_DID_PLAY_FAILURE = 103;	
	
	/**
	 * 当前播放列表的位置
	 */
	private int playingPosition = -1;
	/**
	 * startPlay copies playingPosition here and stopPlay resets it to -1; updateProgress forwards
	 * ticks only while both values are equal.
	 */
	private int lastPlayingPosition = -1;
	/**
	 * 当前打开的menu
	 */
	private int menuOpenedPosition = -1;
	/**
	 * When true, progress messages are ignored; restarting from the same row, a playback failure
	 * and setPlayingPosition(int, int) set it back to false.
	 */
	private boolean isPaused = false;
	/**
	 * Track length taken from model.getMusicPlayTime() and truncated to int; when it is zero the
	 * progress handler returns early, which also keeps it from dividing by zero.
	 */
	private int totalPlayTime;
    /**
     * Last percentage computed by the progress handler; getView applies it again when the playing
     * row is rebound after scrolling.
     */
    private int currProgress;
	/**
	 * False while a track started by start() is in progress and true after completion or failure;
	 * a repeated tap on the same row uses it to choose between resume() and start() on the play
	 * button.
	 */
	private boolean isEnd = true;
	/**
	 * Player phase set by the callbacks: 1 buffering, 2 started, 3 stopped, 4 failed. start() does
	 * not replay the same row while it is 1.
	 */
	private int playFlag = 0;
	/**
	 * Download threads matched to rows only by getPosition(), so one entry per list index is
	 * expected; notifyDataSetChanged adds to it and the cancel action removes from it.
	 */
	private List<DownloadThread> threadList; 
	private RingtoneHelper2 ringHelper;
	
	/**
	 * Last delete-confirmation dialog; it is built with MyHandler and the model, and the handler's
	 * 100010 case reads a DownloadRingtone from msg.obj to delete it.
	 */
	private MessageDialog messageDialog;

	/**
	 * 自定义Dialog的Handler
	 */
	private MyHandler handler;
	
	/**
	 * 网络请求
	 */
	private FinalHttp finalHttp;
	
	/**
	 * Number of true entries in isCheck as kept by row clicks; comparing it with isCheck.length
	 * drives the activity's select-all and nothing-selected controls.
	 */
	private int checkedNum = 0;
	/**
	 * 是否处于多选模式
	 */
	private boolean exitMode;
	/**
	 * 动画是否已经完成
	 */
	private boolean isAnimationLoadCompleted = false;
	private boolean createIsCheck = false;//只在创建的时候重新加载选中状态
	private boolean[] isCheck; //用于判断item是否被选中
	
	/**
	 * 加载图片所用到的类
	 */
	private ImageManager manager;
	/**
	 * Used to show the default head image whenever no network image is loaded.
	 */
	private ImageUtilForNative imageUtilForNative;
	
	/**
	 * Shared animation instances that slide a row menu in and out; only one menu is open at a
	 * time, so one instance of each is enough.
	 */
	private Animation menuIn;
	private Animation menuOut;
	private Animation checkboxTranslateIn;
	/**
	 * Marks appended after the title; both drawables use the same bounds, set in the constructor.
	 */
	private ImageSpan spanVip;
	private ImageSpan spanSingle;
	private int musicDetailPosition = -2;
	/**
	 * External handler that is passed to every DownloadThread and that is told, with what 100193,
	 * when a download is cancelled.
	 */
	private Handler mHandler;
	private boolean refreshCollection = false; //是否重新获取收藏状态
	private ViewHolder collectionHolder; //点击收藏时需要
	
	/**
	 * Optional listener notified, on the handler's thread, once the player reports that playback
	 * started.
	 */
	private StartPlayCallback callback;

	/**
	 * Keeps the list and host context, creates the database helper, HTTP client, image loaders and
	 * MyHandler, loads the menu animations and sizes isCheck to the list. MyHandler uses the
	 * looper of the thread that runs this constructor.
	 */
	@SuppressLint("UseSparseArrays")
	public DownloadManagerAdapter(Context context, List<DownloadRingtone> list, Handler mHandler) {

		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.mHandler = mHandler;
		
		ringHelper = new RingtoneHelper2(context);
		this.list = list;
		this.exitMode = false;
		threadList = new ArrayList<DownloadThread>();
		
		finalHttp = new FinalHttp();
		handler = new MyHandler(this);
		/**
		 * 加载图片的类
		 */
		manager = ImageManager.from(context, false);
		imageUtilForNative=ImageUtilForNative.from(context);
		
		menuIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
		menuOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
		// The selection array matches the list length at construction; notifyDataSetChanged
		// rebuilds it only when setCreateIsCheck(true) was called.
		isCheck = new boolean[list.size()];
		
		for(int i = 0; i <list.size(); i++) {
			isCheck[i] = false;
		}
				
		checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
		// Marks the checkbox animation as finished so that later rows show the checkbox without
		// animating it again.
		checkboxTranslateIn.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationLoadCompleted = true;
			}
		});
		
		// Bounds run from 13dp to 25dp vertically and are 11dp wide, so each mark is 11dp by 12dp
		// and is drawn against the text baseline.
		Drawable vip = context.getResources().getDrawable(R.drawable.ring_mark_vip);
		vip.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(context, 11), PhoneUtil.dip2px(context, 25));
		spanVip = new ImageSpan(vip, ImageSpan.ALIGN_BASELINE);
		Drawable single = context.getResources().getDrawable(R.drawable.ring_mark_single);
		single.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(context, 11), PhoneUtil.dip2px(context, 25));
		spanSingle = new ImageSpan(single, ImageSpan.ALIGN_BASELINE);
	}
	/**
	 * Broadcasts a global stop that carries the player's current playingActivity and the given
	 * item, destroys the shared player's playback, then sends the local stop broadcast. The
	 * activity id is read before destroyPlaying so the broadcast names the source that was
	 * playing.
	 */
	public void sendGlobalStopPlayingBroadcast(int playingItem){
		Intent intent = new Intent("com.talnevio.globalStopPlaying");
		intent.putExtra("playingActivity",UserConstants.getPlayer(context).getPlayingActivity());
		intent.putExtra("playingItem",playingItem);
		context.sendBroadcast(intent);
		
		UserConstants.getPlayer(context).destroyPlaying();
		
		Intent local_intent = new Intent("com.talnevio.stopPlaying");
		context.sendBroadcast(local_intent);
	}
	/**
	 * Same sequence as the overload above, but the global stop broadcast carries no playingItem
	 * extra.
	 */
	public void sendGlobalStopPlayingBroadcast(){
		Intent intent = new Intent("com.talnevio.globalStopPlaying");
		intent.putExtra("playingActivity",UserConstants.getPlayer(context).getPlayingActivity());
		context.sendBroadcast(intent);
		
		UserConstants.getPlayer(context).destroyPlaying();
		
		Intent local_intent = new Intent("com.talnevio.stopPlaying");
		context.sendBroadcast(local_intent);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public DownloadRingtone getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Binds one row: it reuses or inflates the view, then sets image, title, checkbox, download
	 * state, play button and menu from the adapter's state, and attaches fresh click listeners
	 * each time. The listeners capture pos and model, so they act on the item bound in this call.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
	    final ViewHolder holder;
		final DownloadRingtone model;
		model = list.get(position);
		final int pos = position;
		
		// A new view is inflated only when none can be recycled; the looked-up child views are
		// cached in a ViewHolder stored as the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_download_manager, parent, false);
			holder.musicImg = (CircleImageView)convertView.findViewById(R.id.musicImg);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.name = (TextView)convertView.findViewById(R.id.name);
						
			holder.playerBtn = (RelativeLayout) convertView.findViewById(R.id.playerBtn);
			holder.buttonPlay = (PlayButton) convertView.findViewById(R.id.buttonPlay);
			holder.buttonPlay.setTranslucent();
			holder.menuParent = (LinearLayout) convertView.findViewById(R.id.menuParent);
			holder.setRing = (LinearLayout) convertView.findViewById(R.id.setRing);
			holder.collection = (LinearLayout) convertView.findViewById(R.id.collection);
			holder.ivCollection = (ImageView) convertView.findViewById(R.id.ivCollection);
			holder.tvCollection = (TextView) convertView.findViewById(R.id.tvCollection);
			// Rows in this list are already download records, so the row's download action is
			// always hidden.
			convertView.findViewById(R.id.download).setVisibility(View.GONE);
			
			holder.share = (LinearLayout) convertView.findViewById(R.id.share);
			holder.tvShare = (TextView) convertView.findViewById(R.id.tvShare);
			
			holder.delete = (LinearLayout) convertView.findViewById(R.id.delete);
			// The delete action is shown in every row of this adapter.
			holder.delete.setVisibility(View.VISIBLE);
			
			holder.multiChoiceCheckBox = (ImageView) convertView.findViewById(R.id.multiChoiceCheckBox);
			holder.progress=(ProgressBar)convertView.findViewById(R.id.progress);
			holder.downloadState = (TextView)convertView.findViewById(R.id.downloadState);

			holder.setRingByType = (TextView)convertView.findViewById(R.id.setRingByType);
			// The set-by-type button appears only in RingtoneSetActivity; when a ring set type is
			// chosen there, the content is laid out to its left and the general set-ring menu
			// entry is hidden.
			if(context instanceof DownloadManagerActivity){
				holder.setRingByType.setVisibility(View.GONE);
			}else if(context instanceof RingtoneSetActivity){
				holder.setRingByType.setVisibility(View.VISIBLE);
				if(((RingtoneSetActivity) context).getRingSetType() != -1){
					LinearLayout musicContentParent=(LinearLayout)convertView.findViewById(R.id.musicContentParent);
					RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) musicContentParent.getLayoutParams();
					lp.addRule(RelativeLayout.LEFT_OF, R.id.setRingByType);
					musicContentParent.setLayoutParams(lp);
					holder.setRingByType.setVisibility(View.VISIBLE);
					holder.setRing.setVisibility(View.GONE);
				}
			}
			
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		//加载图片
		if (refreshMusicHeadImg) {
			// The network icon is loaded only when the model has one and either
			// BaseConstants.dataSwitch is off or currentNetState is 1; otherwise the default head
			// image is shown.
			if (!ToolsUtil.isStringNullOrEmpty(model.getIcon()) && (!BaseConstants.dataSwitch || BaseConstants.currentNetState == 1)) {
				manager.displayImage(holder.musicImg, model.getIcon(), R.drawable.default_music_head_img, R.drawable.default_music_head_img);
			} else {
				imageUtilForNative.displayFromResource(holder.musicImg, R.drawable.default_music_head_img);
			}
		}
		
		String title = model.getMusicName();
		// An empty or null name falls back to a fixed placeholder title.
		if(ToolsUtil.isStringNullOrEmpty(title)){
			title = "未知歌曲";
		}
		// Two spaces are appended so the mark can replace the second one: for a 3-character title
		// the text is 5 characters and the span covers index 4 to 5, leaving one space between the
		// title and the mark.
		SpannableString spannable =new SpannableString(title+"  ");
		// 0: VIP mark, 1: single-purchase mark, otherwise no mark
		switch(ToolsUtil.showRingMarkByUserInfo(context, UserConstants.getUserInfo(), MusicModelConvertTool.getMusicInfo(model))){		
		case 0:
			spannable.setSpan(spanVip, title.length()+1, title.length()+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			break;	
		case 1:
			spannable.setSpan(spanSingle, title.length()+1, title.length()+2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			break;	
		}
		holder.title.setText(spannable);
		// Ring set type 3 opens the contacts picker in the set-by-type click handler, so the
		// button shows a two-line label in smaller text; every other type shows the plain label at
		// 13.
		if(context instanceof RingtoneSetActivity && ((RingtoneSetActivity) context).getRingSetType() == 3){
			holder.setRingByType.setTextSize(10);
			holder.setRingByType.setText("选择\n联系人");
		}else{
			holder.setRingByType.setTextSize(13);
			holder.setRingByType.setText("设置");
		}
		
		// Checkbox handling applies only in DownloadManagerActivity, where multi-choice mode is
		// toggled.
		if(context instanceof DownloadManagerActivity){
			if(!((DownloadManagerActivity)context).isMultiChoice()){
				// exitMode is true while the checkbox is shown, so leaving multi-choice slides it
				// out once; the end listener hides it and clears exitMode and the animation flag.
				if(exitMode){
					Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
					final ViewHolder holder1 = holder;
					checkboxTranslateOut.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}	
						@Override
						public void onAnimationEnd(Animation animation) {
							holder1.multiChoiceCheckBox.clearAnimation();
							holder1.multiChoiceCheckBox.setVisibility(View.GONE);
							isAnimationLoadCompleted = true;
							exitMode = false;
						}
						});
					// The slide-out starts only while the completion flag is false; once one row's
					// animation has ended, rows bound afterwards are not animated.
					if(!isAnimationLoadCompleted){
						holder.multiChoiceCheckBox.startAnimation(checkboxTranslateOut);
					}
				}else{
					holder.multiChoiceCheckBox.setVisibility(View.GONE);
				}
			}else{
				// Entering multi-choice: the checkbox image follows isCheck, and the slide-in end
				// listener sets exitMode so that leaving the mode later animates the checkbox out.
				Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
				final ViewHolder holder1 = holder;
				checkboxTranslateIn.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}	
					@Override
					public void onAnimationEnd(Animation animation) {
						holder1.multiChoiceCheckBox.setVisibility(View.VISIBLE);
						isAnimationLoadCompleted = true;
						exitMode = true;
					}
				});
				if(isCheck[position]){
					holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
				}else{
					holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
				}
				// setAnimationLoadCompletedFalse lets the next binding pass animate again; after
				// the first animation ends, rows are shown directly.
				if(!isAnimationLoadCompleted){
					holder.multiChoiceCheckBox.startAnimation(checkboxTranslateIn);
				}else{
					holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
				}
			}
		}		
		// Download states 0 to 4 choose the secondary text, the label of the download action and
		// whether the progress bar shows; states 1, 2 and 4 show bytes done over total, formatted
		// by getFileSizeString.
		switch (model.getState()) {
		case 0://未开始下载
			holder.name.setText(ToolsUtil.isStringNullOrEmpty(model.getAuthor())?"未知作者":model.getAuthor());
			holder.downloadState.setText("开始下载");
			holder.downloadState.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.GONE);
			break;
		case 1://正在下载
			holder.name.setText("下载中："+getFileSizeString(model.getCompleteSize())+" / "+getFileSizeString(model.getSize()));
			holder.downloadState.setText("取消下载");
			holder.downloadState.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.VISIBLE);
			break;
		case 2://暂停下载
			holder.name.setText("已暂停："+getFileSizeString(model.getCompleteSize())+" / "+getFileSizeString(model.getSize()));
			holder.downloadState.setText("恢复下载");
			holder.downloadState.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.VISIBLE);
			break;
		case 3://下载完成
			holder.name.setText(ToolsUtil.isStringNullOrEmpty(model.getAuthor())?"未知作者":model.getAuthor());
			holder.downloadState.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);
			break;
		case 4://下载失败
			holder.name.setText("下载失败："+getFileSizeString(model.getCompleteSize())+" / "+getFileSizeString(model.getSize()));
			holder.downloadState.setText("重新下载");
			holder.downloadState.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
				
		// Only the row at playingPosition shows the play button; any other row that reuses this
		// view gets its button hidden and reset.
		if (playingPosition != position) {
			holder.buttonPlay.setVisibility(View.GONE);
			holder.buttonPlay.reset();
		} else {
			holder.buttonPlay.setVisibility(View.VISIBLE);
			// A recycled view may now show the playing item, so this holder becomes the one
			// MyHandler updates.
			lastPlayingHolder = holder;
			if (UserConstants.getPlayer(context).isPlaying()) {
				holder.buttonPlay.prepared();
			} else {
				holder.buttonPlay.reset();
			}
			// Restores the last known percentage so the button does not restart from zero after a
			// rebind.
			lastPlayingHolder.buttonPlay.cusview.setProgress(currProgress);
		}
		
		// Only the row at menuOpenedPosition shows its menu.
		if (menuOpenedPosition == position) {
			holder.menuParent.setVisibility(View.VISIBLE);
			lastMenuOpenedHolder = holder;
			// When refreshCollection is set, the collection state is queried once for the open
			// menu's item and the flag is cleared.
			if(refreshCollection){
				isCollected(model, holder, position);
				refreshCollection = false;
			}
		} else {
			holder.menuParent.setVisibility(View.GONE);
		}
		
		// The collection icon and label always follow the model's flag, which the collection
		// requests update.
		if(model.isCollected()){
			holder.ivCollection.setImageResource(R.drawable.item_music_collected);
			holder.tvCollection.setText("已收藏");
		} else {
			holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
			holder.tvCollection.setText("收藏");
		}
		
		// A final copy of the holder so the listeners below can use it.
		final ViewHolder holder1 = holder;
		// In multi-choice mode a tap toggles the row's selection; otherwise it stops other
		// playback where needed and starts or stops this row's track.
		holder.playerBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(context instanceof DownloadManagerActivity && ((DownloadManagerActivity)context).isMultiChoice()){
					// Selection example: with 3 items all checked, unchecking one gives 2, which
					// is not 3, so select-all is cleared; unchecking down to 0 also reports that
					// nothing is selected.
					if(isCheck[pos]){
						LogUtil.info("取消勾选");
						holder1.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
						isCheck[pos] = false;
						checkedNum--;
						if(checkedNum!= isCheck.length){
							((DownloadManagerActivity) context).setSelectAllChecked(false);
							if(checkedNum == 0){
								((DownloadManagerActivity) context).selectNothing(true);
							}
						}
					}else{
						LogUtil.info("勾选");
						holder1.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
						isCheck[pos] = true;
						checkedNum++;
						if(checkedNum > 0){
							((DownloadManagerActivity) context).selectNothing(false);
							if(checkedNum == isCheck.length){
								((DownloadManagerActivity) context).setSelectAllChecked(true);
							}
						}
					}
				}else{
					// While the shared player is playing or buffering, sound from another source
					// is stopped first, and tapping the item that is already playing only stops
					// it.
					if(UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING || UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_BUFFERING){
						//如果当前正在播放
						if(context instanceof RingtoneSetActivity){
							//如果正在播放的是当前这一个视图
							if(25 == UserConstants.getPlayer(context).getPlayingActivity()){
								//正在播放的是彩铃设置中的另一项
								if(((RingtoneSetActivity) context).getSelectItem() != ((RingtoneSetActivity) context).getPlayingItem()){
									// Another item of the ringtone settings screen is playing, so
									// it is stopped before this one starts.
									sendGlobalStopPlayingBroadcast(((RingtoneSetActivity) context).getPlayingItem());
								}else {
									//播放的是本项
									if(model.getMusicId().equals(UserConstants.getPlayer(context).getMusicId())){
										sendGlobalStopPlayingBroadcast(((RingtoneSetActivity) context).getPlayingItem());
										return;
									}
								}
							}else{
									// The player was started by a different screen, so it is
									// stopped globally.
									sendGlobalStopPlayingBroadcast();
							}
						}else if(context instanceof DownloadManagerActivity){
							// 7 is the playingActivity value start() passes when hosted by
							// DownloadManagerActivity; tapping the same music again only stops it.
							if(7 == UserConstants.getPlayer(context).getPlayingActivity() ){
								if(model.getMusicId().equals(UserConstants.getPlayer(context).getMusicId())){
									sendGlobalStopPlayingBroadcast();
									return;
								}
							}else {
								sendGlobalStopPlayingBroadcast();
							}
						}
					}
					// Records the selected item as the playing one before playback starts.
					if(context instanceof RingtoneSetActivity){
						((RingtoneSetActivity) context).setPlayingItem(((RingtoneSetActivity) context).getSelectItem());
					}
					// Only completed downloads (state 3) with a non-empty path to an existing file
					// are played; each other case shows its own toast.
					if(model.getState() == 3){
						if (!ToolsUtil.isStringNullOrEmpty(model.getPath())) {
							if ((new File(model.getPath())).exists()) {
								// Rapid repeated taps are rejected before any player state
								// changes.
								if(ToolsUtil.isFastDoubleClick()){
									ToolsUtil.makeToast(context, "点击太快了");
									return;
								}
								// No row was playing: show and start this row's button animation,
								// then start playback.
								if(lastPlayingHolder==null){
									holder1.buttonPlay.reset();
									holder1.buttonPlay.setVisibility(View.VISIBLE);
									holder1.buttonPlay.start();
									start(pos, model, holder1);
								}else{
									// Same row again: if the player is playing it is stopped;
									// otherwise it is restarted and the button resumes its
									// animation unless the last track had ended.
									if (lastPlayingHolder == holder1) {
										holder1.buttonPlay.reset();
										if(UserConstants.getPlayer(context)!=null&&UserConstants.getPlayer(context).isPlaying()){
											lastPlayingHolderReset();
											UserConstants.getPlayer(context).stopPlay();
										}else{
											start(pos, model, holder1);
											isPaused = false;
											holder1.buttonPlay.setVisibility(View.VISIBLE);
											if (!isEnd) {
												holder1.buttonPlay.resume();
											} else {
												holder1.buttonPlay.start();
											}
										}
									} else if(lastPlayingHolder != holder1) {
										lastPlayingHolderReset();
										holder1.buttonPlay.reset();
										holder1.buttonPlay.setVisibility(View.VISIBLE);
										holder1.buttonPlay.start();
										start(pos, model, holder1);
									}
								}
								
								// This row becomes the progress target whichever branch ran.
								lastPlayingHolder = holder1;
								
								// In DownloadManagerActivity, playing also opens this row's menu:
								// any other open menu slides out, then this menu slides in and its
								// collection state is queried.
								if(context instanceof DownloadManagerActivity){
									if (lastMenuOpenedHolder != null) {
										if (menuOpenedPosition != pos && lastMenuOpenedHolder.menuParent.getVisibility() != View.GONE) {
											lastMenuOpenedHolder.menuParent.setVisibility(View.GONE);
											lastMenuOpenedHolder.menuParent.startAnimation(menuOut);
										}
									}
									
									if(holder1.menuParent.getVisibility()==View.GONE){
										isCollected(model, holder1, pos);
										holder1.menuParent.startAnimation(menuIn);
										holder1.menuParent.setVisibility(View.VISIBLE);
										lastMenuOpenedHolder = holder1;
										menuOpenedPosition = pos;
									}
								}
							} else {
								ToolsUtil.makeToast(context, "歌曲文件已被重命名、删除或移动，无法播放");
							}
						}else{
							ToolsUtil.makeToast(context, "歌曲文件读取出错");
						}
					}else{
						ToolsUtil.makeToast(context, "歌曲尚未下载完成，无法播放");
					}
					
					
				}
				
			}
		});
		
		// States 0, 2 and 4 restart the download from zero and persist that; state 1 cancels it.
		// Completed items (state 3) hide this action.
		holder.downloadState.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (model.getState() == 0 || model.getState() == 2 || model.getState() == 4) {
					model.setState(0);
					model.setPercent(0);
					ringHelper.updateDownload(model);
					final Intent downService = new Intent("com.talnevio.downloadService");
					downService.setPackage(context.getPackageName());
					// Only an existing thread for this position is replaced and started here; if
					// none exists, none is added here, and notifyDataSetChanged creates one for
					// any unfinished item.
					for (int i = 0; i < threadList.size(); i++) {
						if (threadList.get(i).getPosition() == pos) {
							DownloadThread thread = new DownloadThread(pos, model, mHandler);
							threadList.set(i, thread);
							thread.start();
							break;
						}
					}
					// The download service is started with an explicit package so the action
					// resolves inside this app.
					context.startService(downService);
					holder1.downloadState.setText("取消下载");
					holder1.progress.setProgress(0);
					holder1.progress.setVisibility(View.VISIBLE);
					holder1.downloadState.setVisibility(View.VISIBLE);
					holder1.name.setText("下载中："+"0 KB / "+ FileUtil.getFileSizeString(model.getSize()));
				}else if(model.getState() == 1){
					// Cancelling stops and removes the row's thread, stops its HTTP download if
					// one exists, removes it from DownloadList and persists the record.
					for (int i = 0; i < threadList.size(); i++) {
						DownloadThread thread = threadList.get(i);
						if (thread.getPosition() == pos) {
								thread.stopRunning();
								threadList.remove(i);
								break;
							}
						}

						if(model.getFinalHttp()!=null){
							model.getFinalHttp().stopDownload();									
						}									
						holder1.progress.setVisibility(View.GONE);
						holder1.downloadState.setVisibility(View.GONE);
						holder1.name.setText(ToolsUtil.isStringNullOrEmpty(model.getAuthor())?"未知作者":model.getAuthor());
						DownloadList.removeDownload(model);
						ringHelper.updateDownload(model);
						if(mHandler!=null){
							// local music list update
							mHandler.sendEmptyMessage(100193);
						}
				}
			}
		});
		
		// Opens the ringtone setting dialog for this item.
		holder.setRing.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				RingtoneSetDialog dialog = new RingtoneSetDialog(context, MusicModelConvertTool.getMusicInfo(model));
				dialog.buildDialog();
					
			}
		});
		
		// Without a logged-in user, a login dialog is shown with MyHandler and the holder is
		// saved, so the handler's 100020 message repeats this click after login and 100022 drops
		// it. Otherwise the tap adds or removes the collection according to the model's flag.
		holder.collection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(UserConstants.getUserInfo() == null){
                    // one-key login is disabled: the two ids never match
                    if("0000000009".equals("00000000100")){
                    	OneKeyLoginDialog oneKeyLogin = new OneKeyLoginDialog(context, handler);
                        oneKeyLogin.build(true);
                    }else{
                    	LoginDialog dialog = new LoginDialog(context, handler);
                        dialog.buildDialog();
                    }
					collectionHolder = holder1;
				} else {
					if (!model.isCollected()) {
						addCollection(pos, holder1);
					}else{
						deleteCollection(pos, holder1);
					}	
				}
			}
		});
		
		// The share button is disabled and relabelled until isLogined restores it and opens the
		// share dialog.
		holder.share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				MobclickAgent.onEvent(context, "request_share");
				holder1.tvShare.setText("获取信息中");
				holder1.share.setClickable(false);
				isLogined(model, holder1);
				
			}
		});
		
		// The delete only happens after confirmation, reported back through MyHandler with this
		// model.
		holder.delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				(messageDialog = new MessageDialog(context, handler, model, 0)).buildDialog("删除确认", "确定要从下载列表中删除 “"+model.getMusicName()+"” 吗？", 0, null);

			}
		});
		
		// This button is shown only in RingtoneSetActivity, so the context is cast to it. The ring
		// set type picks the incoming-call, notification or alarm setter, or opens
		// ContactsActivity for type 3; other types do nothing.
		holder.setRingByType.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The file must still exist at the stored path; otherwise only a toast is shown.
				if(!ToolsUtil.isStringNullOrEmpty(model.getPath()) && (new File(model.getPath())).exists()){
					switch(((RingtoneSetActivity) context).getRingSetType()){
					case 0:
						MobclickAgent.onEvent(context, "change_phone_success");
							RingtoneUtil util=new RingtoneUtil(context);
							if(util.setRingtoneForPhone(model.getPath())){
								ToolsUtil.makeToast(context, "设置来电铃声成功");
							} else {
								ToolsUtil.makeToast(context, "设置来电铃声失败");
							}		
						break;
					case 1:
						MobclickAgent.onEvent(context, "change_notification_success");
						RingtoneUtil util2=new RingtoneUtil(context);
						if(util2.setRingtoneForNotification(model.getPath())){
							ToolsUtil.makeToast(context, "设置短信提示音成功");
						} else {
							ToolsUtil.makeToast(context, "设置短信提示音失败");
						}

						break;
					case 2:
						MobclickAgent.onEvent(context, "change_alarm_success");

						RingtoneUtil util3=new RingtoneUtil(context);
						if(util3.setRingtoneForAlarm(model.getPath())){
							ToolsUtil.makeToast(context, "设置闹钟铃声成功");
						} else {
							ToolsUtil.makeToast(context, "设置闹钟铃声失败");
						}

						break;
					case 3:
						Intent i = new Intent(context, ContactsActivity.class);
						i.putExtra("musicInfo", MusicModelConvertTool.getMusicInfo(model));
						i.putExtra("type", 0);
						context.startActivity(i);
						break;
				}
				}else{
					ToolsUtil.makeToast(context, "文件可能已被重命名、删除或移动，无法设置");
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Runs on a new thread and compares playingPosition with pos: the same row stops if playing or
	 * replays if not buffering, and no row or a different row starts this track. A duration of
	 * zero or an empty path shows a toast and sends WHAT_DID_PLAY_COMPLETED, which resets the row.
	 */
	private void start(final int pos,final DownloadRingtone model, final ViewHolder holder) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				AudioTrackPlayer player = UserConstants.getPlayer(context);
				if (playingPosition == pos && player.isPlaying()) {

					UserConstants.getPlayer(context).stopPlay();
					
					lastPlayingHolderReset();

				} else if (playingPosition == pos && !player.isPlaying()) {
					// playFlag 1 means buffering is in progress, so a tap on the same row is
					// ignored.
					if (1 != playFlag) {
						LogUtil.error("同行点击，没缓冲，播放");
						// A zero track length is treated as an unreadable file.
						if (0.0 != model.getMusicPlayTime()) {
							int playingActivity = -1;
							// The host activity is told to accept UI updates, and 7 or 25 is
							// passed as playingActivity so the click handler can recognise which
							// screen owns playback.
							if(context instanceof DownloadManagerActivity){
								((DownloadManagerActivity)context).setUpdateUI(true);
								playingActivity = 7;
							}else if(context instanceof RingtoneSetActivity){
								((RingtoneSetActivity)context).setUpdateUI(true);
								playingActivity = 25;
							} 
			    			// Playback start triggers list refreshes, so head images are not
			    			// reloaded during the next 250 ms.
			    			disableHeadImgRefresh();
			    			UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(model), model.getPath(), playingActivity);
						} else {
							ToolsUtil.makeToast(context, "播放失败，文件加载出错");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}
					} else {
						LogUtil.error("同行点击，正在缓冲，不操作");
					}
				} else if (playingPosition == -1) {
					
					// playingPosition, isEnd and totalPlayTime are set before playFile so the
					// callbacks and the progress handler see this track.
					playingPosition = pos;
					isEnd = false;
					totalPlayTime = (int) model.getMusicPlayTime();

					if(!ToolsUtil.isStringNullOrEmpty(model.getPath())){
						// The adapter registers itself before playing so startBuffer, startPlay,
						// updateProgress and stopPlay arrive here.
						UserConstants.getPlayer(context).setCallBack(DownloadManagerAdapter.this);
						if (0.0 != model.getMusicPlayTime()) {
							// Any current playback is stopped before the new file is played.
							UserConstants.getPlayer(context).stopPlay();
							int playingActivity = -1;
							if(context instanceof DownloadManagerActivity){
								((DownloadManagerActivity)context).setUpdateUI(true);
								playingActivity = 7;
							}else if(context instanceof RingtoneSetActivity){
								((RingtoneSetActivity)context).setUpdateUI(true);
								playingActivity = 25;
							} 
			    			disableHeadImgRefresh();
			    			UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(model), model.getPath(), playingActivity);
						} else {
							ToolsUtil.makeToast(context, "播放失败，文件加载出错");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}
					}else{
						ToolsUtil.makeToast(context, "播放失败，文件可能被重命名、移动或删除");
						handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
					}

				} else if (playingPosition != pos) {

					// The previous track is stopped before the state is switched to the new row.
					UserConstants.getPlayer(context).stopPlay();
					playingPosition = pos;
					isEnd = false;
					totalPlayTime = (int)model.getMusicPlayTime();
					if(!ToolsUtil.isStringNullOrEmpty(model.getPath())){
						UserConstants.getPlayer(context).setCallBack(DownloadManagerAdapter.this);
						if(0.0 != model.getMusicPlayTime()) {
							int playingActivity = -1;
							if(context instanceof DownloadManagerActivity){
								((DownloadManagerActivity)context).setUpdateUI(true);
								playingActivity = 7;
							}else if(context instanceof RingtoneSetActivity){
								((RingtoneSetActivity)context).setUpdateUI(true);
								playingActivity = 25;
							}   
			    			disableHeadImgRefresh();
			    			UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(model), model.getPath(), playingActivity);
						} else {
							ToolsUtil.makeToast(context, "播放失败，文件加载出错");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}
					}else{
						ToolsUtil.makeToast(context, "播放失败，文件可能已被移动或删除");
						handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
					}
				} else {
					LogUtil.error("DOWNMANAGER stop 1");
					UserConstants.getPlayer(context).stopPlay();
				}

			}
		}).start();
	}

	/**
	 * Stops the shared player and clears every playing and menu position, holder and progress
	 * value before the list is invalidated, so no stale holder is updated afterwards.
	 */
	@Override
	public void notifyDataSetInvalidated() {
		UserConstants.getPlayer(context).stopPlay();
		playingPosition = -1;
		lastPlayingPosition = -1;
		menuOpenedPosition = -1;
		lastPlayingHolder = null;
		lastMenuOpenedHolder = null;
		totalPlayTime = 0;
        currProgress = 0;
		super.notifyDataSetInvalidated();
	}

	/**
	 * Caches one row's child views; it is stored as the row view's tag.
	 */
	class ViewHolder {
		private ImageView multiChoiceCheckBox;
		private CircleImageView musicImg;
		private TextView title;
		private TextView name;
		private RelativeLayout playerBtn;
		private PlayButton buttonPlay;
		private LinearLayout menuParent;
		private LinearLayout setRing;
		private LinearLayout collection;
		private ImageView ivCollection;
		private TextView tvCollection;
		private LinearLayout share;
		private TextView tvShare;
		private LinearLayout delete;

		private TextView downloadState;
		private ProgressBar progress;   
		private TextView setRingByType;
	}

	public void setStop()
	{
	}
	
	/**
	 * Returns the JSON "code" and "message" values as a two-element array; a missing key throws
	 * JSONException.
	 */
	public String[] parseJson(String json) throws JSONException {
		String userValue[] = new String[2];
		JSONObject obj = new JSONObject(json);
		userValue[0] = obj.getString("code");
		userValue[1] = obj.getString("message");
		return userValue;
	}
	
	/**
	 * Copying playingPosition into lastPlayingPosition lets updateProgress forward ticks; the
	 * button change is posted to the handler.
	 */
	@Override
	public void startPlay() {
		playFlag = 2;
		lastPlayingPosition = playingPosition;
		LogUtil.error("startPlay开始播放");
		handler.sendEmptyMessage(WHAT_DID_PLAY_START);
	}

	/**
	 * Shows the player's error text if one is given, disables progress forwarding and posts the
	 * completion reset.
	 */
	@Override
	public void stopPlay(String err) {
		if(null!=err){
			ToolsUtil.makeToast(context, err);
		}
		playFlag = 3;
		lastPlayingPosition = -1;
		LogUtil.error("stopPlay停止播放");
		handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);

		if (musicDetailPosition == playingPosition) {
			Intent intent = new Intent("com.talnevio.musicDetailStop");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Records an analytics event and marks buffering, which makes start() ignore a repeated tap on
	 * the same row.
	 */
	@Override
	public void startBuffer() {
		MobclickAgent.onEvent(context,"music_playing");
		playFlag = 1;
		LogUtil.error("startBuffer播放开始缓冲");
		
		if (musicDetailPosition == playingPosition) {
			Intent intent = new Intent("com.talnevio.musicDetailBuffering");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * The elapsed time is forwarded in arg1 only while lastPlayingPosition equals playingPosition;
	 * MyHandler turns it into a percentage.
	 */
	@Override
	public void updateProgress(int time) {

		if (lastPlayingPosition == playingPosition) {
			Message msg = new Message();
			msg.what = WHAT_DID_PROGRESS_UPDATE;
			msg.arg1 = time;
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * Asks every non-null thread to stop but leaves the list unchanged.
	 */
	public void destroyAllDownloadThreads() {
		for (int i = 0; i < threadList.size(); i++) {
			if (threadList.get(i) != null) {
				threadList.get(i).stopRunning();
			}
		}
	}
	
	/**
	 * Holds the adapter through a WeakReference so queued messages do not keep it reachable, and
	 * handles player messages, login, deletion and collection retry codes.
	 */
	static class MyHandler extends Handler {
		private WeakReference<DownloadManagerAdapter> reference;

		public MyHandler(DownloadManagerAdapter adapter) {
			reference = new WeakReference<DownloadManagerAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadManagerAdapter adapter = (DownloadManagerAdapter) reference
					.get();
			switch (msg.what) {
			case WHAT_DID_PROGRESS_UPDATE:

				// Nothing to draw without a playing holder, while paused, or without a track
				// length.
				if (null == adapter.lastPlayingHolder || adapter.isPaused || adapter.totalPlayTime == 0) {
					return;
				}
				// Progress is drawn only when the host activity reports getUpdateUI() true;
				// start() sets it true before playing.
				if(!(adapter.context instanceof DownloadManagerActivity && ((DownloadManagerActivity)adapter.context).getUpdateUI() || adapter.context instanceof RingtoneSetActivity && ((RingtoneSetActivity)adapter.context).getUpdateUI())){
					return;
				}
				
				// Progress example: totalPlayTime 30 and arg1 12 give curtime 18, 18*100/30 is 60,
				// so progress is 40; values outside 0 to 100 are not drawn.
				int curtime = adapter.totalPlayTime - msg.arg1;
				if(adapter.totalPlayTime != 0){
					int progress = 100 - (curtime * 100) / adapter.totalPlayTime;
					if(progress>=0&&progress<=100){
						adapter.lastPlayingHolder.buttonPlay.setVisibility(View.VISIBLE);
						adapter.lastPlayingHolder.buttonPlay.cusview.setProgress(progress);
					}
					adapter.currProgress = progress;
				}
				break;
			// Hides and resets the playing button, forgets the holder and marks no row as playing.
			case WHAT_DID_PLAY_COMPLETED:

				if (null != adapter.lastPlayingHolder) {
					adapter.lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
					adapter.lastPlayingHolder.buttonPlay.reset();
					adapter.lastPlayingHolder = null;
				}
				adapter.playingPosition = -1;
				adapter.isEnd = true;

				break;
			// Shows the prepared button state and notifies the StartPlayCallback, if one is set.
			case WHAT_DID_PLAY_START:
				if (null != adapter.lastPlayingHolder) {
					adapter.lastPlayingHolder.buttonPlay.setVisibility(View.VISIBLE);
					adapter.lastPlayingHolder.buttonPlay.prepared();
					if(adapter.callback != null){
						adapter.callback.startPlay();
					}
				}
				break;
			// Same reset as completion, plus clearing the pause flag and showing a failure toast.
			case WHAT_DID_PLAY_FAILURE:
				if (null != adapter.lastPlayingHolder) {
					adapter.lastPlayingHolder.buttonPlay
							.setVisibility(View.GONE);
					adapter.lastPlayingHolder.buttonPlay.reset();
				}
				adapter.playingPosition = -1;
				adapter.isPaused = false;
				adapter.isEnd = true;
				ToolsUtil.makeToast(adapter.context, "播放失败，文件可能被重命名、移动或删除");
				break;
			case 100131: // show the login dialog
                LoginDialog dialog = new LoginDialog(adapter.context, this);
                dialog.buildDialog();
                break;
			// Sets the activity's counters for a single deletion, stops playback if this list's
			// screen is playing, closes the play button and menu, deletes the item and refreshes
			// the list.
			case 100010: // deletion confirmed in the message dialog
				((DownloadManagerActivity)adapter.context).setCount(1);
				((DownloadManagerActivity)adapter.context).setSuccess(0);
				((DownloadManagerActivity)adapter.context).setFailure(0);
				if(7 == UserConstants.getPlayer(adapter.context).getPlayingActivity() && UserConstants.getPlayer(adapter.context).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING){
					Intent intent = new Intent("com.talnevio.globalStopPlaying");
					intent.putExtra("playingActivity",UserConstants.getPlayer(adapter.context).getPlayingActivity());
					adapter.context.sendBroadcast(intent);
					
					UserConstants.getPlayer(adapter.context).destroyPlaying();		
				}
				adapter.lastPlayingHolderReset();
				adapter.lastMenuOpenedHolderReset();
				((DownloadManagerActivity)adapter.context).deleteItem((DownloadRingtone)msg.obj);

				
				adapter.notifyDataSetChanged();
				// falls through
			case 100020: // retry the pending collection click
				// Repeats the collection tap saved before login, then forgets it.
				if (null != adapter.collectionHolder) {
					adapter.collectionHolder.collection.performClick();
					adapter.collectionHolder = null;
				}
				adapter.disableHeadImgRefresh();
				adapter.notifyDataSetChanged();
				break;
			case 100022: // drop the pending collection click
				adapter.collectionHolder = null;
				break;

			}
		}
	}

	/**
	 * Marks failure, posts the failure reset, and broadcasts a detail-failure notice when
	 * musicDetailPosition matches the playing row.
	 */
	@Override
	public void failurePlay(int errorNo, int strMsg) {
		playFlag = 4;
		LogUtil.error("failurePlay");
		handler.sendEmptyMessage(WHAT_DID_PLAY_FAILURE);
		if (musicDetailPosition == playingPosition) {
			Intent intent = new Intent("com.talnevio.musicDetailFailure");
			context.sendBroadcast(intent);
		}
	}
	
	public int getCheckedNum() {
		return checkedNum;
	}
	/**
	 * Returns the array itself, so the caller's changes are seen by the adapter.
	 */
	public boolean[] getIsCheck() {
		return isCheck;
	}
	public void setIsCheck(boolean[] isCheck) {
		this.isCheck = isCheck;
	}
	public void setCheckedNum(int checkedNum) {
		this.checkedNum = checkedNum;
	}
	public void setExitMode(boolean exitMode){
		this.exitMode = exitMode;
	}	
	/**
	 * Lets the next binding pass run the checkbox slide animation again.
	 */
	public void setAnimationLoadCompletedFalse(){
		isAnimationLoadCompleted = false;
	}
	
	/**
	 * Makes the shared player report to this adapter again, for example after another screen
	 * registered itself.
	 */
	public void setPlayerCallback() {
		UserConstants.getPlayer(context).setCallBack(this);
	}
	
	/**
	 * Before refreshing, starts a DownloadThread for each item that is not in state 3 and has no
	 * thread at its index. When createIsCheck is set, it rebuilds isCheck to the current list
	 * size, clears the activity's selection controls and clears the flag; that branch casts the
	 * context to DownloadManagerActivity.
	 */
	@Override
	public void notifyDataSetChanged() {
		for (int i = 0; i < list.size(); i++) {
			DownloadRingtone model = list.get(i);
			if(model.getState() != 3){
				boolean exist = false;//判断线程是否已经存在
				for (int j = 0; j < threadList.size(); j++) {
					if (i == threadList.get(j).getPosition()) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					DownloadThread thread = new DownloadThread(i, model, mHandler);
					threadList.add(thread);
					thread.start();
				}
			}
			
		}

		if(createIsCheck){
			isCheck = new boolean[list.size()];
			for(int i = 0; i <list.size(); i++) {
				isCheck[i] = false;
			}
			((DownloadManagerActivity) context).selectNothing(true);
			((DownloadManagerActivity) context).setSelectAllChecked(false);
			createIsCheck = false;
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Hides and resets the playing button; playingPosition is cleared only when a holder was
	 * remembered.
	 */
	public void lastPlayingHolderReset() {
		if(lastPlayingHolder != null){
			lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
			lastPlayingHolder.buttonPlay.reset();
			lastPlayingHolder = null;
			playingPosition = -1;
		}
	}
	/**
	 * Closes the remembered menu only while it is visible; otherwise the position and holder are
	 * kept.
	 */
	public void lastMenuOpenedHolderReset() {
		if (lastMenuOpenedHolder != null && lastMenuOpenedHolder.menuParent.getVisibility() == View.VISIBLE) {
			lastMenuOpenedHolder.menuParent.setVisibility(View.GONE);
			lastMenuOpenedHolder = null;
			menuOpenedPosition = -1;
		}
	}
	public void setStartPlayCallBack(StartPlayCallback callback){
		this.callback = callback;
	}

	/**
	 * The next notifyDataSetChanged will rebuild the selection array.
	 */
	public void setCreateIsCheck(boolean createIsCheck) {
		this.createIsCheck = createIsCheck;
	}
	/**
	 * Restores the playing state for a given row, for example when a screen reattaches to running
	 * playback: progress forwarding is enabled, the menu opens for it in DownloadManagerActivity,
	 * the length comes from the list, and the adapter registers as the player callback before
	 * rebinding. The position must index the list.
	 */
	public void setPlayingPosition(int position, int bufferingState) {
		this.playingPosition = position;
		this.lastPlayingPosition = position;
		if(context instanceof DownloadManagerActivity){
			this.menuOpenedPosition = position;
		}
		
		this.isPaused = false;
		this.totalPlayTime = (int) list.get(position).getMusicPlayTime();
		UserConstants.getPlayer(context).setCallBack(this);

		notifyDataSetChanged();
	}
	
    /**
     * Guests get the share dialog at once. Otherwise the token is checked with a GET; success, an
     * unparsable reply and a network failure all restore the share button through the handler and
     * open the same share dialog, and the result code is only logged.
     */
    private void isLogined(final DownloadRingtone model, final ViewHolder holder) {
    	if(UserConstants.getUserInfo() == null) {
    		holder.tvShare.setText("分享");
    		holder.share.setClickable(true);
    		ShareDialog dialog = new ShareDialog((Activity)context, MusicModelConvertTool.getShareModel(model), null);
			dialog.buildDialog("歌曲分享");
    	} else {
            List<Header> listHeader = new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header[] headers = new Header[listHeader.size()];
            listHeader.toArray(headers);
            finalHttp.get("http://iface.example/iface/token/logined", headers, null, new AjaxCallBack<String>() {

            	@Override
            	public void onSuccess(String t) {
            		LogUtil.error("isLogined onSuccess="+t);
            		String code = null;
            		try {
            			JSONObject jo = new JSONObject(t);
            			code = jo.getString("code");
            		} catch (JSONException ex) {
            			LogUtil.info("获取登录状态出错");
            			handler.post(new Runnable() {
							
							@Override
							public void run() {
								holder.tvShare.setText("分享");
			        			holder.share.setClickable(true);
							}
						});
            			
                		ShareDialog dialog = new ShareDialog((Activity)context, MusicModelConvertTool.getShareModel(model), null);
            			dialog.buildDialog("歌曲分享");
            			return;
            		}
            		if ("SUCCESS".equals(code)) {
            			LogUtil.info("用户已登录");
            			handler.post(new Runnable() {
							
							@Override
							public void run() {
								holder.tvShare.setText("分享");
			        			holder.share.setClickable(true);
							}
						});
            		} else {
            			LogUtil.info("用户未登录");
            			handler.post(new Runnable() {
							
							@Override
							public void run() {
								holder.tvShare.setText("分享");
			        			holder.share.setClickable(true);
							}
						});
            		}
            		
            		ShareDialog dialog = new ShareDialog((Activity)context, MusicModelConvertTool.getShareModel(model), null);
        			dialog.buildDialog("歌曲分享");
            	}

            	@Override
            	public void onFailure(String t, int errorNo, String strMsg) {
            		LogUtil.error("isLogined onFailure="+strMsg+" ("+errorNo+")");
            		handler.post(new Runnable() {
						
						@Override
						public void run() {
							holder.tvShare.setText("分享");
		        			holder.share.setClickable(true);
						}
					});
            		
            		ShareDialog dialog = new ShareDialog((Activity)context, MusicModelConvertTool.getShareModel(model), null);
            		dialog.buildDialog("歌曲分享");
            	}
            });
    	}
	}
    
    /**
     * Only logged-in users are queried. The item counts as collected only when the code is SUCCESS
     * and the message parses to 1; an unparsable reply or a failure marks it not collected, and
     * every outcome updates the model and refreshes the list.
     */
    private void isCollected(final DownloadRingtone model, final ViewHolder holder, final int position) {
    	if (UserConstants.getUserInfo() != null) {
            AjaxParams params = new AjaxParams();
            params.put("ringId", model.getMusicId());

            List<Header> listHeader = new ArrayList<Header>();
            listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
            Header[] headers = new Header[listHeader.size()];
            listHeader.toArray(headers);
            finalHttp.post("http://iface.example/iface/token/like/existsLikeMusic", headers, params, null, new AjaxCallBack<String>() {
                
                @Override
                public void onSuccess(String t) {
                    LogUtil.error("isCollected onSuccess="+t);
                    String code = null, message = null;
                    try {
                        JSONObject jo = new JSONObject(t);
                        code = jo.getString("code");
                        message = jo.getString("message");
                    } catch (JSONException ex) {
                        holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
                        holder.tvCollection.setText("收藏");
                        list.get(position).setCollected(false);
						disableHeadImgRefresh();
                        notifyDataSetChanged();
                        return;
                    }
                    if ("SUCCESS".equals(code) && Integer.parseInt(message) == 1) {
                        holder.ivCollection.setImageResource(R.drawable.item_music_collected);
                        holder.tvCollection.setText("已收藏");
                        list.get(position).setCollected(true);
                    } else {
                        holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
                        holder.tvCollection.setText("收藏");
                        list.get(position).setCollected(false);
                    }
					disableHeadImgRefresh();
                    notifyDataSetChanged();
                }
                
                @Override
                public void onFailure(String t, int errorNo, String strMsg) {
                    LogUtil.error("isCollected onFailure="+strMsg+" ("+errorNo+")");
                    holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
                    holder.tvCollection.setText("收藏");
                    list.get(position).setCollected(false);
                    notifyDataSetChanged();
                }
            });
        }    	
    }
    
    /**
     * Adds the item to the user's collection. SUCCESS and S010 both mark it collected and differ
     * only in the toast; S008 clears the stored user, shows the login dialog and saves the holder
     * so MyHandler can retry after login. Error number 0 on failure gets the network toast.
     */
    private void addCollection(final int position, final ViewHolder holder) {
        AjaxParams params = new AjaxParams();
        params.put("uuid", list.get(position).getMusicId());
        
        List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.example/iface/token/like", headers, params, null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("addCollection onSuccess="+t);
				String code = null;
				try {
					JSONObject jo = new JSONObject(t);
					code = jo.getString("code");
				} catch (JSONException ex) {
					ToolsUtil.makeToast(context, "添加到收藏列表失败");
					return;
				}
				if ("SUCCESS".equals(code)) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            holder.ivCollection.setImageResource(R.drawable.item_music_collected);
                            holder.tvCollection.setText("已收藏");
                        }
                    });
					list.get(position).setCollected(true);
					disableHeadImgRefresh();
					notifyDataSetChanged();
					ToolsUtil.makeToast(context, "已加入收藏列表");
				} else if ("S010".equals(code)) {
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            holder.ivCollection.setImageResource(R.drawable.item_music_collected);
                            holder.tvCollection.setText("已收藏");
                        }
                    });
                    list.get(position).setCollected(true);
					disableHeadImgRefresh();
					notifyDataSetChanged();
					ToolsUtil.makeToast(context, "您已经收藏过了");
				} else if ("S008".equals(code)) {
					UserConstants.setUserInfo(null);
            		UserHelper userHelper = new UserHelper(context);
            		userHelper.clearUserInfo();
                    // one-key login is disabled: the two ids never match
                    if("0000000009".equals("00000000100")){
                    	ToolsUtil.makeToast(context, "您的登录状态已失效，正在重新登录");
                    	OneKeyLoginDialog oneKeyLogin = new OneKeyLoginDialog(context, handler);
                        oneKeyLogin.build(true);
                    }else{
                    	ToolsUtil.makeToast(context, "您的登录状态已失效，请重新登录");
                    	LoginDialog dialog = new LoginDialog(context, handler);
                    	dialog.buildDialog();
                    }
					collectionHolder = holder;
				} else {
					ToolsUtil.makeToast(context, "添加到收藏列表失败");
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("addCollection onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)
					 ToolsUtil.makeToast(context,"网络好像不太给力哦");
				else{ToolsUtil.makeToast(context, "添加到收藏列表失败");}
			}
		});
    }
    
	/**
	 * Public variant for the activity: it changes no local state and reports success,
	 * already-collected or failure through DownloadManagerActivity, whose type the context must
	 * have.
	 */
	public void addCollection(int position) {
		AjaxParams params = new AjaxParams();
		params.put("uuid", list.get(position).getMusicId());

		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.example/iface/token/like", headers, params, null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("addCollection onSuccess="+t);
				String code = null;
				try {
					JSONObject jo = new JSONObject(t);
					code = jo.getString("code");
				} catch (JSONException ex) {
					((DownloadManagerActivity)context).collectionFail();
					return;
				}
				if ("SUCCESS".equals(code)) {
					((DownloadManagerActivity)context).collectionSuccess();
				} else if ("S010".equals(code)) {
					((DownloadManagerActivity)context).collectionIsCollected();
				} else {
					((DownloadManagerActivity)context).collectionFail();
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("addCollection onFailure="+strMsg+" ("+errorNo+")");
				((DownloadManagerActivity)context).collectionFail();
			}
		});
	}
	
    /**
     * Removes the collection with the RING type name; only SUCCESS clears the model's flag and
     * refreshes the list, and any other code or an unparsable reply shows a retry toast.
     */
    private void deleteCollection(final int position, final ViewHolder holder) {
        AjaxParams params = new AjaxParams();
        params.put("uuid", list.get(position).getMusicId());
        params.put("type", LoveModelEnum.RING.name());
        
        List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.example/iface/token/removelike", headers, params, null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("deleteCollection onSuccess="+t);
				String code = null;
				try {
					JSONObject jo = new JSONObject(t);
					code = jo.getString("code");
				} catch (JSONException ex) {
					ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");
					return;
				}
				if ("SUCCESS".equals(code)) {
                    
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            holder.ivCollection.setImageResource(R.drawable.item_music_collection);
                            holder.tvCollection.setText("收藏");
                        }
                    });
					list.get(position).setCollected(false);
					disableHeadImgRefresh();
					notifyDataSetChanged();
					ToolsUtil.makeToast(context, "已取消收藏");
				} else {
					ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("deleteCollection onFailure="+strMsg+" ("+errorNo+")");
				if(errorNo==0)
					 ToolsUtil.makeToast(context,"网络好像不太给力哦");
				else{ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");}
			}
		});
    }
    
    public int getPlayingPosition(){  
    	return this.playingPosition;
    }
    
    /**
	 * @param playingPosition
	 *            the playingPosition to set
	 */
	public void setPlayingPosition(int playingPosition) {
		this.playingPosition = playingPosition;
	}
	
	public List<DownloadThread> getDownloadThreadList() {
		return threadList;
	}
	
	/**
	 * Bytes below 1 MiB are shown in KB, larger values in MB, both with two decimals before
	 * FileUtil trims them: 1536 gives 1.50 KB and 2097152 gives 2.00 MB, and negative sizes give
	 * an error text.
	 */
	public String getFileSizeString(long size){
		if (size < 0) {
			return "无效的文件大小";
		} else if (size < 1024 * 1024) {
			String string = String.format("%.2f", size / 1024.0);
			string = FileUtil.removeZerofromFileSizeString(string);
			return string+" KB";
		} else{
			String string = String.format("%.2f", size / (1024.0*1024.0));
			string = FileUtil.removeZerofromFileSizeString(string);
			return string+" MB";
		}
	}
	private boolean refreshMusicHeadImg = true;
	/**
	 * Turns head image loading off and posts a re-enable after 250 ms; with overlapping calls the
	 * earliest posted re-enable turns it back on.
	 */
	public void disableHeadImgRefresh() {
		refreshMusicHeadImg = false;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshMusicHeadImg = true;
			}
		}, 250);
	}
}
