/*
 * Binds push-notification rows for PushActivity, which hosts this adapter and is cast to from
 * context throughout. Each PushMessage's type string picks which section is shown: text with an
 * optional dial button, a WAP banner, a collection banner or a music card. The JSON content is
 * parsed with Gson into the matching model, and a date header appears above the first row of each
 * day. In multi-choice mode, taps toggle flags in isCheck, keep checkedNum in step and report
 * select-all and select-nothing state back to PushActivity; otherwise a tap opens the screen for
 * that type and marks the message read. Checkbox slide animations share the flags
 * isAnimationLoadCompleted and exitMode, which callers reset through
 * setAnimationLoadCompletedFalse and setExitMode before refreshing.
 */
package com.talnevio.ring.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnevio.ring.activity.Feedback2Activity;
import com.talnevio.ring.activity.MenuDetailActivity;
import com.talnevio.ring.activity.PushActivity;
import com.talnevio.ring.activity.PushWebActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.enums.PushMsgEnum;
import com.talnevio.ring.enums.WebTypeEnum;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.PushCollection;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.model.PushMusic;
import com.talnevio.ring.model.PushText;
import com.talnevio.ring.model.PushWap;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ringtwo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The context passed in must be a PushActivity, since getView, the click handler and
 * notifyDataSetChanged all cast it to that class.
 */
public class PushAdapter extends BaseAdapter {

	/**
	 * Held by reference, so getCount follows later changes to the list, but isCheck is only
	 * resized in the constructor or when createIsCheck is set.
	 */
	private List<PushMessage> list;
	private Activity context;
	private ImageManager manager;
	private ImageUtilForNative imageUtilForNative;
	private Handler handler;
	
	private Gson gson;
	/**
	 * Banner height is the first value from PhoneUtil.getDPI() minus 45dp, halved. At density 3
	 * with 1080 there, (1080 - 135) / 2 gives 472, because integer division drops the .5.
	 */
	private LinearLayout.LayoutParams params;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat;
	/**
	 * One selection flag per adapter position; getView and the click handler index it directly by
	 * position.
	 */
	private boolean[] isCheck;
	private Animation checkboxTranslateIn;// 多选弹出动画
	/**
	 * Meant to equal the number of true entries in isCheck. It is changed only by row taps and
	 * setCheckedNum, and compared with isCheck.length to decide the select-all state.
	 */
	private int checkedNum = 0;
	/**
	 * Shared by all rows: once any checkbox animation ends, rows bound afterwards skip animating
	 * and just set visibility.
	 */
	private boolean isAnimationLoadCompleted = false;
	private boolean exitMode;// 触发退出多选模式，每退出一次都要监听退出动画结束
	/**
	 * Read and cleared by notifyDataSetChanged, so one set request causes one rebuild of isCheck.
	 */
	private boolean createIsCheck = false;//重置图标（非多选状态）时是否需要新建isCheck数组，默认为false

	public PushAdapter(Activity context, List<PushMessage> list) {
		this.list = list;
		this.context = context;
		exitMode = false;
		handler = new Handler();
		manager = ImageManager.from(context, false);
		imageUtilForNative = ImageUtilForNative.from(context);
		gson = new Gson();
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(new PhoneUtil(context).getDPI()[0] - PhoneUtil.dip2px(context, 45)) / 2);
		params.topMargin = PhoneUtil.dip2px(context, 10);
		inflater = LayoutInflater.from(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// Sized from the list at construction time; if the list later grows without a rebuild,
		// positions past this length have no flag.
		isCheck = new boolean[list.size()];
		for (int i = 0; i < list.size(); i++) {
			isCheck[i] = false;
		}
		checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
		checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {
			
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
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PushMessage getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with a message when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PushMessage model = list.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_push, parent, false);
			holder.msgBtn = (RelativeLayout) convertView.findViewById(R.id.msgBtn);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.mainTitle = (TextView) convertView.findViewById(R.id.mainTitle);
			holder.multiChoiceCheckBox = (ImageView) convertView.findViewById(R.id.multiChoiceCheckBox);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.read = (ImageView) convertView.findViewById(R.id.read);
			holder.dial = (LinearLayout) convertView.findViewById(R.id.dial);
			holder.musicImg = (CircleImageView) convertView.findViewById(R.id.musicImg);
			holder.music = (LinearLayout) convertView.findViewById(R.id.music);
			holder.wap = (LinearLayout) convertView.findViewById(R.id.wap);
			holder.url = (TextView) convertView.findViewById(R.id.url);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.menuPic = (ImageView) convertView.findViewById(R.id.menuPic);
			holder.wapPic = (ImageView) convertView.findViewById(R.id.wapPic);
			holder.header = convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//分隔日期
		final int pos = position;
		// getTime() is parsed as epoch milliseconds and reduced to a day string, so two messages a
		// few hours apart on the same day format identically.
		String string = dateFormat.format(new Date(Long.parseLong(model.getTime())));
		// A row gets a header when its date differs from the date of the row before it.
		String prevString = position > 0 ? dateFormat.format(new Date(Long.parseLong(list.get(position - 1).getTime()))) : null;
		// For position 0, prevString is null and equals returns false, so the first row always
		// shows its header. A later row shows one only when its day differs from the row above.
		if (string.equals(prevString)) {
			holder.header.setVisibility(View.GONE);
		} else {
			holder.time.setText(string);
			holder.header.setVisibility(View.VISIBLE);
		}
		
		//设置图标显示状态
		if (model.getIsRead()) {
			holder.read.setVisibility(View.GONE);
		} else {
			holder.read.setVisibility(View.VISIBLE);
		}
		
		//多选模式
		if (!((PushActivity)context).isMultiChoice()) {
			// 此时可能为退出多选模式的状态
			if (exitMode) {
				// 非多选模式，消失动画
				Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
				// When the exit animation ends, this row's box is hidden and both flags change.
				// Because the flags are shared, the first row to finish ends the exit phase for
				// every row bound after it.
				checkboxTranslateOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// 清除动画，隐藏多选框
						holder.multiChoiceCheckBox.clearAnimation();
						holder.multiChoiceCheckBox.setVisibility(View.GONE);
						isAnimationLoadCompleted = true;
						exitMode = false;
					}
				});
				// 判断是否执行动画
				if (!isAnimationLoadCompleted) {
					// The exit animation runs only while no animation has finished since the last
					// reset; after that, this path leaves the box's visibility as it is.
					holder.multiChoiceCheckBox.startAnimation(checkboxTranslateOut);
				}
			} else {
				// Normal mode with no pending exit simply hides the box.
				holder.multiChoiceCheckBox.setVisibility(View.GONE);
			}
		} else {
			// 多选模式，1 弹出动画
			Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
			// When the enter animation ends, exitMode becomes true so the next bind outside
			// multi-choice mode plays the exit animation.
			checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
					isAnimationLoadCompleted = true;
					exitMode = true;
				}
			});
			// 设置初始显示图片
			if (isCheck[position]) {
				// The icon is set before any animation starts, so the box slides in already
				// showing its current state.
				holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
			} else {
				holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
			}
			// Rows bound before the first enter animation finishes animate; once one finishes,
			// later rows show the box at once.
			if (!isAnimationLoadCompleted) {
				holder.multiChoiceCheckBox.startAnimation(checkboxTranslateIn);
			} else {
				// 2 动画已完成，直接显示
				holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
			}
		}
		
		/* 根据推送消息类型显示不同的样式 */
		if (PushMsgEnum.MESSAGE.name().equals(model.getType())) {
			// The text type hides the music, WAP and collection sections; dial and mainTitle are
			// decided below.
			holder.menuPic.setVisibility(View.GONE);
			holder.music.setVisibility(View.GONE);
			holder.wap.setVisibility(View.GONE);
			PushText textModel = null;
			try {
				// Malformed JSON is swallowed and leaves textModel null, which falls through to
				// the read-error text.
				textModel = gson.fromJson(model.getContent(), PushText.class);
			} catch (JsonSyntaxException e) {
			}
			if (textModel != null) {
				if (ToolsUtil.isStringNullOrEmpty(textModel.getDes())) {
					holder.mainTitle.setVisibility(View.GONE);
				} else {
					holder.mainTitle.setVisibility(View.VISIBLE);
					holder.mainTitle.setText(textModel.getDes());
				}
				if (ToolsUtil.isStringNullOrEmpty(textModel.getContent())) {
					holder.dial.setVisibility(View.GONE);
					holder.message.setText("无内容");
					
				} else {
					// A '#' splits display text from a number. For "abc设置成功#123", arr is
					// ["abc设置成功", "123"]: the message shows the first part, and because the
					// content has that success phrase, the dial button calls tel:123.
					if (textModel.getContent().contains("#")) {
						final String[] arr = textModel.getContent().split("#");
						// A leading '#' makes arr[0] empty, so the placeholder text is shown
						// instead of a blank message.
						if (!ToolsUtil.isStringNullOrEmpty(arr[0])) {
							holder.message.setText(arr[0]);
						} else {
							holder.message.setText("无内容");
						}
						if (textModel.getContent().contains("设置成功")) {
							holder.dial.setVisibility(View.VISIBLE);
							holder.dial.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// ACTION_CALL places the call directly rather than opening the
									// dialer. The listener captures arr from this bind.
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+arr[1]));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								}
							});
						} else {
							holder.dial.setVisibility(View.GONE);
						}
					} else {
						holder.dial.setVisibility(View.GONE);
						holder.message.setText(ToolsUtil.isStringNullOrEmpty(textModel.getContent()) ? "无内容" : textModel.getContent());
					}
				}
			} else {
				holder.mainTitle.setVisibility(View.GONE);
				holder.dial.setVisibility(View.GONE);
				holder.message.setText("数据读取错误");
			}
		} else if (PushMsgEnum.WAP.name().equals(model.getType())) {
			holder.menuPic.setVisibility(View.GONE);
			holder.dial.setVisibility(View.GONE);
			holder.music.setVisibility(View.GONE);
			holder.wap.setVisibility(View.VISIBLE);
			// Applies the precomputed banner size so every WAP banner has the same height.
			holder.wapPic.setLayoutParams(params);
			PushWap wapModel = null;
			try {
				wapModel = gson.fromJson(model.getContent(), PushWap.class);
			} catch (JsonSyntaxException e) {
			}
			if (wapModel != null) {
				if (ToolsUtil.isStringNullOrEmpty(wapModel.getDes())) {
					holder.mainTitle.setVisibility(View.GONE);
				} else {
					holder.mainTitle.setVisibility(View.VISIBLE);
					holder.mainTitle.setText(wapModel.getDes());
				}
				holder.message.setText(ToolsUtil.isStringNullOrEmpty(wapModel.getContent()) ? "无内容" : wapModel.getContent());
				holder.url.setText(ToolsUtil.isStringNullOrEmpty(wapModel.getUrl()) ? "无效的网址" : wapModel.getUrl());
				
				// Remote images load when dataSwitch is off, or when it is on and the current
				// network is Wi-Fi; in every other case a local drawable is shown instead.
				if (!BaseConstants.dataSwitch || (BaseConstants.dataSwitch && BaseConstants.currentNetState == ConnectivityManager.TYPE_WIFI)) {
					manager.displayImage(holder.wapPic, wapModel.getBannerImg(), R.drawable.image_loading_2, R.drawable.image_load_failure_2);
				} else {
					// Without a remote load the WAP banner shows the loading drawable, while the
					// collection branch below shows its failure drawable.
					imageUtilForNative.displayFromResource(holder.wapPic, R.drawable.image_loading_2);
				}
			} else {
				holder.mainTitle.setVisibility(View.GONE);
				holder.message.setText("数据读取错误");
				holder.wapPic.setImageResource(R.drawable.image_load_failure_2);
			}
		} else if (PushMsgEnum.COLLECTIONS.name().equals(model.getType())) {
			holder.dial.setVisibility(View.GONE);
			holder.music.setVisibility(View.GONE);
			holder.wap.setVisibility(View.GONE);
			holder.menuPic.setVisibility(View.VISIBLE);
			PushCollection collectionsModel = null;
			try {
				collectionsModel = gson.fromJson(model.getContent(), PushCollection.class);
			} catch (JsonSyntaxException e) {
			}
			if (collectionsModel != null) {
				if (ToolsUtil.isStringNullOrEmpty(collectionsModel.getDes())) {
					holder.mainTitle.setVisibility(View.GONE);
				} else {
					holder.mainTitle.setVisibility(View.VISIBLE);
					holder.mainTitle.setText(collectionsModel.getDes());
				}
				holder.message.setText(ToolsUtil.isStringNullOrEmpty(collectionsModel.getContent()) ? "无内容" : collectionsModel.getContent());
				
				if (!BaseConstants.dataSwitch || (BaseConstants.dataSwitch && BaseConstants.currentNetState == ConnectivityManager.TYPE_WIFI)) {
					manager.displayImage(holder.menuPic, collectionsModel.getBannerImg(), R.drawable.image_loading_1, R.drawable.image_load_failure_1);
				} else {
					imageUtilForNative.displayFromResource(holder.menuPic, R.drawable.image_load_failure_1);
				}
			} else {
				holder.mainTitle.setVisibility(View.GONE);
				holder.message.setText("数据读取错误");
				holder.menuPic.setImageResource(R.drawable.image_load_failure_1);
			}
		} else if (PushMsgEnum.MUSIC.name().equals(model.getType())) {
			holder.menuPic.setVisibility(View.GONE);
			holder.dial.setVisibility(View.GONE);
			holder.wap.setVisibility(View.GONE);
			holder.music.setVisibility(View.VISIBLE);
			PushMusic musicModel = null;
			try {
				musicModel = gson.fromJson(model.getContent(), PushMusic.class);
			} catch (JsonSyntaxException e) {
			}
			if (musicModel != null) {
				if (ToolsUtil.isStringNullOrEmpty(musicModel.getDes())) {
					holder.mainTitle.setVisibility(View.GONE);
				} else {
					holder.mainTitle.setVisibility(View.VISIBLE);
					holder.mainTitle.setText(musicModel.getDes());
				}
				// While disableHeadImgRefresh is in effect, the head image is not set at all, so a
				// recycled musicImg keeps whatever it last showed.
				if (refreshMusicHeadImg) {//头像刷新控制
					if (!BaseConstants.dataSwitch || (BaseConstants.dataSwitch && BaseConstants.currentNetState == ConnectivityManager.TYPE_WIFI)) {
						manager.displayImage(holder.musicImg, musicModel.getIcon(), R.drawable.default_music_head_img, R.drawable.default_music_head_img);
					} else {
						imageUtilForNative.displayFromResource(holder.musicImg, R.drawable.default_music_head_img);
					}
				}
				holder.message.setText(ToolsUtil.isStringNullOrEmpty(musicModel.getContent()) ? "无内容" : musicModel.getContent());
				holder.title.setText(ToolsUtil.isStringNullOrEmpty(musicModel.getMusicName()) ? "未知歌曲" : musicModel.getMusicName());
				// The author is trimmed before display; an empty author shows the fallback name.
				holder.name.setText(ToolsUtil.isStringNullOrEmpty(musicModel.getAuthor()) ? "佚名" : musicModel.getAuthor().trim());
			} else {
				holder.mainTitle.setVisibility(View.GONE);
				// On a parse failure the music card itself is hidden, unlike the WAP branch, which
				// keeps its section and shows a failure image.
				holder.music.setVisibility(View.GONE);
				holder.message.setText("数据读取错误");
			}
		} else if (PushMsgEnum.FEEDBACK.name().equals(model.getType())) {
			//意见回复
			hideOptionalSections(holder);
			// Feedback and reply rows show only the header, unread dot and checkbox, with an empty
			// message.
			holder.message.setText("");
		} else if (PushMsgEnum.REPLY.name().equals(model.getType())) {
			//回复
			hideOptionalSections(holder);
			holder.message.setText("");
		}
		
		// The listener is installed again on every bind so it captures this row's pos and holder,
		// not those of the row the view was recycled from.
		holder.msgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (((PushActivity)context).isMultiChoice()) {
					// Selecting flips the flag and swaps the icon in place without a full refresh.
					if (isCheck[pos]) {
						LogUtil.info("取消勾选");
						// 更改图标
						holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
						// 设置勾选标记
						isCheck[pos] = false;
						// 设置checkeNum值
						checkedNum--;
						// With 3 rows, going from 3 to 2 checked clears select-all, and going from
						// 1 to 0 also tells the activity nothing is selected.
						if (checkedNum != isCheck.length) {// 全选和全取消
							((PushActivity)context).setSelectAllChecked(false);
							if (checkedNum == 0) {
								((PushActivity)context).selectNothing(true);
							}
						}
					} else {
						LogUtil.info("勾选");
						// 更改图标
						holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
						// 设置勾选标记
						isCheck[pos] = true;
						// 设置checkeNum值
						checkedNum++;
						// After an increment the count is always positive, so select-nothing is
						// cleared; going from 2 to 3 of 3 sets select-all.
						if (checkedNum > 0) {// 全选和全取消
							((PushActivity)context).selectNothing(false);
							if (checkedNum == isCheck.length) {
								((PushActivity)context).setSelectAllChecked(true);
							}
						}
					}
					
					//点击某个通知进入详细页
				} else {
					// Reads the message again by pos at tap time, so the list entry at that
					// position is what gets opened and marked read.
					PushMessage model = list.get(pos);
					// Text messages open nothing; the tap only marks them read below.
					if (PushMsgEnum.MESSAGE.name().equals(model.getType())) {
						
					} else if (PushMsgEnum.WAP.name().equals(model.getType())) {
						Intent intent = new Intent(context, PushWebActivity.class);
						intent.putExtra("activityType", 1);
						intent.putExtra("type", WebTypeEnum.WAP.name());
						// Passing the whole PushMessage as an extra means it must be Serializable
						// or Parcelable for this putExtra call to compile.
						intent.putExtra("model", model);
						context.startActivity(intent);
					} else if (PushMsgEnum.MUSIC.name().equals(model.getType())) {
						//歌曲信息，跳转试听箱
						Intent intent = new Intent("com.talnevio.tabLayoutChangeByIndex");
						intent.putExtra("index", 0);
						intent.putExtra("ringBoxIndex", 0);
						// Music items switch tabs through a broadcast and then close PushActivity
						// instead of opening a screen.
						context.sendBroadcast(intent);
						((PushActivity)context).finish();
					} else if (PushMsgEnum.COLLECTIONS.name().equals(model.getType())) {//歌单
						PushCollection collectionsModel = null;
						try {
							// The collection JSON is parsed again at tap time; if it fails, a
							// toast is shown and nothing opens.
							collectionsModel = gson.fromJson(model.getContent(), PushCollection.class);
						} catch (JsonSyntaxException e) {
						}
						if (collectionsModel != null) {
							// Copies the collection's fields into a Menu so MenuDetailActivity can
							// open it as an ordinary playlist.
							Menu menuModel = new Menu();
							menuModel.setContent(collectionsModel.getTitle());
							menuModel.setHeadImg(collectionsModel.getAuthorImg());
							menuModel.setLikecount(collectionsModel.getLikecount());
							menuModel.setSharecount(collectionsModel.getSharecount());
							menuModel.setTitle(collectionsModel.getTitle());
							menuModel.setContent(collectionsModel.getTitleSmall());
							menuModel.setTitleImg(collectionsModel.getTitleImg());
							menuModel.setUserName(collectionsModel.getAuthor());
							menuModel.setUuid(collectionsModel.getPaperId());
							Intent intent = new Intent(context, MenuDetailActivity.class);
							intent.putExtra("data", menuModel);
							intent.putExtra("position", pos);
							intent.putExtra("broadcastType", 3);
							context.startActivity(intent);
						} else {
							ToolsUtil.makeToast(context, "不是有效的歌单，无法打开");
						}
					} else if (PushMsgEnum.FEEDBACK.name().equals(model.getType())) {
						//意见回复
						Intent intent = new Intent(context, Feedback2Activity.class);
						context.startActivity(intent);
					} else if (PushMsgEnum.REPLY.name().equals(model.getType())) {
						//回复
					}
					
					//设为已读并隐藏未读图标
					model.setIsRead(true);
					// Only the in-memory PushMessage and this row's dot are updated here; nothing
					// is refreshed.
					holder.read.setVisibility(View.GONE);
				}
			}
		});
		return convertView;
	}

	/**
	 * Shared by the feedback and reply types, which need none of the optional sections.
	 */
	private void hideOptionalSections(ViewHolder holder) {
		holder.mainTitle.setVisibility(View.GONE);
		holder.menuPic.setVisibility(View.GONE);
		holder.dial.setVisibility(View.GONE);
		holder.music.setVisibility(View.GONE);
		holder.wap.setVisibility(View.GONE);
	}

	/**
	 * Caches the views found in one inflated item_push layout; it is stored as the row's tag and
	 * reused when that view is recycled.
	 */
	class ViewHolder {
		private RelativeLayout msgBtn;
		private TextView time,//时间
						 mainTitle;//主称呼
		private ImageView menuPic, 
						  read,//未读
						  wapPic, 
						  multiChoiceCheckBox;//多选图标
		private TextView message, 
						 title, 
						 name, 
						 url;
		private CircleImageView musicImg;
		private LinearLayout dial, 
							 music, 
							 wap;
		private View header;
	}
	
	/*多选相关*/
	public boolean[] getIsCheck() {
		// Returns the live array, so changes a caller makes to it are seen by the adapter on its
		// next bind.
		return isCheck;
	}
	public void setIsCheck(boolean[] isCheck) {
		// The array given must be at least list.size() long, since getView and the click handler
		// index it by position.
		this.isCheck = isCheck;
	}
	public void setCheckedNum(int checkedNum) {
		// Callers must keep this equal to the number of true flags, or the select-all comparison
		// with isCheck.length goes out of step.
		this.checkedNum = checkedNum;
	}
	public int getCheckedNum() {
		return checkedNum;
	}
	
	public void setExitMode(boolean exitMode) {
		// Setting true before a refresh outside multi-choice mode makes bound rows play the exit
		// animation.
		this.exitMode = exitMode;
	}
	
	/**
	 * Lets the next refresh animate the checkboxes again; without it rows only toggle visibility.
	 */
	public void setAnimationLoadCompletedFalse() {
		this.isAnimationLoadCompleted = false;
	}

	/**
	 * 1、reset所有状态
	 */
	@Override
	public void notifyDataSetChanged() {
		// Only when requested, this rebuilds isCheck once at the current list size and resets
		// PushActivity's select-all and select-nothing state. checkedNum is left as is and has to
		// be reset separately through setCheckedNum.
		if (createIsCheck) {
			// A new Java boolean array already starts all false; this sizes it to the list as it
			// is now.
			isCheck = new boolean[list.size()];
			for (int i = 0; i < list.size(); i++) {
				isCheck[i] = false;
			}
			((PushActivity)context).selectNothing(true);
			((PushActivity)context).setSelectAllChecked(false);
			createIsCheck = false;
		}
		// The base call makes the attached list re-request views, so getView runs again with the
		// flags set above.
		super.notifyDataSetChanged();
	}
	
	/**
	 * 暂时禁止刷新歌曲头像，250毫秒后恢复
	 */
	private boolean refreshMusicHeadImg = true;
	/**
	 * Head images stay untouched for 250 ms. The Handler runs on the looper of the thread that
	 * built the adapter, and each call posts its own restore, so calls at 0 and 200 ms re-enable
	 * at 250 ms.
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

	/**
	 * Takes effect on the next notifyDataSetChanged, which rebuilds isCheck and then clears this
	 * flag.
	 */
	public void setCreateIsCheck(boolean createIsCheck) {
		this.createIsCheck = createIsCheck;
	}
}
