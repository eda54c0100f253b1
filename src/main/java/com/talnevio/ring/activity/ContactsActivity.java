/*
 * Lets the user pick phone contacts and apply a ringtone to them, in one of three modes taken from
 * the intent's "type" extra. In mode -1 the music info and comma-joined contact ids go to the
 * download service; in mode 0 a local file is written as each contact's custom ringtone; in mode 1
 * confirming does nothing here. A worker thread loads phone rows into the sorted dataList, and
 * showList is the filtered slice the adapter draws. MyHandler runs on the main thread: message
 * 100000 redraws the list state and 100110 jumps to a letter. A broadcast receiver keeps the title
 * bar in step with the shared player, and onDestroy stops the loader and unregisters the receiver.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.adapter.ContactsAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.model.Contacts;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.PinyinCharacterParser;
import com.talnevio.ring.util.PinyinComparatorForContacts;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.QuickSelector;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ContactsActivity extends ParentActivity{
 	
	private TextView titleText;
	private RingtoneUtil util;

	private RelativeLayout titlePlayerParent;
	private PlayButton titleButtonPlay;
	private TextView titleName;
	private TextView titleAuthor;

	/**
	 * Every list refresh goes through this handler, so both lists are only changed on the main
	 * thread.
	 */
	private MyHandler handler;	
	private Animation rotate;
	private ImageView progressImg;
	private TextView progressTitle;
	private LinearLayout noResourcesFound;
	
	private PinyinCharacterParser parser;
	private PinyinComparatorForContacts comparator;
	/**
	 * Full sorted result of the last load; search and clear rebuild showList from it.
	 */
	private List<Contacts> dataList;
	/**
	 * The same instance is handed to the adapter, so any change to it must be followed by message
	 * 100000 or notifyDataSetChanged.
	 */
	List<Contacts> showList;
	private ContactsAdapter adapter;
	ListView listView;
	
	boolean isMoved = false;
	/**
	 * True only while the user drags or flings, so onScroll moves the quick selector only for user
	 * scrolling and not for layout passes.
	 */
	private boolean isScrolling = false;
	private TextView ok;
	
	private RelativeLayout listViewParent;

	/** Qucik手动选择*/
	QuickSelector quickSelector;
	
	private EditText etSearch;
	private ImageView clearText;
	private TextView search;
	
	private MusicInfo musicInfo;
	/**
	 * Stays -1 when the intent carries no "type" extra.
	 */
	private int type = -1;
	private BroadcastReceiver receiver;
	private InputMethodManager imm;
	
	/**
	 * Set in onDestroy and read by the loader loop so it stops reading rows once the screen is
	 * gone.
	 */
	private boolean isStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		
		initObj(this);
		
		// Created before any listener or the loader can post to it.
		handler = new MyHandler(this);		
		
		musicInfo = (MusicInfo)getIntent().getSerializableExtra("musicInfo");
		type = getIntent().getIntExtra("type", -1);
		util = new RingtoneUtil(this);
		
		titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText("选择联系人");
		((TextView)findViewById(R.id.titleText2)).setText("选择联系人");
		
		TextView tvBack = (TextView)findViewById(R.id.tvBack);
		// Only the back label changes per mode, except mode 1, which also hides the menu.
		switch(type){
		case -1:
			tvBack.setText("铃声设置");
			break;
		case 0:
			tvBack.setText("下载");
			break;
		case 1:
			tvBack.setText("赠送彩铃");
			findViewById(R.id.menu).setVisibility(View.GONE);
			break;
		}
		
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(ContactsActivity.this);
			}
			
		});
	
		titlePlayerParent = (RelativeLayout)findViewById(R.id.titlePlayerParent);
		titleButtonPlay = (PlayButton)findViewById(R.id.titleButtonPlay);
		titleName = (TextView)findViewById(R.id.titleName);
		titleAuthor = (TextView)findViewById(R.id.titleAuthor);
		
		titleButtonPlay.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(ContactsActivity.this, "use_global_playing_button");
				TalneVioStatistics.onEvent("暂停");
				
				Intent stopIntent = new Intent("com.talnevio.globalStopPlaying");
				stopIntent.putExtra("playingActivity", UserConstants.getPlayer(ContactsActivity.this).getPlayingActivity());
				ContactsActivity.this.sendBroadcast(stopIntent);
				UserConstants.getPlayer(ContactsActivity.this).destroyPlaying();
			}
			
		});
		
		// The title shows the player bar unless the shared player is stopped or errored; playing
		// calls start then prepared, buffering only start.
		if(UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_STOPPED &&
				UserConstants.getPlayer(this).getPlayState()!=AudioTrackPlayer.PLAYSTATE_ERROR){
			titleText.setVisibility(View.GONE);
			titlePlayerParent.setVisibility(View.VISIBLE);
			
			String nameStr = UserConstants.getPlayer(this).getMusicName();
			titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)? "未知歌曲":nameStr);
			
			String authorStr = UserConstants.getPlayer(this).getAuthor();
			titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)? "佚名":authorStr);
			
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
		
		// The spinner runs until the first 100000 message hides it.
		rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);  
		progressImg = (ImageView)findViewById(R.id.progress_img);
		progressTitle = (TextView)findViewById(R.id.progress_title);
		progressImg.startAnimation(rotate);
		
		noResourcesFound = (LinearLayout)findViewById(R.id.noResourcesFound);
		findViewById(R.id.nrf_refresh).setVisibility(View.GONE);
		
		parser = PinyinCharacterParser.getInstance();
		comparator = new PinyinComparatorForContacts();
		dataList = new ArrayList<Contacts>();
		showList = new ArrayList<Contacts>();
		// The adapter holds showList itself, not a copy.
		adapter = new ContactsAdapter(this, showList);
		
		listViewParent = (RelativeLayout)findViewById(R.id.listViewParent);		
		listView = (ListView)findViewById(R.id.listView);
		
		((TextView)findViewById(R.id.titleText)).setText("选择联系人");
		
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener(){	

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE){
					isScrolling = true;
				}else{
					isScrolling = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bounds check guards firstVisibleItem against a list that was just cleared;
				// substring(0,1) needs a non-empty spelling.
				if(isScrolling && firstVisibleItem>=0 && firstVisibleItem<showList.size()){
					String pinyinFirst = showList.get(firstVisibleItem).getNameSpelling().substring(0,1) .toUpperCase(Locale.getDefault());
					//正则表达式，判断首字母是否是英文字母
					if(!pinyinFirst.matches("[A-Z]")){
						pinyinFirst = "#";
					}
					if(!"#".equals(pinyinFirst)){
						quickSelector.setSelection(pinyinFirst.charAt(0)-65);
					}else{
						quickSelector.setSelection(26);
					}					
				}			
			}			
		});
		
		ok = (TextView)findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
			
				List<Contacts> selectedList = new ArrayList<Contacts>();
				selectedList.addAll(adapter.getSelectedContacts());
				
				// In mode 1 one contact can have several rows (one per number), so ids are
				// deduplicated before use.
				final List<Long> idList = new ArrayList<Long>();
				for(Contacts contacts : selectedList){
					if(!idList.contains(contacts.getId())){
						idList.add(contacts.getId());
					}
				}
				
				switch(type){
				case -1://设置铃声
					// Example: ids 12 and 40 give "12,40,", and the substring drops the trailing
					// comma to give "12,40".
					String ids = "";
					for(final long id : idList){
						ids += id + ",";
					}
					ids = ids.substring(0, ids.length()-1);
					
					DownloadRingtone model = new DownloadRingtone(
							musicInfo.getMusicName(),
							musicInfo.getUuid(),
							musicInfo.getChinaTelecom(),
							musicInfo.getChinaMobile(),
							musicInfo.getChinaTelecomPayType(),
							musicInfo.getChinaMobilePayType(),
							musicInfo.getAuthor(),
							musicInfo.getShortUrl(),
							0L,
							musicInfo.getSize(),
							musicInfo.getIcon());
					
					// Setting the package makes the implicit action resolve to this app's own
					// service.
					Intent intent = new Intent("com.talnevio.downloadService");
					intent.setPackage(getPackageName());
					intent.putExtra("bean", model);
					intent.putExtra("ids", ids);
					startService(intent);
										
					ToolsUtil.makeToast(ContactsActivity.this, "设置请求已提交，请耐心等待铃声下载并设置完成");
					ScreenManager.popActivity(ContactsActivity.this);
					break;
				case 0://本地铃声
					// An empty path skips the existence check; a missing file shows a toast and
					// leaves the screen open.
					if(!ToolsUtil.isStringNullOrEmpty(musicInfo.getPath())){
						File file = new File(musicInfo.getPath());
						if(!file.exists()){
							ToolsUtil.makeToast(ContactsActivity.this, "文件可能已被重命名、删除或移动，无法设置");
							break;
						}
					}
					
					MobclickAgent.onEvent(ContactsActivity.this, "change_contacts_success");
					
					// A null uri means no ringtone entry could be obtained for the path, so no
					// contact is touched.
					final Uri uri = util.getRingtoneUri(musicInfo.getPath(), -1);
					if(uri == null){
						ToolsUtil.makeToast(ContactsActivity.this, "设置联系人铃声失败");
					}else{
						LogUtil.info("idList.size()=" + idList.size());
						// Each chosen contact's CUSTOM_RINGTONE column is set by its _ID, one
						// update per id.
						for(int i = 0; i < idList.size(); i++){
							ContentValues values = new ContentValues();  
					        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());  
					        getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,  
					                 ContactsContract.Contacts._ID + "=" + idList.get(i).toString(), null);  
						}						
						ToolsUtil.makeToast(ContactsActivity.this, "设置联系人铃声完成");
						// Resets the button label and disables it because the selection has been
						// used.
						setOkNum(0);
						selectNothing(true);

						// The entries in showList are the same objects as in dataList, so setting
						// the ringtone name here updates both before the redraw.
						handler.post(new Runnable(){

							@Override
							public void run() {
								for(long id : idList){
									for(Contacts contacts : showList){
										if(contacts.getId() == id){
											contacts.setCurrentRingtone(musicInfo.getMusicName());
											break;
										}
									}
								}
								adapter.notifyDataSetChanged();
							}
							
						});
					}
					break;
				case 1://赠送彩铃
					break;
				}			
			}	
		});
		
		// The handler is passed to the selector; the 100110 case below reads the chosen letter
		// from msg.obj.
		quickSelector = (QuickSelector)findViewById(R.id.quickSelector);
		quickSelector.setVisibility(View.VISIBLE);
		quickSelector.setHandler(handler);
		
		PhoneUtil phoneUtil = new PhoneUtil(this);
		int screenHeight = phoneUtil.getDPI()[1];
		int statusBarHeight = phoneUtil.getStatusBarHeight();
		// The touch height is the screen height minus the status bar and a fixed dip offset.
		quickSelector.setHeightForTouch( screenHeight - statusBarHeight - PhoneUtil.dip2px(this,145.7f) );
		// Stays disabled until a 100000 redraw finds a non-empty list.
		quickSelector.setEnabled(false);
		
		etSearch = (EditText)findViewById(R.id.etSearch);
		clearText = (ImageView)findViewById(R.id.clearText);
		search = (TextView)findViewById(R.id.search);
		
		etSearch.addTextChangedListener(new TextWatcher(){       
	    	 
	    	@Override       
	        public void onTextChanged(CharSequence s, int start, int before, int count) {   
	    		if(etSearch.getText().toString().length() > 0){
	    			clearText.setVisibility(View.VISIBLE);
	    		}else{
	    			clearText.setVisibility(View.GONE);
	    		}
	    	}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

	    });

		// Restores the whole list without sorting again, because dataList is already sorted.
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSearch.setText("");
				clearText.setVisibility(View.GONE);
				showList.clear();
				showList.addAll(dataList);
				handler.sendEmptyMessage(100000);
			}
		});
		
		search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(imm.isActive())
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				// An empty query only shows a toast and leaves the current list.
				if(!ToolsUtil.isStringNullOrEmpty(etSearch.getText().toString())){
					showList.clear();
					List<Contacts> list = new ArrayList<Contacts>();
					list.addAll(dataList);
					// Matching ignores case for the name and for the spelling with spaces removed;
					// the number uses a plain contains. Example: "zhangs" matches spelling "zhang
					// san" through "zhangsan".
					for(Contacts contacts : list){
						//联系人姓名、汉字拼音（不含空格）、号码：模糊查询
						if(contacts.getName().toLowerCase(Locale.getDefault()).contains(etSearch.getText().toString().toLowerCase(Locale.getDefault()))
								|| contacts.getNameSpelling().replace(" ", "").toLowerCase(Locale.getDefault()).contains(
										etSearch.getText().toString().toLowerCase(Locale.getDefault()))
								|| contacts.getTel().contains(etSearch.getText().toString())){
							showList.add(contacts);								
						}
					}
					if(showList.size() != 0){
						Collections.sort(showList, comparator);	//根据a-z进行排序源数据
					}						
					// Resets the selector so the redraw that follows can take its letter from the
					// first matching row.
					quickSelector.setSelection(-1);
					handler.sendEmptyMessage(100000);
				}else{
					ToolsUtil.makeToast(ContactsActivity.this, "请输入搜索内容");
				}				
			}				
		});
		
		// Assigned after the listeners are attached, which is in time because none of them can run
		// before onCreate returns.
		imm = (InputMethodManager)etSearch.getContext().getSystemService("input_method"); 
		
		// Mirrors the shared player in the title bar: buffering shows the bar with fallback name
		// and author, playing marks it prepared, progress is applied only within 0..100, and stop
		// restores the plain title.
		receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if("com.talnevio.startBuffering".equals(intent.getAction())){
					titleText.setVisibility(View.GONE);
					titlePlayerParent.setVisibility(View.VISIBLE);
					
					String nameStr = intent.getStringExtra("titleName");
					titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr)? "未知歌曲":nameStr);
					
					String authorStr = intent.getStringExtra("titleAuthor");
					titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr)? "佚名":authorStr);
					
					titleButtonPlay.reset();
					
					titleButtonPlay.start();
				}else if("com.talnevio.startPlaying".equals(intent.getAction())){
					titleButtonPlay.prepared();
				}else if("com.talnevio.updateProgress".equals(intent.getAction())){
					int progress = intent.getIntExtra("progress", -1);
					if(progress>=0 && progress<=100)
						titleButtonPlay.cusview.setProgress(progress);
				}else if("com.talnevio.stopPlaying".equals(intent.getAction())){
					titlePlayerParent.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					titleButtonPlay.reset();
				}else if("com.talnevio.globalStopPlaying".equals(intent.getAction())){
					intent.getIntExtra("playingActivity", -1);
				}
			}		
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talnevio.startBuffering");
		intentFilter.addAction("com.talnevio.startPlaying");
		intentFilter.addAction("com.talnevio.stopPlaying");
		intentFilter.addAction("com.talnevio.updateProgress");
		intentFilter.addAction("com.talnevio.globalStopPlaying");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(receiver, intentFilter);
	
		// Started last so the handler, lists and views it uses all exist.
		getContactsData();
	}

	/**
	 * Loads phone rows on a worker thread, sorts them, rebuilds showList from the search text,
	 * then posts 100000 so the list is redrawn on the main thread. Rows are read into a local list
	 * off the main thread; both lists are filled on the main thread.
	 */
	private void getContactsData() {
		new Thread(){

			@Override
			public void run() {
				final List<Contacts> rows = new ArrayList<Contacts>();
				
				ContentResolver resolver = getContentResolver();
				// The phone table has one row per number, so a contact with two numbers comes back
				// twice.
				Cursor phoneCursor = resolver.query(
						Phone.CONTENT_URI,
						new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID}, 
						null, null, null);				
				if (phoneCursor != null) {
					// When isStop is set the loop ends early, but the rows read so far are still
					// sorted and posted.
					while (phoneCursor.moveToNext() && !isStop) {
						/** 得到联系人 */
						Contacts contacts = new Contacts();
						contacts.setId(phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID)));
						
						/** 得到联系人号码 */
						String phone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
						if(!ToolsUtil.isStringNullOrEmpty(phone)){
							Pattern p = Pattern.compile("[^0-9]");//过滤号码，非数字都去掉
							// Example: "(010) 555-12" becomes "01055512".
							phone = p.matcher(phone).replaceAll("");
							//如果是赠送彩铃则不考虑同一个联系人有多个电话
							if(type!=1){
								boolean isMerged = false;
								for(Contacts tempContacts : rows){
									if(tempContacts.getId() == contacts.getId()){
										String tel = tempContacts.getTel();
										if(!ToolsUtil.isStringNullOrEmpty(tel)){
											tel += ", ";
										}
										tel += phone;
										tempContacts.setTel(tel);
										isMerged = true;
										break;
									}
								}
								if(isMerged)
									continue;
							}
							contacts.setTel(phone);
							
							/** 得到联系人名称 */
							String name = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME));							
							// A blank display name falls back to the fixed placeholder.
							contacts.setName(ToolsUtil.isStringNullOrEmpty(name) ? "未知姓名" : phoneCursor.getString(
									phoneCursor.getColumnIndex(Phone.DISPLAY_NAME))); 
							
							/** 汉字转拼音 */
							contacts.setNameSpelling(parser.getSpelling(contacts.getName())); 
							
							if(type!=1){
								// One extra query per contact reads its custom ringtone; mode 1
								// skips it.
								Cursor rc = resolver.query(ContactsContract.Contacts.CONTENT_URI,  
								        new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.CUSTOM_RINGTONE},   
								        ContactsContract.Contacts._ID + "=" + contacts.getId(), null, null);
								// Stays empty when the contact has no custom ringtone.
								String ringtonePath = "";
								if(rc != null && rc.getCount() > 0){
									rc.moveToFirst();
									//获取当前设置铃声
									ringtonePath = rc.getString(rc.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
									if(!ToolsUtil.isStringNullOrEmpty(ringtonePath)){
										// A stored uri that resolves to no name is shown with the
										// fixed placeholder.
										String ringtoneName = util.getRingtoneName(Uri.parse(ringtonePath));
										if(!ToolsUtil.isStringNullOrEmpty(ringtoneName)){
											ringtoneName = FileUtil.getFullFileNameFromAbsolutePath(ringtoneName);
											ringtoneName = FileUtil.getFileNameExceptExtision(ringtoneName);
											ringtonePath = ringtoneName;
										}else{
											ringtonePath = "未知铃声";
										}
									}
								}
								// The phone default name goes through the same two FileUtil calls,
								// so the two names compare in the same form; a match is shown with
								// the system-ringtone label.
								String phoneRingtoneName = util.getRingtoneName(util.getPhoneUri());
								phoneRingtoneName = FileUtil.getFullFileNameFromAbsolutePath(phoneRingtoneName);
								phoneRingtoneName = FileUtil.getFileNameExceptExtision(phoneRingtoneName);
								if(!ToolsUtil.isStringNullOrEmpty(phoneRingtoneName) && phoneRingtoneName.equals(ringtonePath))
									ringtonePath = "系统来电铃声";
								
								contacts.setCurrentRingtone(ringtonePath);
								if(rc != null)
									rc.close();
							}
						
							// Every loaded contact starts with the flag false.
							contacts.setAppInstalled(false);	//默认：否
							rows.add(contacts);
						}						
					}
					
					if(rows.size() != 0){
						// Sorted once here, so later filtering keeps the order.
						Collections.sort(rows, comparator);	//根据a-z进行排序源数据
					}
					
					phoneCursor.close();
				}			
				
				// The loaded rows are handed to the main thread, which does every write to
				// dataList and showList.
				handler.post(new Runnable(){

					@Override
					public void run() {
						dataList.clear();
						dataList.addAll(rows);
						showList.clear();
						// If text was typed during loading, the reload keeps only names that
						// contain it, case-sensitively; this is narrower than the search button's
						// match.
						if(ToolsUtil.isStringNullOrEmpty(etSearch.getText().toString())){
							showList.addAll(dataList);
						}else{
							for(Contacts contacts : dataList){
								if(contacts.getName().contains(etSearch.getText().toString())){
									showList.add(contacts);
								}
							}
						}
						handler.sendEmptyMessage(100000);
					}

				});
			}
			
		}.start();		
	}
	
	/**
	 * True disables the confirm button with the grey background; false enables it with the pressed
	 * style.
	 */
	public void selectNothing(boolean isNothing){
		if(isNothing){
			ok.setEnabled(false);
			ok.setBackgroundResource(R.drawable.button_enabled_false);
		}else{
			ok.setEnabled(true);
			ok.setBackgroundResource(R.drawable.button_press_2);
		}
	}
	
	/**
	 * Zero or less shows the plain label; 3 shows the label followed by "（3）".
	 */
	public void setOkNum(int num){
		if(num<=0)
			ok.setText("确　定");
		else if(num>0)
			ok.setText("确　定（" + num + "）");
	}
	
	/**
	 * 使用弱引用持有Activity
	 */
	static class MyHandler extends Handler {
		
		private WeakReference<ContactsActivity> reference;
		
		public MyHandler(ContactsActivity activity){
			reference = new WeakReference<ContactsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final ContactsActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch(msg.what){
			// Hides the spinner, then shows either the empty view or the list; the confirm button
			// is disabled in both cases.
			case 100000:
				activity.progressImg.setVisibility(View.GONE);
				activity.progressImg.clearAnimation();
				activity.progressTitle.setVisibility(View.GONE);
				if(activity.showList.size() == 0){
					activity.selectNothing(true);
					activity.listViewParent.setVisibility(View.GONE);
					activity.noResourcesFound.setVisibility(View.VISIBLE);
				}else{
					activity.adapter.notifyDataSetChanged();
					activity.selectNothing(true);
					activity.noResourcesFound.setVisibility(View.GONE);
					activity.listViewParent.setVisibility(View.VISIBLE);
					activity.quickSelector.setEnabled(true);
					
					// Without a remembered position, the selector takes its letter from the first
					// row, by the same A=0..Z=25, #=26 mapping as the scroll listener.
					if(activity.quickSelector.getLastSelectPosition() == -1){
						String pinyinFirst = activity.showList.get(0).getNameSpelling().substring(0,1) .toUpperCase(Locale.getDefault());
						//正则表达式，判断首字母是否是英文字母
						if(!pinyinFirst.matches("[A-Z]")){
							pinyinFirst = "#";
						}
						if(!"#".equals(pinyinFirst)){
							activity.quickSelector.setSelection(pinyinFirst.charAt(0)-65);
						}else{
							activity.quickSelector.setSelection(26);
						}						
					}else{
						activity.quickSelector.setSelection(activity.quickSelector.getLastSelectPosition());
					}
					activity.setOkNum(0);
				}
				break;
			// Jumps the list to the first row for the chosen letter. If there is none and the
			// selector is not being dragged, a toast appears, and after 200 ms the selector goes
			// back to the letter of the first visible row.
			case 100110:
				final char sortLetter = String.valueOf(msg.obj).charAt(0);
				int contactsIndex = activity.adapter.getPositionFormSortLetter(sortLetter);
				if(contactsIndex != -1){
					activity.listView.setSelection(contactsIndex);
				}else{
					if(!activity.quickSelector.isMoving()){
						ToolsUtil.makeToast(activity, "找不到 \"" + msg.obj + "\" 项的数据");
						postDelayed(new Runnable(){

							@Override
							public void run() {
								int pos = activity.listView.getFirstVisiblePosition();
								if(pos>=0 && pos<activity.showList.size()){
									String pinyinFirst = activity.showList.get(pos).getNameSpelling().substring(0,1) .toUpperCase(Locale.getDefault());
									//正则表达式，判断首字母是否是英文字母
									if(!pinyinFirst.matches("[A-Z]")){
										pinyinFirst = "#";
									}
									if(!"#".equals(pinyinFirst)){
										activity.quickSelector.setSelection(pinyinFirst.charAt(0)-65);
									}else{
										activity.quickSelector.setSelection(26);
									}
								}
							}
							
						}, 200L);
					}
				}
				break;
			}
		}
		
	}
	
	/**
	 * The mode read from the intent, -1 when absent.
	 */
	public int getType() {
		return type;
	}

	public ListView getContactsListView() {
		return listView;
	}

	public ContactsAdapter getContactsAdapter() {
		return adapter;
	}
	
	public InputMethodManager getInputMethodManager(){
		return imm;
	}
	
	/**
	 * Analytics session timing; onPause reports before super.onPause, onResume after
	 * super.onResume.
	 */
	@Override  
    protected void onResume() {
		super.onResume();  
        MobclickAgent.onResume(this);
    }  

	@Override  
    protected void onPause() {  
        MobclickAgent.onPause(this);
        super.onPause();  
    }  
	
	@Override
	protected void onDestroy() {
		// Set first so the loader thread stops reading rows as soon as it checks the flag again.
		isStop = true;
		
		unregisterReceiver(receiver);
		// Removes this activity from the screen stack without calling finish, since it is already
		// being destroyed.
		ScreenManager.popActivityWithoutFinish(this);		
		super.onDestroy();
	}
	
}
