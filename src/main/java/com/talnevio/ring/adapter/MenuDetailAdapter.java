/*
 * Binds a list of MenuDetail items to item_music rows and handles each row's actions: play or
 * stop, set ringtone, download, collect or uncollect, and share. Only one row's pull-up menu is
 * open at a time; getView, the play click and lastMenuOpenedHolderReset all read and write
 * menuOpenedPosition and lastMenuOpenedHolder to keep it that way. Collection state is read and
 * changed through HTTP calls that send the user's token. Their callbacks update the row and its
 * MenuDetail, then refresh the list while disableHeadImgRefresh briefly stops head images from
 * reloading. MyHandler takes messages from the login and egg dialogs and can repeat a collect
 * click that was waiting for login. The context is cast to MenuDetailActivity throughout, so it
 * must be one.
 */
package com.talnevio.ring.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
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

import com.talnevio.ring.activity.MenuDetailActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.HitEggDialog;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.dialog.RingtoneSetDialog;
import com.talnevio.ring.dialog.ShareDialog;
import com.talnevio.ring.enums.LoveModelEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.MenuDetail;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuDetailAdapter extends BaseAdapter {
	private Context context;
	private List<MenuDetail> list;
	private LayoutInflater inflater;
	/**
	 * collectionHolder is the row whose collect button was pressed while logged out, so MyHandler
	 * can click it again on message 100020; lastMenuOpenedHolder is the row whose menu is open,
	 * closed when another row opens its menu.
	 */
	private ViewHolder collectionHolder, lastMenuOpenedHolder;
	/**
	 * Loaded once and shared by all rows: menuIn plays when a menu opens, menuOut when the
	 * previous one closes.
	 */
	private Animation menuIn, menuOut;
	private MyHandler handler;
	private FinalHttp finalHttp;
	private ImageManager manager;
	private ImageUtilForNative imageUtilForNative;
	/**
	 * One shared span per mark, placed after the song title in getView.
	 */
	private ImageSpan spanVip, spanSingle;

	/**
	 * -1 means no menu is open; getView compares it with each position so recycled views show the
	 * menu only on the right row.
	 */
	private int menuOpenedPosition = -1;// 当前上拉菜单打开的位置
	/**
	 * While false, getView leaves the image already in a recycled view as it is instead of loading
	 * the head image again; see disableHeadImgRefresh.
	 */
	private boolean refreshMusicHeadImg = true;

	public MenuDetailAdapter(Context context, List<MenuDetail> list) {
		super();
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		menuIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
		menuOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
		// A no-argument Handler binds to the looper of the thread that builds the adapter, so
		// runnables posted from HTTP callbacks run there.
		handler = new MyHandler(this);
		finalHttp = new FinalHttp();
		manager = ImageManager.from(context, false);
		imageUtilForNative = ImageUtilForNative.from(context);
		Drawable drawableVip = context.getResources().getDrawable(R.drawable.ring_mark_vip);
		// Bounds are left 0, top 13dp, right 11dp, bottom 25dp: the mark is 11dp wide, 12dp tall
		// and shifted 13dp down from the baseline-aligned top.
		drawableVip.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(context, 11), PhoneUtil.dip2px(context, 25));
		spanVip = new ImageSpan(drawableVip, ImageSpan.ALIGN_BASELINE);
		Drawable drawableSingle = context.getResources().getDrawable(R.drawable.ring_mark_single);
		drawableSingle.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(context, 11), PhoneUtil.dip2px(context, 25));
		spanSingle = new ImageSpan(drawableSingle, ImageSpan.ALIGN_BASELINE);
	}

	@Override
	public int getCount() {
		// The list is kept by reference, so the caller's later changes show up only after
		// notifyDataSetChanged.
		return list.size();
	}

	@Override
	public MenuDetail getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MenuDetail musicInfo = list.get(position);
		// A final copy of position, captured by the click listeners created below.
		final int pos = position;
		final ViewHolder viewHolder;
		// Inflate and look up the child views only when nothing can be recycled; the holder
		// travels with the view as its tag.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_music, parent, false);
			viewHolder.musicImg = (CircleImageView) convertView.findViewById(R.id.musicImg);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.playerBtn = (RelativeLayout) convertView.findViewById(R.id.playerBtn);
			viewHolder.buttonPlay = (PlayButton) convertView.findViewById(R.id.buttonPlay);
			viewHolder.buttonPlay.setTranslucent();
			viewHolder.menuParent = (LinearLayout) convertView.findViewById(R.id.menuParent);
			viewHolder.setRing = (LinearLayout) convertView.findViewById(R.id.setRing);
			viewHolder.collection = (LinearLayout) convertView.findViewById(R.id.collection);
			viewHolder.ivCollection = (ImageView) convertView.findViewById(R.id.ivCollection);
			viewHolder.tvCollection = (TextView) convertView.findViewById(R.id.tvCollection);
			viewHolder.download = (LinearLayout) convertView.findViewById(R.id.download);
			viewHolder.share = (LinearLayout) convertView.findViewById(R.id.share);
			viewHolder.tvShare = (TextView) convertView.findViewById(R.id.tvShare);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 显示歌曲头像
		if (refreshMusicHeadImg) {
			// The remote icon loads only if it is non-empty and either dataSwitch is off or
			// currentNetState equals 1; otherwise the bundled default image is shown.
			if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getIcon()) && (!BaseConstants.dataSwitch || BaseConstants.currentNetState == 1)) {
				manager.displayImage(viewHolder.musicImg, musicInfo.getIcon(), R.drawable.default_music_head_img, R.drawable.default_music_head_img);
			} else {
				imageUtilForNative.displayFromResource(viewHolder.musicImg, R.drawable.default_music_head_img);
			}
		}
		String name = ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()) ? "未知歌曲" : musicInfo.getMusicName();
		// Two spaces are added after the name and the mark replaces the second one. For the name
		// "ABC" the text is "ABC  " (length 5), the span covers index 4, and index 3 stays as a
		// gap.
		SpannableString spannable = new SpannableString(name + "  ");
		switch (ToolsUtil.showRingMarkByUserInfo(context, UserConstants.getUserInfo(), MusicModelConvertTool.getMusicInfo(musicInfo))) {
		case 0:// vip标识
			spannable.setSpan(spanVip, name.length() + 1, name.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			break;
		case 1:// 单曲标识
			spannable.setSpan(spanSingle, name.length() + 1, name.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			break;
		default:
			break;
		}
		viewHolder.title.setText(spannable);
		viewHolder.name.setText(ToolsUtil.isStringNullOrEmpty(musicInfo.getAuthor()) ? "佚名" : musicInfo.getAuthor());

		// A recycled view can still carry a play button from another row, so every row that is not
		// the activity's playing position hides and resets it.
		if (((MenuDetailActivity) context).getPlayingPosition() != position) {
			viewHolder.buttonPlay.setVisibility(View.GONE);
			viewHolder.buttonPlay.reset();
		}

		// Restores menu visibility after recycling and points lastMenuOpenedHolder at whichever
		// view now shows the open row.
		if (menuOpenedPosition == position) {
			viewHolder.menuParent.setVisibility(View.VISIBLE);
			lastMenuOpenedHolder = viewHolder;
		} else {
			viewHolder.menuParent.setVisibility(View.GONE);
		}

		// The label and icon come from the model flag, which isCollected and the add or delete
		// callbacks keep current.
		if (musicInfo.isCollected()) {
			viewHolder.ivCollection.setImageResource(R.drawable.item_music_collected);
			viewHolder.tvCollection.setText("已收藏");
		} else {
			viewHolder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
			viewHolder.tvCollection.setText("收藏");
		}

		viewHolder.playerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Taps that come too close together are rejected with a toast before any menu or
				// playback change.
				if (ToolsUtil.isFastDoubleClick()) {
					ToolsUtil.makeToast(context, "点击太快了");
					return;
				}

				// The previous menu is closed only if it belongs to another position and is still
				// visible.
				if (null != lastMenuOpenedHolder && menuOpenedPosition != pos && lastMenuOpenedHolder.menuParent.getVisibility() != View.GONE) {
					lastMenuOpenedHolder.menuParent.setVisibility(View.GONE);
					lastMenuOpenedHolder.menuParent.startAnimation(menuOut);
				}
				// Opening a menu also asks the server whether the song is collected. Tapping a row
				// whose menu is already open leaves the menu open and only toggles playback.
				if (viewHolder.menuParent.getVisibility() == View.GONE) {// 如果菜单未打开
					isCollected(MusicModelConvertTool.getMusicInfo(musicInfo), viewHolder, pos);
					viewHolder.menuParent.startAnimation(menuIn);
					viewHolder.menuParent.setVisibility(View.VISIBLE);
					lastMenuOpenedHolder = viewHolder;
					menuOpenedPosition = pos;
				}

				/** 播放、停止播放 **/
				if (14 == UserConstants.getPlayer(context).getPlayingActivity()// 如果当前播放的是这个歌单里的歌曲
						&& ((MenuDetailActivity) context).getMusicMenuModel().getUuid().equals(UserConstants.getPlayer(context).getListId())
						// 如果当前播放的是这个歌曲
						&& musicInfo.getMusicUUID().equals(UserConstants.getPlayer(context).getMusicId())
						// 如果当前处于暂停或播放状态
						&& (AudioTrackPlayer.PLAYSTATE_PLAYING == UserConstants.getPlayer(context).getPlayState() || AudioTrackPlayer.PLAYSTATE_BUFFERING == UserConstants.getPlayer(context).getPlayState())) {
					// 停止单选item播放
					Intent intent = new Intent("com.talnevio.globalStopPlaying");
					// Reached when the player's playing-activity value is 14, its list id matches
					// this menu's uuid, its music id matches this row, and it is playing or
					// buffering. The stop broadcast carries lastMenuOpenedHolderReset=true, then
					// playback is destroyed and the activity's playing position cleared.
					intent.putExtra("playingActivity", UserConstants.getPlayer(context).getPlayingActivity());
					intent.putExtra("lastMenuOpenedHolderReset", true);
					context.sendBroadcast(intent);
					UserConstants.getPlayer(context).destroyPlaying();
					((MenuDetailActivity) context).resetPlayingPosition();
				} else {
					// In every other state, both stop broadcasts are sent and other playback is
					// stopped before the activity starts the list at this row. Tapping the playing
					// row stops it; tapping any other row plays that row.
					Intent intent = new Intent("com.talnevio.globalStopPlaying");
					intent.putExtra("playingActivity", UserConstants.getPlayer(context).getPlayingActivity());
					context.sendBroadcast(intent);
					UserConstants.getPlayer(context).stopPlay();// 停止其他铃声的播放
					context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
					((MenuDetailActivity) context).startPlayingList(pos);
				}
				// Runs after every play tap, whichever branch was taken.
				buildEggDialog();
			}
		});

		viewHolder.setRing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RingtoneSetDialog setDialog = new RingtoneSetDialog(context, MusicModelConvertTool.getMusicInfo(musicInfo));
				setDialog.buildDialog();
			}
		});

		viewHolder.download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(context, "download_ringtone_of_menu_detail");
				TalneVioStatistics.onEvent("下载歌曲", ((MenuDetailActivity) context).getMenuName(), musicInfo.getMusicName());
				ToolsUtil.makeToast(context, "开始下载歌曲 “" + (ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()) ? "未知歌曲" : musicInfo.getMusicName()) + "”");
				Intent intent = new Intent("com.talnevio.downloadService");
				// Setting the package makes the intent explicit; newer Android versions refuse
				// startService with an implicit intent.
				intent.setPackage(context.getPackageName());
				intent.putExtra("bean", MusicModelConvertTool.getDownloadRingModel(musicInfo));
				context.startService(intent);
			}
		});

		viewHolder.collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When logged in, the model's isCollected flag, not the label, decides whether
				// this tap adds or removes the song.
				if (null != UserConstants.getUserInfo()) {
					if (!musicInfo.isCollected()) {
						MobclickAgent.onEvent(context, "collect_ringtone_of_menu_detail");
						TalneVioStatistics.onEvent("收藏歌曲", ((MenuDetailActivity) context).getMenuName(), musicInfo.getMusicName());
						addCollection(pos, viewHolder);
					} else {
						deleteCollection(pos, viewHolder);
					}
				} else {
					if ("0000000009".equals("00000000100")) {
						OneKeyLoginDialog loginDialog = new OneKeyLoginDialog(context, handler);
						loginDialog.build(true);
					} else {
						LoginDialog dialog = new LoginDialog(context, handler);
						dialog.buildDialog();
					}
					// The row is kept so that when login reports back with message 100020,
					// MyHandler clicks this collect button again.
					collectionHolder = viewHolder;
				}
			}
		});

		viewHolder.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context, "request_share");
				// The share button stays disabled with an interim label until isLogined restores
				// it; each path in isLogined does so.
				viewHolder.tvShare.setText("获取信息中");
				viewHolder.share.setClickable(false);
				isLogined(musicInfo, viewHolder);
			}
		});

		return convertView;
	}

	class ViewHolder {
		private CircleImageView musicImg;
		private TextView title, name;
		private RelativeLayout playerBtn;
		private PlayButton buttonPlay;

		private LinearLayout menuParent, setRing, collection, download, share;
		private ImageView ivCollection;
		private TextView tvCollection, tvShare;
	}

	public void lastMenuOpenedHolderReset() {
		// Acts only when the tracked menu is visible; otherwise the holder and menuOpenedPosition
		// are left as they are.
		if (null != lastMenuOpenedHolder && View.VISIBLE == lastMenuOpenedHolder.menuParent.getVisibility()) {
			lastMenuOpenedHolder.menuParent.setVisibility(View.GONE);
			lastMenuOpenedHolder = null;
			menuOpenedPosition = -1;
		}
	}

	/**
	 * Only called when user info is non-null, because its token is read directly. The position
	 * indexes list again when the response arrives, so the list must not change in between.
	 */
	private void addCollection(final int position, final ViewHolder holder) {
		AjaxParams params = new AjaxParams();
		params.put("uuid", list.get(position).getMusicUUID());
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.ringtone.example/iface/token/like", headers, params, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				LogUtil.error("addCollection onSuccess=" + s);
				String code;
				try {
					JSONObject jsonObject = new JSONObject(s);
					code = jsonObject.getString("code");
				} catch (JSONException e) {
					ToolsUtil.makeToast(context, "添加到收藏列表失败");
					return;
				}

				// Both SUCCESS and S010 mark the song collected; they differ only in the toast.
				// The view change is posted to the handler, and the model is updated before the
				// refresh so getView rebinds the same state.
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
				} else {
					ToolsUtil.makeToast(context, "添加到收藏列表失败");
				}
			}

			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("addCollection onFailure=" + strMsg + " (" + errorNo + ")");
				// errorNo 0 gets the network toast; any other error gets the generic failure
				// toast.
				if (errorNo == 0) {
					ToolsUtil.makeToast(context, "网络好像不太给力哦");
				} else {
					ToolsUtil.makeToast(context, "添加到收藏列表失败");
				}
			}
		});
	}

	/**
	 * Mirrors addCollection but also sends type, the name of LoveModelEnum.RING, and on SUCCESS
	 * clears the collected flag.
	 */
	private void deleteCollection(final int position, final ViewHolder holder) {
		AjaxParams params = new AjaxParams();
		params.put("uuid", list.get(position).getMusicUUID());
		params.put("type", LoveModelEnum.RING.name());

		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		finalHttp.post("http://iface.ringtone.example/iface/token/removelike", headers, params, null, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String s) {
				LogUtil.error("deleteCollection onSuccess=" + s);
				String code;
				try {
					JSONObject jsonObject = new JSONObject(s);
					code = jsonObject.getString("code");
				} catch (JSONException e) {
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
				LogUtil.error("deleteCollection onFailure=" + strMsg + " (" + errorNo + ")");
				if (errorNo == 0) {
					ToolsUtil.makeToast(context, "网络好像不太给力哦");
				} else {
					ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");
				}
			}
		});
	}

	/**
	 * Logged-out users get the share dialog at once. Logged-in users first check the token with
	 * the server, but the result only changes the log line. Parse error, SUCCESS, any other code
	 * and network failure all restore the button and open the same share dialog.
	 */
	private void isLogined(final MenuDetail musicInfo, final ViewHolder holder) {
		if (null == UserConstants.getUserInfo()) {
			holder.tvShare.setText("发好友");
			holder.share.setClickable(true);
			ShareDialog dialog = new ShareDialog((Activity) context, MusicModelConvertTool.getShareModel(musicInfo), null);
			dialog.buildDialog("歌曲分享");
		} else {
			List<Header> listHeader = new ArrayList<Header>();
			listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
			Header[] headers = new Header[listHeader.size()];
			listHeader.toArray(headers);
			finalHttp.get("http://iface.ringtone.example/iface/token/logined", headers, null, new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String s) {
					LogUtil.error("isLogined onSuccess=" + s);
					String code;
					try {
						JSONObject jsonObject = new JSONObject(s);
						code = jsonObject.getString("code");
					} catch (JSONException e) {
						LogUtil.info("获取登录状态出错");
						handler.post(new Runnable() {

							@Override
							public void run() {
								holder.tvShare.setText("发好友");
								holder.share.setClickable(true);
							}
						});
						ShareDialog dialog = new ShareDialog((Activity) context, MusicModelConvertTool.getShareModel(musicInfo), null);
						dialog.buildDialog("歌曲分享");
						return;
					}

					if ("SUCCESS".equals(code)) {
						LogUtil.info("用户已登录");
						handler.post(new Runnable() {

							@Override
							public void run() {
								holder.tvShare.setText("发好友");
								holder.share.setClickable(true);
							}
						});
					} else {
						LogUtil.info("用户未登录");
						handler.post(new Runnable() {

							@Override
							public void run() {
								holder.tvShare.setText("发好友");
								holder.share.setClickable(true);
							}
						});
					}

					ShareDialog dialog = new ShareDialog((Activity) context, MusicModelConvertTool.getShareModel(musicInfo), null);
					dialog.buildDialog("歌曲分享");
				}

				@Override
				public void onFailure(String t, int errorNo, String strMsg) {
					LogUtil.error("isLogined onFailure=" + strMsg + " (" + errorNo + ")");
					handler.post(new Runnable() {

						@Override
						public void run() {
							holder.tvShare.setText("发好友");
							holder.share.setClickable(true);
						}
					});
					ShareDialog dialog = new ShareDialog((Activity) context, MusicModelConvertTool.getShareModel(musicInfo), null);
					dialog.buildDialog("歌曲分享");
				}
			});
		}
	}

	/**
	 * Does nothing when logged out, so the row keeps the model's flag. The reply must have code
	 * and message, with message parsed as an integer. For example, code SUCCESS with message "1"
	 * marks the row collected, while "0" or any other code clears it.
	 */
	private void isCollected(final MusicInfo musicInfo, final ViewHolder holder, final int position) {
		if (null != UserConstants.getUserInfo()) {
			AjaxParams params = new AjaxParams();
			params.put("ringId", musicInfo.getUuid());
			List<Header> listHeader = new ArrayList<Header>();
			listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));

			Header[] headers = new Header[listHeader.size()];
			listHeader.toArray(headers);
			finalHttp.post("http://iface.ringtone.example/iface/token/like/existsLikeMusic", headers, params, null, new AjaxCallBack<String>() {

				@Override
				public void onSuccess(String s) {
					LogUtil.error("isCollected onSuccess=" + s);
					String code;
					String message;// 是否收藏
					try {
						JSONObject jsonObject = new JSONObject(s);
						code = jsonObject.getString("code");
						message = jsonObject.getString("message");
					} catch (JSONException e) {
						// An unparsable reply is treated as not collected.
						holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
						holder.tvCollection.setText("收藏");
						list.get(position).setCollected(false);
						disableHeadImgRefresh();
						notifyDataSetChanged();
						return;
					}

					if ("SUCCESS".equals(code) && 1 == Integer.parseInt(message)) {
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
					// Unlike the success path, failure does not call disableHeadImgRefresh, so the
					// refresh reloads head images.
					LogUtil.error("isCollected onFailure=" + strMsg + " (" + errorNo + ")");
					holder.ivCollection.setImageResource(R.drawable.item_music_collection_press);
					holder.tvCollection.setText("收藏");
					list.get(position).setCollected(false);
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Runs only when the activity's isEggDialogShow is false. A logged-out user gets a login
	 * dialog and the flag is set so it is not shown again; message 100022 clears the flag.
	 */
	private void buildEggDialog() {
		if ("0000000009".equals("00000000100") && !((MenuDetailActivity) context).isEggDialogShow()) {
			if (null == UserConstants.getUserInfo()) {// 未登录
				if ("0000000009".equals("00000000100")) {
					OneKeyLoginDialog loginDialog = new OneKeyLoginDialog(context, handler);
					loginDialog.build(true);
				} else {
					LoginDialog dialog = new LoginDialog(context, handler);
					dialog.setTitle("登录后可参加砸金蛋活动");
					dialog.buildDialog();
				}
				((MenuDetailActivity) context).setEggDialogShow(true);
			} else {// 已登录
				boolean showEgg = false;
				// eggTime in the appInfo preferences is read as year-month-day split on "-". If it
				// is empty, the dialog shows.
				String hitTime = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("eggTime", "");
				if (!ToolsUtil.isStringNullOrEmpty(hitTime)) {
					String[] temp = hitTime.split("-");
					int year = Integer.parseInt(temp[0]);
					int month = Integer.parseInt(temp[1]);
					int date = Integer.parseInt(temp[2]);
					Calendar calendar = Calendar.getInstance(Locale.getDefault());
					// Compares year, then month, then day; the dialog shows only when today is
					// later. For example, with the same year and month and a current day one
					// greater, showEgg becomes true, but an equal or earlier date leaves it false.
					if (calendar.get(Calendar.YEAR) > year) {
						showEgg = true;
					} else if (calendar.get(Calendar.YEAR) == year) {
						if (calendar.get(Calendar.MONTH) > month) {
							showEgg = true;
						} else if (calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DATE) > date) {
							showEgg = true;
						}
					}
				} else {
					showEgg = true;
				}

				if (showEgg) {// 如果是今天首次登录
					HitEggDialog eggDialog = new HitEggDialog(context, handler);
					eggDialog.buildDialog();
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Only delegates; each callback above calls it after changing the model so visible rows
		// are bound again.
		super.notifyDataSetChanged();
	}

	/**
	 * Every call schedules its own re-enable 250 ms later, and they overlap. Calls at 0 ms and 200
	 * ms both turn refreshing back on at 250 ms, just 50 ms after the second call.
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
	 * Static and holding the adapter weakly, so a queued message does not keep the adapter alive;
	 * once the adapter has been collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		private WeakReference<MenuDetailAdapter> reference;

		public MyHandler(MenuDetailAdapter adapter) {
			reference = new WeakReference<MenuDetailAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			final MenuDetailAdapter adapter = reference.get();
			if (adapter == null) {
				return;
			}
			switch (msg.what) {
			case 100020:
				// The waiting collect click is repeated once and cleared, then the list is
				// refreshed without reloading head images.
				if (null != adapter.collectionHolder) {
					adapter.collectionHolder.collection.performClick();
					adapter.collectionHolder = null;
				}
				adapter.disableHeadImgRefresh();
				adapter.notifyDataSetChanged();
				break;

			case 100022:
				// Drops the waiting collect click and lets the egg dialog flow run again.
				adapter.collectionHolder = null;
				((MenuDetailActivity) adapter.context).setEggDialogShow(false);
				break;

			case 100131:
				// The new LoginDialog gets this handler, so its results come back through
				// handleMessage.
				LoginDialog dialog = new LoginDialog(adapter.context, this);
				dialog.buildDialog();
				break;

			default:
				break;
			}
		}
	}
}
