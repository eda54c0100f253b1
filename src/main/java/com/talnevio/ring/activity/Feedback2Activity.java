/*
 * Shows a chat-style feedback screen that lists earlier feedback entries, lets the user post new
 * text, and mirrors the shared audio player's state in the title bar. onCreate binds the views and
 * listeners, registers a receiver for player broadcasts, and then calls getData. getData first
 * fills the shared data list from the "feedbackCache" preference, then requests the list from the
 * server using the user's token. Every outcome of that request, and the cache load, ends in
 * message 100000 on MyHandler, which writes data back to the cache, stops the spinner and shows
 * either the list or the empty panel. submitFeedback appends a successful post to the same list
 * and cache directly.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.FeedbackAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.enums.FeedbackTypeEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.Feedback;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 *
 */
public class Feedback2Activity extends ParentActivity {
	/**
	 * Comes from the "userInfo" intent extra and must be present, because both requests read its
	 * token for the "token" header.
	 */
	private UserInfo userInfo;
	private TextView titleText;
	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;
	
	/**
	 * Holds the activity only through a WeakReference, so messages still queued after the screen
	 * closes do not keep it in memory and are simply dropped.
	 */
	private MyHandler handler;
	
	private Animation rotate;
	private LinearLayout noResourcesFound;
	private ImageView progressImg;
	private TextView progressTitle;
	private RelativeLayout listViewParent;
	private ListView listView;
	/**
	 * The one list shared by the adapter, the preference cache and MyHandler; each change is
	 * followed by notifyDataSetChanged, either in MyHandler or in submitFeedback.
	 */
	private List<Feedback> data;
	private FeedbackAdapter adapter;
	
	private EditText content;
	
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; the two calls must stay
	 * paired.
	 */
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback_2);
		initObj(this);
		
		//获取数据
		userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("意见反馈");
		
		TextView tempTitleText = (TextView)findViewById(R.id.titleText2);
		tempTitleText.setText("意见反馈");
		
		findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(Feedback2Activity.this);
			}
		});
		
		titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
		titleName = (TextView) findViewById(R.id.titleName);
		titleAuthor = (TextView) findViewById(R.id.titleAuthor);
		
		// Broadcasts globalStopPlaying with the id of the activity that is playing, so other
		// screens can react, and only then destroys the shared player.
		titleButtonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(Feedback2Activity.this,"use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				
				Intent intent = new Intent("com.talnevio.globalStopPlaying");
				intent.putExtra("playingActivity", UserConstants.getPlayer(Feedback2Activity.this).getPlayingActivity());
				sendBroadcast(intent);
				
				UserConstants.getPlayer(Feedback2Activity.this).destroyPlaying();
			}
		});
		
		//设置播放状态
		if(UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_STOPPED
				&&UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_ERROR){
			// The mini player replaces the plain title only while the player is neither stopped
			// nor in error; an empty name or author falls back to placeholder text.
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			
			String nameStr = UserConstants.getPlayer(this).getMusicName();
			titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)?"未知歌曲":nameStr);
			String authorStr = UserConstants.getPlayer(this).getAuthor();
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)?"佚名":authorStr);
			
			// Both busy states call start, but only PLAYING also calls prepared, so a buffering
			// track shows as started but not yet ready.
			titleButtonPlay.reset();
			
			switch(UserConstants.getPlayer(this).getPlayState()){
				case AudioTrackPlayer.PLAYSTATE_PLAYING:titleButtonPlay.start();titleButtonPlay.prepared();break;
				case AudioTrackPlayer.PLAYSTATE_BUFFERING:titleButtonPlay.start();break;
			}
		}
		
		handler = new MyHandler(this);
		
		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		
		noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
		progressImg = (ImageView) findViewById(R.id.progress_img);
		progressTitle = (TextView) findViewById(R.id.progress_title);
		// The spinner starts at once because getData runs at the end of onCreate.
		progressImg.startAnimation(rotate);
		
		// Refresh hides both the list and the empty panel and restarts the spinner before
		// reloading; message 100000 later decides which panel comes back.
		findViewById(R.id.nrf_refresh).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				noResourcesFound.setVisibility(View.GONE);
				listViewParent.setVisibility(View.GONE);
				
				progressImg.startAnimation(rotate);
				progressImg.setVisibility(View.VISIBLE);
				progressTitle.setVisibility(View.VISIBLE);
				
				getData();
			}
		});
		
		// listViewParent is assigned after the refresh listener is built, which works because that
		// listener reads it only when clicked.
		listViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
		listView = (ListView) findViewById(R.id.listView);
		
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		data = new ArrayList<Feedback>();
		adapter = new FeedbackAdapter(this, data);
		listView.setAdapter(adapter);
		
		content = (EditText) findViewById(R.id.content);
		
		findViewById(R.id.send).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String contentStr = content.getText().toString();
				// Blank input never reaches the server; the user gets a prompt toast instead.
				if(ToolsUtil.isStringNullOrEmpty(contentStr)){
					ToolsUtil.makeToast(Feedback2Activity.this, "亲，给点意见吧~");
				}else{
					submitFeedback(contentStr);
				}
			}
		});
		
		//接收广播
		receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// startBuffering takes the title and author from the intent extras rather than
				// from the player, then resets and starts the button.
				if("com.talnevio.startBuffering".equals(intent.getAction())){
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					
					String nameStr = intent.getStringExtra("titleName");
					titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)?"未知歌曲":nameStr);
					String authorStr = intent.getStringExtra("titleAuthor");
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)?"佚名":authorStr);
					
					titleButtonPlay.reset();
					titleButtonPlay.start();
				}else if("com.talnevio.startPlaying".equals(intent.getAction())){
					titleButtonPlay.prepared();
				}else if("com.talnevio.updateProgress".equals(intent.getAction())){
					//进度更新
					int progress = intent.getIntExtra("progress", -1);
					// Progress missing from the intent defaults to -1 and is skipped; for example
					// 45 is applied, while 120 or -1 are ignored.
					if(progress>=0&&progress<=100){
						titleButtonPlay.cusview.setProgress(progress);
					}
				}else if("com.talnevio.stopPlaying".equals(intent.getAction())){
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					
					titleButtonPlay.reset();
				}else if("com.talnevio.globalStopPlaying".equals(intent.getAction())){
					//全局停止
					intent.getIntExtra("playingActivity", -1);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talnevio.startBuffering");
		filter.addAction("com.talnevio.startPlaying");
		filter.addAction("com.talnevio.stopPlaying");
		filter.addAction("com.talnevio.updateProgress");
		filter.addAction("com.talnevio.globalStopPlaying");
		registerReceiver(receiver, filter);
		
		getData();
	}
	
	/**
	 * 获取数据
	 */
	private void getData(){
		// The "appInfo" preferences and their "feedbackCache" key are also written by MyHandler
		// and submitFeedback, and all three must use the same names.
		SharedPreferences preferences = getSharedPreferences("appInfo", MODE_PRIVATE);
		//先设置缓存后的数据
		String jsonArray = preferences.getString("feedbackCache", "");
		LogUtil.info("jsonArray="+jsonArray);
		if(!ToolsUtil.isStringNullOrEmpty(jsonArray)){
			List<Feedback> list = null;
			try{
				// A malformed cache throws JsonSyntaxException, which is swallowed, so list stays
				// null and nothing from the cache is shown.
				list = gson.fromJson(jsonArray, new TypeToken<List<Feedback>>(){}.getType());
			}catch(JsonSyntaxException e){}
			if(list!=null){
				data.addAll(list);
				
				// The 500 ms delay lets the cached entries appear even while the network request
				// is slow; getFeedbackData below runs whether or not a cache existed.
				handler.sendEmptyMessageDelayed(100000, 500);
			}
		}
		getFeedbackData();
	}
	
	private void getFeedbackData(){
		List<Header> listHeader = new ArrayList<Header>();
		
		listHeader.add(new BasicHeader("token",userInfo.getToken()));
		
		Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
		// Sends only the token header with empty parameters. The reply must be a JSON object whose
		// "message" string holds a JSON array of Feedback.
		finalHttp.post("http://api.ringtone.example/iface/token/idea2/list", headers, new AjaxParams(), null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("getData onSuccess="+t);
				
				String code = null,message = null;
				try{
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				}catch(JSONException e){
					// A reply that is not a JSON object still sends 100000, so the spinner stops
					// and whatever cached entries are in data stay visible.
					handler.sendEmptyMessage(100000);
					return ;
				}
				if("SUCCESS".equals(code)){
					//成功
					List<Feedback> list = null;
					try{
						list = gson.fromJson(message, new TypeToken<List<Feedback>>(){}.getType());
					}catch(JsonSyntaxException e){}
					// Clearing first lets the server list replace the cached entries loaded in
					// getData, instead of adding to them. For example, 3 cached plus 5 from the
					// server shows 5. If message cannot be parsed, data ends up empty.
					data.clear();
					if(list!=null){
						data.addAll(list);
					}
					
					handler.sendEmptyMessage(100000);
				}else{
					//失败
					handler.sendEmptyMessage(100000);
				}
			}

			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("getData onFailure="+strMsg+" ("+errorNo+")");
				// An errorNo of 0 is reported as a network problem; every failure still sends
				// 100000 so the loading state ends.
				if(errorNo==0){
					ToolsUtil.makeToast(Feedback2Activity.this, "网络好像不太给力哦");
				}
				handler.sendEmptyMessage(100000);
			}
		});
	}
	
	/**
	 * 提交意见
	 * @param content
	 */
	private void submitFeedback(final String content){
		List<Header> listHeader = new ArrayList<Header>();
		
		listHeader.add(new BasicHeader("token",userInfo.getToken()));
		
		Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        AjaxParams ajaxParams = new AjaxParams();
        // The text goes as the "content" form parameter, with the same token header as the list
        // request.
        ajaxParams.put("content", content);
		finalHttp.post("http://api.ringtone.example/iface/token/idea2/say", headers, ajaxParams, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("submitFeedback onSuccess="+t);
				
				String code = null,message = null;
				try{
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				}catch(JSONException e){
					ToolsUtil.makeToast(Feedback2Activity.this, "提交失败了，请稍后重试");
					return ;
				}
				if("SUCCESS".equals(code)){
					// Clearing the input goes through handler.post, so it runs on the looper the
					// handler was created on in onCreate.
					handler.post(new Runnable(){
						@Override
						public void run() {
							Feedback2Activity.this.content.setText("");
						}
					});
					ToolsUtil.makeToast(Feedback2Activity.this, "提交成功，感谢您的反馈");
					
					Feedback model = new Feedback();
					model.setContent(content);
					// On success the server's "message" is used as the new entry's creation time,
					// and the entry is marked as a user item so the adapter can tell it apart.
					model.setCreateTime(message);
					model.setType(FeedbackTypeEnum.user.name());
					data.add(model);
					
					//缓存数据
					SharedPreferences preferences = getSharedPreferences("appInfo", MODE_PRIVATE);
					// The cache is rewritten right away, so the new entry survives even if the
					// list request never finishes.
					preferences.edit().putString("feedbackCache", gson.toJson(data)).commit();
					
					adapter.notifyDataSetChanged();
					// Scrolls to the newest entry and forces the list panel visible, because the
					// empty panel may have been showing before this first post.
					listView.setSelection(data.size()-1);
					noResourcesFound.setVisibility(View.GONE);
					listViewParent.setVisibility(View.VISIBLE);
					
				}else{
					ToolsUtil.makeToast(Feedback2Activity.this, "提交失败了，请稍后重试");
				}
			}

			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("submitFeedback onFailure="+strMsg+" ("+errorNo+")");
				// A code of 0 gets the network toast, and any other failure gets the generic retry
				// message.
				if(errorNo==0){
					ToolsUtil.makeToast(Feedback2Activity.this, "网络好像不太给力哦");
				}else{
					ToolsUtil.makeToast(Feedback2Activity.this, "提交失败了，请稍后重试");
				}
			}
		});
	}
	
	/**
	 * Runs on the looper of the thread that built it in onCreate and does nothing once the
	 * activity has been collected.
	 */
	static class MyHandler extends Handler{
		private WeakReference<Feedback2Activity> reference;
		
		public MyHandler(Feedback2Activity activity){
			reference = new WeakReference<Feedback2Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Feedback2Activity activity = reference.get();
			if(activity==null){
				return;
			}
			switch(msg.what){
				case 100000://缓存数据并刷新列表
					// Saves data back to the cache before touching the views, so the server list
					// that getFeedbackData loaded becomes the cache for the next visit.
					activity.getSharedPreferences("appInfo", MODE_PRIVATE).edit().putString("feedbackCache", activity.gson.toJson(activity.data)).commit();
					activity.progressImg.setVisibility(View.GONE);
					activity.progressImg.clearAnimation();
					activity.progressTitle.setVisibility(View.GONE);
					
					activity.adapter.notifyDataSetChanged();
					// An empty list shows the no-resources panel with its refresh button;
					// otherwise the list scrolls to the last, newest entry.
					if(activity.data.size()==0){
						activity.listViewParent.setVisibility(View.GONE);
						activity.noResourcesFound.setVisibility(View.VISIBLE);
					}else{
						activity.listView.setSelection(activity.data.size()-1);
						activity.noResourcesFound.setVisibility(View.GONE);
						activity.listViewParent.setVisibility(View.VISIBLE);
					}
					break;
				case 100001:
					// 100001 does no work of its own and only passes the request on as a 100000
					// refresh.
					sendEmptyMessage(100000);
					break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		// Analytics pause is reported before super.onPause, and resume after super.onResume, so
		// the analytics session covers only the time the screen is in front.
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here matches the registerReceiver call in onCreate and stops player
		// broadcasts from reaching a destroyed screen.
		unregisterReceiver(receiver);
		
		ScreenManager.popActivityWithoutFinish(this);
		
		super.onDestroy();
	}
}
