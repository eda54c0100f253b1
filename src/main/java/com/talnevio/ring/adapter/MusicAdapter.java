/*
 * Renders ringtone rows for several host screens, choosing layout and behaviour by the concrete
 * type of the Context it was built with: three-row packages in RingBoxActivity, animated
 * multi-select checkboxes in the collection and history screens, rank numbers in SearchActivity
 * and a set button in RingtoneSetActivity. A tap on a row's play area drives the shared player
 * from UserConstants.getPlayer. start() replaces or stops playback on a worker thread, and the
 * player answers through the PlayerCallback methods, which post messages to MyHandler so the
 * remembered row's PlayButton is updated on the handler's thread. Adapter-wide state
 * (playingPosition, bufferingState, currProgress, menuOpenedPosition) lets getView restore the
 * button and action menu on recycled views. Collect, uncollect, collected-state and share-login
 * requests are HTTP calls whose callbacks update the row, the item's collected flag and then
 * redraw the list.
 */
package com.talnevio.ring.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.ClassifyDetailActivity;
import com.talnevio.ring.activity.CollectionManagerActivity;
import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.activity.PlayingHistoryActivity;
import com.talnevio.ring.activity.RingBoxActivity;
import com.talnevio.ring.activity.RingtoneSetActivity;
import com.talnevio.ring.activity.SearchActivity;
import com.talnevio.ring.activity.SearchListActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.DeleteDialog;
import com.talnevio.ring.dialog.HitEggDialog;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.dialog.RingtoneSetDialog;
import com.talnevio.ring.dialog.ShareDialog;
import com.talnevio.ring.enums.LoveModelEnum;
import com.talnevio.ring.enums.RingtonePackageTypeEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.inter.PlayerCallback;
import com.talnevio.ring.inter.StartPlayCallback;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.BitmapUtil;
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

/**
 * Acts as the player's callback only after start() or setPlayingPosition registers it with
 * setCallBack, so only the adapter that last did so receives progress and state events.
 */
public class MusicAdapter extends BaseAdapter implements PlayerCallback {

	private Context context;
	private List<MusicInfo> list;

	private LayoutInflater inflater;
	private ImageManager manager;
	private ImageUtilForNative imageUtilForNative;

	/**
	 * Holder of the row showing the play button; every progress, start, completion and failure
	 * message updates it. Because row views are recycled, getView reassigns it whenever the
	 * playing position is redrawn, and it is null when nothing plays.
	 */
	private ViewHolder lastPlayingHolder;
	/**
	 * Holder whose action menu was opened last, kept so that opening another row's menu can hide
	 * this one first.
	 */
	private ViewHolder lastMenuOpenedHolder;
	/**
	 * Row whose collect tap was interrupted by a login prompt; message 100020 clicks its collect
	 * button again once login completes.
	 */
	private ViewHolder collectionHolder;
	private MyHandler handler;

	/**
	 * Index into list of the playing row, or -1 when none; start() reads the old value to tell a
	 * same-row tap from a row switch.
	 */
	private int playingPosition = -1;
	/**
	 * Index of the row whose menu is open, or -1; getView compares it to pos to keep the menu open
	 * across redraws.
	 */
	private int menuOpenedPosition = -1;
	/**
	 * Length of the current track from getMusicPlayTime, used as the divisor for progress
	 * percentages; while it is 0 progress messages are ignored.
	 */
	private int totalPlayTime;
	/**
	 * 0 when idle or after a failure, 1 from the tap until the player reports it started, 2 once
	 * WHAT_DID_PLAY_START arrives; getView uses it to pick the button's look.
	 */
	private int bufferingState = 0;
	/**
	 * Last progress percentage shown, re-applied by getView so a recycled playing row does not
	 * flash back to empty.
	 */
	private int currProgress;

	/**
	 * Set through setStop; when true, the worker thread in start() stops the ring again right
	 * after handling the tap, for every host except RingtoneSetActivity.
	 */
	private boolean stopStatus;

	private Animation menuIn;
	private Animation menuOut;

	private PopupWindow mPopupWindow;

	private FinalHttp finalHttp;

	/**
	 * Progress messages are dropped while this is true; tapping a stopped same row, a failure and
	 * setPlayingPosition all set it back to false.
	 */
	private boolean isPaused = false;
	/**
	 * True when no track is under way; a same-row tap uses it to choose PlayButton.resume()
	 * (false) or start() (true).
	 */
	private boolean isEnd = true;

	/**
	 * Per-row selection flags for multi-select, created only for collection and history hosts and
	 * otherwise left null; index pos must fall inside it, so it is rebuilt to the list size when
	 * createIsCheck is set.
	 */
	private boolean[] isCheck;
	/**
	 * Number of true entries in isCheck, kept in step by the row click handler; comparing it with
	 * 0 and isCheck.length drives the host's nothing-selected and select-all states.
	 */
	private int checkedNum = 0;
	/**
	 * True after the checkboxes have slid in; when multi-select ends, getView uses it to play the
	 * slide-out once and then clears it.
	 */
	private boolean exitMode;
	/**
	 * Stops the checkbox slide animation from restarting on each getView: the first animation to
	 * finish sets it true, and setAnimationLoadCompletedFalse re-arms it.
	 */
	private boolean isAnimationLoadCompleted = false;

	/**
	 * Built in the constructor with a listener that sets isAnimationLoadCompleted; getView builds
	 * its own per-row animations under the same name.
	 */
	private Animation checkboxTranslateIn;

	/**
	 * Message codes the player callbacks post to MyHandler so view changes happen on the handler's
	 * thread.
	 */
	private static final int WHAT_DID_PROGRESS_UPDATE = 100;
	private static final int WHAT_DID_PLAY_COMPLETED = 101;
	private static final int WHAT_DID_PLAY_START = 102;
	private static final int WHAT_DID_PLAY_FAILURE = 103;
	/**
	 * Player phase recorded by the callbacks: 1 buffering (startBuffer), 2 started, 3 stopped, 4
	 * failed; a same-row tap in start() does nothing while it is 1.
	 */
	private int playFlag = 0;
	/**
	 * Progress dialog shown by deleteCollection when asked to, dismissed in every outcome of that
	 * request.
	 */
	private DeleteDialog deleteDialog;

	/**
	 * When true, the next notifyDataSetChanged rebuilds isCheck to the current list size, clears
	 * the host's selection controls and resets this flag.
	 */
	private boolean createIsCheck = false;
	/**
	 * Toggled by messages 100160 and 100161 so buildEggDialog does not stack a second dialog.
	 */
	private boolean isEggDialogShow = false;

	/**
	 * Mark drawn after VIP titles; a single ImageSpan instance is placed into every row's title
	 * text.
	 */
	private ImageSpan spanVip;
	private ImageSpan spanSingle;

	/**
	 * Set by setPlayingPosition so that the next getView of the menu row asks the server once
	 * whether that song is collected.
	 */
	private boolean refreshCollection = false;
	/**
	 * When false, getView leaves head images alone; disableHeadImgRefresh clears it for 250 ms so
	 * redraws caused by state changes do not reload every image.
	 */
	private boolean refreshMusicHeadImg = true;

	/**
	 * Tells a RingBoxActivity host that rows come in groups of three forming a ringtone package.
	 */
	private boolean isRingtonePackage = false;

	/**
	 * Told, on the handler's thread, when playback actually starts.
	 */
	private StartPlayCallback callback;

	/**
	 * Keeps the caller's list object itself, so the host's changes to it appear after
	 * notifyDataSetChanged, while isCheck keeps the size it had when last built.
	 */
	public MusicAdapter(Context context, List<MusicInfo> list, boolean isRingtonePackage) {
		super();
		this.list = list;
		this.context = context;
		this.isRingtonePackage = isRingtonePackage;
		exitMode = false;

		inflater = LayoutInflater.from(context);
		manager = ImageManager.from(context, false);
		imageUtilForNative = ImageUtilForNative.from(context);
		// The handler is created here, so it is bound to the looper of the thread that builds the
		// adapter; player callbacks from other threads reach the views through it.
		handler = new MyHandler(this);
		finalHttp = new FinalHttp();

		menuIn = AnimationUtils.loadAnimation(context,
				R.anim.multichoice_translate_in);
		menuOut = AnimationUtils.loadAnimation(context,
				R.anim.multichoice_translate_out);

		// Only these two hosts get isCheck; elsewhere it stays null, and the multi-select paths
		// run only for these host types.
		if (context instanceof CollectionManagerActivity
				|| context instanceof PlayingHistoryActivity) {
			isCheck = new boolean[list.size()];
			for (int i = 0; i < list.size(); i++) {
				isCheck[i] = false;
			}

			checkboxTranslateIn = AnimationUtils.loadAnimation(context,
					R.anim.multichoice_translate_in);
			// Its end marks the slide-in as done, which getView reads before starting checkbox
			// animations.
			checkboxTranslateIn
					.setAnimationListener(new Animation.AnimationListener() {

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

		deleteDialog = new DeleteDialog(context);

		// Bounds put the mark 11dp wide and from 13dp to 25dp down, so it is 12dp tall; the single
		// mark below uses the same size so both line up.
		Drawable vip = context.getResources().getDrawable(
				R.drawable.ring_mark_vip);
		vip.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(
				context, 11), PhoneUtil.dip2px(context, 25));
		spanVip = new ImageSpan(vip, ImageSpan.ALIGN_BASELINE);

		Drawable single = context.getResources().getDrawable(
				R.drawable.ring_mark_single);
		single.setBounds(0, PhoneUtil.dip2px(context, 13), PhoneUtil.dip2px(
				context, 11), PhoneUtil.dip2px(context, 25));
		spanSingle = new ImageSpan(single, ImageSpan.ALIGN_BASELINE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MusicInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the row view when given one, then rebinds all state, because any cached view may
	 * previously have shown a different position, play state or menu.
	 */
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {

		ViewHolder holder;
		// Final so the click listeners installed below act on the item at this position, not on
		// whatever the recycled view showed before.
		final MusicInfo musicInfo = list.get(pos);

		// Child views are looked up once per inflated row and cached in the tag; later calls only
		// rebind.
		if (view == null) {
			holder = new ViewHolder();

			view = inflater.inflate(R.layout.item_music, parent, false);

			holder.musicImg = (CircleImageView) view
					.findViewById(R.id.musicImg);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.playerBtn = (RelativeLayout) view.findViewById(R.id.playerBtn);
			holder.buttonPlay = (PlayButton) view.findViewById(R.id.buttonPlay);
			holder.buttonPlay.setTranslucent();
			holder.musicIndex = (TextView) view.findViewById(R.id.musicIndex);
			holder.menuParent = (LinearLayout) view
					.findViewById(R.id.menuParent);
			holder.setRing = (LinearLayout) view.findViewById(R.id.setRing);
			holder.collection = (LinearLayout) view
					.findViewById(R.id.collection);
			holder.ivCollection = (ImageView) view
					.findViewById(R.id.ivCollection);
			holder.tvCollection = (TextView) view.findViewById(R.id.tvCollection);
			holder.download = (LinearLayout) view
					.findViewById(R.id.download);
			holder.share = (LinearLayout) view.findViewById(R.id.share);
			holder.tvShare = (TextView) view.findViewById(R.id.tvShare);
			holder.delete = (LinearLayout) view.findViewById(R.id.delete);
			holder.musicDivider = view
					.findViewById(R.id.musicDivider);
			holder.multiChoiceCheckBox = (ImageView) view
					.findViewById(R.id.multiChoiceCheckBox);
			holder.ringtonePackageParent = (RelativeLayout) view
					.findViewById(R.id.ringtonePackageParent);
			holder.ringtonePackageImg = (ImageView) view
					.findViewById(R.id.ringtonePackageImg);
			holder.ringtonePackageTitle = (TextView) view
					.findViewById(R.id.ringtonePackageTitle);
			holder.ringtonePackageSet = (TextView) view
					.findViewById(R.id.ringtonePackageSet);
			holder.ringtonePackageContent = (TextView) view
					.findViewById(R.id.ringtonePackageContent);
			holder.ringtonePackageDivider = view
					.findViewById(R.id.ringtonePackageDivider);
			holder.setRingByType = (TextView) view
					.findViewById(R.id.setRingByType);
			
			// Done only at inflation because every row of a RingtoneSetActivity host needs the
			// same layout: the text column is placed left of the set button, which is then made
			// visible.
			if (context instanceof RingtoneSetActivity) {
				LinearLayout musicContentParent = (LinearLayout) view
						.findViewById(R.id.musicContentParent);
				RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) musicContentParent
						.getLayoutParams();
				parm.addRule(RelativeLayout.LEFT_OF, R.id.setRingByType);
				musicContentParent.setLayoutParams(parm);

				holder.setRingByType.setVisibility(View.VISIBLE);
			}
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (refreshMusicHeadImg) {
			// Uses the bundled default image when the item has no icon, or when dataSwitch is on
			// and currentNetState is anything other than 1; otherwise loads the icon URL with the
			// default as placeholder and error image.
			if (ToolsUtil.isStringNullOrEmpty(musicInfo.getIcon())
					|| (BaseConstants.dataSwitch && BaseConstants.currentNetState != 1))
				imageUtilForNative.displayFromResource(holder.musicImg,
						R.drawable.default_music_head_img);
			else
				manager.displayImage(holder.musicImg, musicInfo.getIcon(),
						R.drawable.default_music_head_img,
						R.drawable.default_music_head_img);
		}

		String musicName;
		if (ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()))
			musicName = "未知歌曲";
		else
			musicName = musicInfo.getMusicName();
		
		// Two spaces are appended and the mark covers only the second one, leaving a gap: for
		// "ABC" the text is "ABC  ", length 5, and the span runs from 4 to 5.
		SpannableString span = new SpannableString(musicName + "  ");

		// showRingMarkByUserInfo decides the mark from the current user and the item: 0 gives the
		// VIP mark, 1 the single mark, any other value leaves the title unmarked.
		switch (ToolsUtil.showRingMarkByUserInfo(context,
				UserConstants.getUserInfo(), musicInfo)) {
		case 0:
			span.setSpan(spanVip, musicName.length() + 1,
					musicName.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			break;
		case 1:
			span.setSpan(spanSingle, musicName.length() + 1,
					musicName.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			break;
		default:
			break;
		}

		if (context instanceof RingBoxActivity) {
			if (isRingtonePackage) {
				holder.ringtonePackageImg.setVisibility(View.VISIBLE);

				// each package takes three rows: call, SMS and alarm
				if (pos % 3 == 0) {
					// The first row of each group carries the package header; for example rows 3,
					// 4 and 5 form one package, with row 3 showing image, title, description and
					// the set-all button.
					holder.ringtonePackageParent.setVisibility(View.VISIBLE);
					holder.ringtonePackageDivider.setVisibility(View.GONE);
					holder.musicDivider.setVisibility(View.VISIBLE);

					// Loads the package image from the network unless dataSwitch is on with
					// currentNetState other than 1, in which case the loading drawable stays.
					if (!BaseConstants.dataSwitch
							|| (BaseConstants.dataSwitch && BaseConstants.currentNetState == 1))
						manager.displayImage(holder.ringtonePackageImg,
								musicInfo.getRingtonePackageImg(),
								R.drawable.image_loading_1,
								R.drawable.image_load_failure_1);
					else
						imageUtilForNative.displayFromResource(
								holder.ringtonePackageImg,
								R.drawable.image_loading_1);

					// Empty package titles and descriptions fall back to fixed placeholder text.
					holder.ringtonePackageTitle
							.setText(ToolsUtil.isStringNullOrEmpty(musicInfo
									.getRingtonePackageTitle()) ? "无标题套装"
									: musicInfo.getRingtonePackageTitle());
					holder.ringtonePackageContent
							.setText(ToolsUtil.isStringNullOrEmpty(musicInfo
									.getRingtonePackageContent()) ? "该歌单没有内容介绍。"
									: musicInfo.getRingtonePackageContent());

					// Set-all queues a download for all three rows of the package, each flagged
					// with the ringtone type taken from its item.
					holder.ringtonePackageSet
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// An empty list has no rows to set, so the user gets a toast
									// instead.
									if (list.size() == 0) {
										ToolsUtil
												.makeToast(context, "铃音数据无效，无法设置铃声");
										return;
									}
									MobclickAgent.onEvent(context,
											"ringtone_package_set_all");
									TalneVioStatistics.onEvent("一键设置",
											musicInfo.getRingtonePackageTitle());

									// Reads rows pos to pos+2, so the list must hold a full group
									// after a header row. Types map PHONE to slot 0, ALARM to slot
									// 1 and NOTIFICATION to slot 2, matching setRing; any other
									// type leaves the types unset.
									for (int i = pos; i < pos + 3; i++) {
										DownloadRingtone ringtone = new DownloadRingtone(
												list.get(i).getMusicName(),
												list.get(i).getUuid(),
												list.get(i).getChinaTelecom(),
												list.get(i).getChinaMobile(),
												list.get(i)
														.getChinaTelecomPayType(),
												list.get(i)
														.getChinaMobilePayType(),
												list.get(i).getAuthor(), list
														.get(i).getShortUrl(),
												0, list.get(i).getSize(), list
														.get(i).getIcon());

										if (RingtonePackageTypeEnum.PHONE
												.name().equals(
														list.get(i).getType())) {
											boolean[] type = new boolean[4];
											type[0] = true;
											ringtone.setTypes(type);
										} else if (RingtonePackageTypeEnum.ALARM
												.name().equals(
														list.get(i).getType())) {
											boolean[] type = new boolean[4];
											type[1] = true;
											ringtone.setTypes(type);
										} else if (RingtonePackageTypeEnum.NOTIFICATION
												.name().equals(
														list.get(i).getType())) {
											boolean[] type = new boolean[4];
											type[2] = true;
											ringtone.setTypes(type);
										}

										Intent in = new Intent(
												"com.talnevio.downloadService");
										// Setting the package limits the implicit intent to this
										// application's own download service.
										in.setPackage(context.getPackageName());
										in.putExtra("bean", ringtone);
										context.startService(in);
									}
								}
							});

					// Grey role label from HTML, then two spaces and the marked title; the other
					// rows of the group use their own labels the same way.
					holder.title.setText(Html
							.fromHtml("<font color= '#666666'>来电</font>"));
					holder.title.append("  ");
					holder.title.append(span);
				} else {
					// Rows 1 and 2 of a group hide the header; pos % 3 == 1 keeps the normal
					// divider, while the last row shows the package divider that separates groups.
					holder.ringtonePackageParent.setVisibility(View.GONE);

					if (pos % 3 == 1) {
						holder.ringtonePackageDivider.setVisibility(View.GONE);
						holder.musicDivider.setVisibility(View.VISIBLE);
						holder.title.setText(Html
								.fromHtml("<font color= '#666666'>短信</font>"));
					} else {
						holder.musicDivider.setVisibility(View.GONE);
						holder.ringtonePackageDivider
								.setVisibility(View.VISIBLE);
						holder.title.setText(Html
								.fromHtml("<font color= '#666666'>闹铃</font>"));
					}
					holder.title.append("  ");
					holder.title.append(span);
				}
			} else {
				// Ring box tabs that are not packages show just the marked title.
				holder.title.setText(span);
			}
		} else {
			holder.title.setText(span);

			// Both hosts get the delete action; collect is hidden in the collection screen, whose
			// items are all collected, and shown in history.
			if ((context instanceof CollectionManagerActivity)
					|| (context instanceof PlayingHistoryActivity)) {
				holder.delete.setVisibility(View.VISIBLE);

				boolean isMultiChoice = false;
				if (context instanceof CollectionManagerActivity) {
					isMultiChoice = ((CollectionManagerActivity) context)
							.isMultiChoice();
					holder.collection.setVisibility(View.GONE);
				} else if (context instanceof PlayingHistoryActivity) {
					isMultiChoice = ((PlayingHistoryActivity) context)
							.isMultiChoice();
					holder.collection.setVisibility(View.VISIBLE);
				}

				// Outside multi-select, checkboxes slide out only if exitMode says they were
				// shown; otherwise they are simply hidden.
				if (!isMultiChoice) {
					if (exitMode) {

						// A new animation per row lets each listener hide its own checkbox; the
						// shared flags stop later getView calls from restarting the slide once one
						// has finished.
						final Animation checkboxTranslateOut = AnimationUtils
								.loadAnimation(context,
										R.anim.multichoice_translate_out);

						final ViewHolder currentHolder = holder;
						checkboxTranslateOut
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										currentHolder.multiChoiceCheckBox
												.clearAnimation();
										currentHolder.multiChoiceCheckBox
												.setVisibility(View.GONE);
										isAnimationLoadCompleted = true;
										exitMode = false;
									}
								});

						if (!isAnimationLoadCompleted)
							holder.multiChoiceCheckBox
									.startAnimation(checkboxTranslateOut);
					} else
						holder.multiChoiceCheckBox.setVisibility(View.GONE);

				} else {

					// Entering multi-select slides each checkbox in; when done it stays visible
					// and exitMode is set so leaving the mode animates them out.
					final Animation checkboxTranslateIn = AnimationUtils
							.loadAnimation(context,
									R.anim.multichoice_translate_in);

					final ViewHolder currentHolder = holder;
					checkboxTranslateIn
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									currentHolder.multiChoiceCheckBox
											.setVisibility(View.VISIBLE);
									isAnimationLoadCompleted = true;
									exitMode = true;
								}
							});

					// The checkbox image reflects the row's stored selection, so recycled rows
					// show the right state.
					if (isCheck[pos])
						holder.multiChoiceCheckBox
								.setImageResource(R.drawable.select_true_1);
					else
						holder.multiChoiceCheckBox
								.setImageResource(R.drawable.select_false_1);
					
					// After the slide has finished once, later rebinding just shows the checkbox
					// without animating it again.
					if (!isAnimationLoadCompleted)
						holder.multiChoiceCheckBox
								.startAnimation(checkboxTranslateIn);
					else
						holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
				}
			} else if (context instanceof SearchActivity) {
				// Search rows show a rank number in place of the image and play button; ranks 1 to
				// 3 are red and the rest grey, so pos 2 shows red "3" and pos 3 grey "4".
				holder.buttonPlay.setVisibility(View.GONE);
				holder.musicImg.setVisibility(View.GONE);

				if (pos < 3)
					holder.musicIndex.setTextColor(Color.parseColor("#FF4742"));
				else
					holder.musicIndex.setTextColor(Color.parseColor("#999999"));

				holder.musicIndex.setText("" + (pos + 1));
				holder.musicIndex.setVisibility(View.VISIBLE);
			}
		}

		// Empty author names fall back to a fixed placeholder.
		holder.name.setText(ToolsUtil.isStringNullOrEmpty(musicInfo.getAuthor()) ? "佚名"
				: musicInfo.getAuthor());
		
		// Ring-set type 3 is the contacts flow (the button click then opens ContactsActivity), so
		// the label is two lines at a smaller size; other types get the short label at 13.
		if (context instanceof RingtoneSetActivity && ((RingtoneSetActivity)context).getRingSetType() == 3) {
			holder.setRingByType.setTextSize(10);
			holder.setRingByType.setText("选择\n联系人");
		} else {
			holder.setRingByType.setTextSize(13);
			holder.setRingByType.setText("设置");
		}

		// Rows that are not playing lose the play button, and search rows get their rank number
		// back.
		if (playingPosition != pos) {
			holder.buttonPlay.setVisibility(View.GONE);
			holder.buttonPlay.reset();

			if (context instanceof SearchActivity) {
				holder.musicImg.setVisibility(View.GONE);
				holder.musicIndex.setVisibility(View.VISIBLE);
			}
		} else {
			// The playing row may now be a different recycled view, so it becomes
			// lastPlayingHolder and the button is rebuilt from bufferingState: 1 shows buffering,
			// 0 or 2 with the player idle resets, 2 with the player playing shows the prepared
			// look.
			holder.buttonPlay.setVisibility(View.VISIBLE);

			if (context instanceof SearchActivity) {
				holder.musicIndex.setVisibility(View.GONE);
				holder.musicImg.setVisibility(View.VISIBLE);
			}

			lastPlayingHolder = holder;
			if (bufferingState == 1)
				holder.buttonPlay.start();
			else {
				if (bufferingState == 0
						|| (bufferingState == 2 && !UserConstants
								.getPlayer(context).isPlaying()))
					holder.buttonPlay.reset();

				if (bufferingState == 2
						&& UserConstants.getPlayer(context).isPlaying())
					holder.buttonPlay.prepared();
			}

			lastPlayingHolder.buttonPlay.cusview.setProgress(currProgress);
		}

		// The open menu follows its position across recycling; when setPlayingPosition asked for
		// it, the collected state is fetched once for this row.
		if (menuOpenedPosition == pos) {
			holder.menuParent.setVisibility(View.VISIBLE);
			lastMenuOpenedHolder = holder;
			if (refreshCollection) {
				isCollected(musicInfo, holder, pos);
				refreshCollection = false;
			}
		} else
			holder.menuParent.setVisibility(View.GONE);

		// The collect button mirrors the item's collected flag, which the HTTP callbacks keep
		// updated.
		if (musicInfo.isCollected()) {
			holder.ivCollection.setImageResource(R.drawable.item_music_collected);
			holder.tvCollection.setText("已收藏");
		} else {
			holder.ivCollection
					.setImageResource(R.drawable.item_music_collection_press);
			holder.tvCollection.setText("收藏");
		}

		// Each bind installs new listeners that replace the old ones, so the captured pos,
		// musicInfo and holder always belong to the row being shown.
		final ViewHolder currentHolder = holder;
		holder.playerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Because && binds tighter than ||, this reads as (collection host in
				// multi-select) or (history host in multi-select); in that mode a tap toggles the
				// row's selection instead of playing.
				if (context instanceof CollectionManagerActivity
						&& ((CollectionManagerActivity) context)
								.isMultiChoice()
						|| context instanceof PlayingHistoryActivity
						&& ((PlayingHistoryActivity) context)
								.isMultiChoice()) {
					// Unchecking drops the count and clears the host's select-all box; when the
					// count reaches 0 the host is told nothing is selected. Example: with 3 rows
					// checked, unchecking one leaves 2.
					if (isCheck[pos]) {
						currentHolder.multiChoiceCheckBox
								.setImageResource(R.drawable.select_false_1);
						isCheck[pos] = false;
						checkedNum--;

						if (checkedNum != isCheck.length) {
							if (context instanceof CollectionManagerActivity)
								((CollectionManagerActivity) context)
										.setSelectAllChecked(false);
							else if (context instanceof PlayingHistoryActivity)
								((PlayingHistoryActivity) context)
										.setSelectAllChecked(false);

							if (checkedNum == 0) {
								if (context instanceof CollectionManagerActivity)
									((CollectionManagerActivity) context)
											.selectNothing(true);
								else if (context instanceof PlayingHistoryActivity)
									((PlayingHistoryActivity) context)
											.selectNothing(true);
							}
						}
					} else {
						// Checking raises the count, tells the host something is selected, and
						// ticks select-all when every row is checked: with 3 rows, checking the
						// third makes 3 == isCheck.length.
						currentHolder.multiChoiceCheckBox
								.setImageResource(R.drawable.select_true_1);
						isCheck[pos] = true;
						checkedNum++;

						if (checkedNum > 0) {
							if (context instanceof CollectionManagerActivity)
								((CollectionManagerActivity) context)
										.selectNothing(false);
							else if (context instanceof PlayingHistoryActivity)
								((PlayingHistoryActivity) context)
										.selectNothing(false);

							if (checkedNum == isCheck.length) {
								if (context instanceof CollectionManagerActivity)
									((CollectionManagerActivity) context)
											.setSelectAllChecked(true);
								else if (context instanceof PlayingHistoryActivity)
									((PlayingHistoryActivity) context)
											.setSelectAllChecked(true);
							}
						}
					}
				} else {
					// Taps that come too quickly only show a toast, which keeps start() threads
					// from piling up.
					if (ToolsUtil.isFastDoubleClick()) {
						ToolsUtil.makeToast(context, "点击太快了");
					} else {
						if (UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING
								|| UserConstants.getPlayer(context)
										.getPlayState() == AudioTrackPlayer.PLAYSTATE_BUFFERING) {
							// the player is busy: stop it if it belongs to another screen or this very song
							if (context instanceof RingBoxActivity) {
								// 18 is the id start() registers for RingBoxActivity. If this
								// screen owns playback on another tab, that tab's playback is
								// stopped; if it is the same tab and the same song, stopping is
								// the whole action and the method returns; if another screen owns
								// it, that playback is stopped.
								if (18 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (((RingBoxActivity) context)
											.getSelectItem() != ((RingBoxActivity) context)
											.getPlayingItem()) {
										sendGlobalStopPlayingBroadcast(((RingBoxActivity) context)
												.getPlayingItem());
									} else {
										if (musicInfo
												.getUuid()
												.equals(UserConstants
														.getPlayer(context)
														.getMusicId())) {
											sendGlobalStopPlayingBroadcast(((RingBoxActivity) context)
													.getPlayingItem());
											return;
										}
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof ClassifyDetailActivity) {
								// Same rule as the ring box branch with 3, the id start()
								// registers for ClassifyDetailActivity; the later branches use 20,
								// 10, 12, 25 and 19 for their screens in the same way.
								if (3 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof SearchListActivity) {
								if (20 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof PlayingHistoryActivity) {
								if (10 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof CollectionManagerActivity) {
								if (12 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof RingtoneSetActivity) {
								if (25 == UserConstants.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							} else if (context instanceof SearchActivity) {
								if (19 == UserConstants
										.getPlayer(context)
										.getPlayingActivity()) {
									if (musicInfo
											.getUuid()
											.equals(UserConstants
													.getPlayer(context)
													.getMusicId())) {
										sendGlobalStopPlayingBroadcast();
										return;
									}
								} else
									sendGlobalStopPlayingBroadcast();
							}
						}

						// In the ring box, the previously playing tab's adapter closes its open
						// menu, then the selected tab is recorded as the playing one so later taps
						// compare against it.
						if (context instanceof RingBoxActivity) {
							if (((RingBoxActivity) context).getPlayingItem() != -1
									&& ((RingBoxActivity) context)
											.getPlayingItem() != ((RingBoxActivity) context)
											.getSelectItem()) {
								((MusicAdapter) ((RingBoxActivity) context)
										.getAdapters().get(
												((RingBoxActivity) context)
														.getPlayingItem()))
										.lastMenuOpenedHolderReset();
							}

							((RingBoxActivity) context)
									.setPlayingItem(((RingBoxActivity) context)
											.getSelectItem());
						} else if (context instanceof RingtoneSetActivity) {
							((RingtoneSetActivity) context)
									.setPlayingItem(((RingtoneSetActivity) context)
											.getSelectItem());
						}

						// Three cases follow: nothing playing starts this row, a tap on the
						// playing row toggles it, and a tap on another row resets the old button
						// before starting.
						if (lastPlayingHolder == null) {
							currentHolder.buttonPlay.reset();
							currentHolder.buttonPlay.setVisibility(View.VISIBLE);
							currentHolder.buttonPlay.start();

							if (context instanceof SearchActivity) {
								currentHolder.musicIndex
										.setVisibility(View.GONE);
								currentHolder.musicImg
										.setVisibility(View.VISIBLE);
							}

							// Set before start() so that a redraw while the track loads shows the
							// buffering look.
							bufferingState = 1;
							start(pos, musicInfo, currentHolder);
						} else if (lastPlayingHolder == currentHolder && playingPosition == pos) {

							// A tap on the playing row keeps the spinner while buffering, stops if
							// the player is playing, and otherwise resumes or restarts through
							// start().
							currentHolder.buttonPlay.reset();

							if (bufferingState == 1) {
								currentHolder.buttonPlay
										.setVisibility(View.VISIBLE);
								currentHolder.buttonPlay.start();

								if (context instanceof SearchActivity) {
									currentHolder.musicIndex
											.setVisibility(View.GONE);
									currentHolder.musicImg
											.setVisibility(View.VISIBLE);
								}
							} else {
								if (UserConstants.getPlayer(context)
										.isPlaying()) {
									LogUtil.error("在这里执行了暂停");
									// Stops the ring and clears the row; lastPlayingHolderReset
									// also sets playingPosition to -1, so the next tap here takes
									// start()'s new-playback path.
									stopRing();

									currProgress = 0;
									lastPlayingHolderReset();
								} else {
									isPaused = false;
									currentHolder.buttonPlay
											.setVisibility(View.VISIBLE);
									if (!isEnd)
										currentHolder.buttonPlay.resume();
									else
										currentHolder.buttonPlay.start();

									if (context instanceof SearchActivity) {
										currentHolder.musicIndex
												.setVisibility(View.GONE);
										currentHolder.musicImg
												.setVisibility(View.VISIBLE);
									}

									// playingPosition still equals pos here, so start() takes its
									// same-row branch.
									start(pos, musicInfo, currentHolder);
								}
							}
						} else if (lastPlayingHolder != currentHolder || playingPosition != pos) {
							// Switching rows clears the old row's button and progress before the
							// new row shows buffering.
							lastPlayingHolderReset();
							bufferingState = 1;
							currProgress = 0;

							currentHolder.buttonPlay.reset();
							currentHolder.buttonPlay.setVisibility(View.VISIBLE);
							currentHolder.buttonPlay.start();

							if (context instanceof SearchActivity) {
								currentHolder.musicIndex.setVisibility(View.GONE);
								currentHolder.musicImg.setVisibility(View.VISIBLE);
							}
							
							start(pos, musicInfo, currentHolder);
						}

						lastPlayingHolder = currentHolder;

						// Except in RingtoneSetActivity, a tap also opens this row's action menu
						// and closes the previous one with the slide-out animation.
						if (!(context instanceof RingtoneSetActivity)) {
							if (lastMenuOpenedHolder != null
									&& menuOpenedPosition != pos
									&& lastMenuOpenedHolder.menuParent
											.getVisibility() != View.GONE) {
								lastMenuOpenedHolder.menuParent
										.setVisibility(View.GONE);
								lastMenuOpenedHolder.menuParent
										.startAnimation(menuOut);
							}

							// Opening the menu fetches the collected state unless the host is the
							// collection screen, and shows the one-time VIP hint when the row's
							// mark is VIP (0).
							if (currentHolder.menuParent.getVisibility() == View.GONE) {
								if (!(context instanceof CollectionManagerActivity))
									isCollected(musicInfo, currentHolder, pos);

								currentHolder.menuParent
										.startAnimation(menuIn);
								currentHolder.menuParent
										.setVisibility(View.VISIBLE);

								lastMenuOpenedHolder = currentHolder;
								menuOpenedPosition = pos;

								if (ToolsUtil.showRingMarkByUserInfo(context,
										UserConstants.getUserInfo(), musicInfo) == 0)
									initPopupWindow(currentHolder.setRing);
							}
						}

						buildEggDialog();
					}
				}
			}
		});

		holder.setRing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Ringtone assignment is handled by RingtoneSetDialog for this item.
				RingtoneSetDialog dialog = new RingtoneSetDialog(
						context, musicInfo);
				dialog.buildDialog();
			}

		});

		holder.collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Logged-in users collect or uncollect right away; otherwise a login dialog opens
				// and the row is remembered so message 100020 can repeat the tap.
				if (UserConstants.getUserInfo() != null) {

					if (!musicInfo.isCollected()) {
						if (context instanceof RingBoxActivity) {
							switch (((RingBoxActivity) context)
									.getSelectItem()) {
							// Tab indexes 0 to 3 of the ring box each have their own analytics
							// event; tab 1 uses the host's tab text as its label.
							case 0:
								MobclickAgent.onEvent(context,
										"collect_ringtone_of_ring_box_index_1");
								TalneVioStatistics.onEvent("收藏歌曲", "最热",
										musicInfo.getMusicName());
								break;
							case 1:
								MobclickAgent.onEvent(context,
										"collect_ringtone_of_ring_box_index_2");
								TalneVioStatistics.onEvent(
										"收藏歌曲",
										((RingBoxActivity) context)
												.getTextViews1(),
										musicInfo.getMusicName());
								break;
							case 2:
								MobclickAgent.onEvent(context,
										"collect_ringtone_of_ring_box_index_3");
								TalneVioStatistics.onEvent("收藏歌曲", "套装",
										musicInfo.getMusicName());
								break;
							case 3:
								MobclickAgent.onEvent(context,
										"collect_ringtone_of_ring_box_index_4");
								TalneVioStatistics.onEvent("收藏歌曲", "新歌榜",
										musicInfo.getMusicName());
								break;
							default:
								break;
							}
						} else if (context instanceof ClassifyDetailActivity) {
							TalneVioStatistics
									.onEvent(
											"收藏歌曲",
											((ClassifyDetailActivity) context)
													.getRingType(),
											musicInfo.getMusicName());
						}

						addCollection(pos, currentHolder);
					} else
						deleteCollection(musicInfo, currentHolder, false);
				} else {
					if (!"0000000009".equals("00000000100")) {
						LoginDialog dialog = new LoginDialog(context,
								handler);
						dialog.buildDialog();
					} else {
						new OneKeyLoginDialog(context, handler).build(true);
					}

					collectionHolder = currentHolder;
				}
			}
		});

		holder.download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Analytics by tab, then a toast with the title (or placeholder) and a download
				// request for the converted item.
				if (context instanceof RingBoxActivity) {
					switch (((RingBoxActivity) context).getSelectItem()) {
					case 0:
						MobclickAgent.onEvent(context,
								"download_ringtone_of_ring_box_index_1");
						TalneVioStatistics.onEvent("下载歌曲", "最热",
								musicInfo.getMusicName());
						break;
					case 1:
						MobclickAgent.onEvent(context,
								"download_ringtone_of_ring_box_index_2");
						TalneVioStatistics.onEvent("下载歌曲",
								((RingBoxActivity) context).getTextViews1(),
								musicInfo.getMusicName());
						break;
					case 2:
						MobclickAgent.onEvent(context,
								"download_ringtone_of_ring_box_index_3");
						TalneVioStatistics.onEvent("下载歌曲", "套装",
								musicInfo.getMusicName());
						break;
					case 3:
						MobclickAgent.onEvent(context,
								"download_ringtone_of_ring_box_index_4");
						TalneVioStatistics.onEvent("下载歌曲", "新歌榜",
								musicInfo.getMusicName());
						break;
					default:
						break;
					}
				} else if (context instanceof ClassifyDetailActivity) {
					TalneVioStatistics.onEvent("下载歌曲",
							((ClassifyDetailActivity) context).getRingType(),
							musicInfo.getMusicName());
				}

				ToolsUtil.makeToast(context, "开始下载歌曲 “"
						+ (ToolsUtil.isStringNullOrEmpty(musicInfo
								.getMusicName()) ? "未知歌曲" : musicInfo
								.getMusicName()) + "”");

				Intent in = new Intent("com.talnevio.downloadService");
				in.setPackage(context.getPackageName());
				in.putExtra("bean",
						MusicModelConvertTool.getDownloadRingModel(musicInfo));
				context.startService(in);
			}
		});

		holder.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(context, "request_share");

				// The share button is disabled with a waiting label until isLogined restores it in
				// every outcome.
				currentHolder.tvShare.setText("获取信息中");
				currentHolder.share.setClickable(false);

				isLogined(musicInfo, currentHolder);
			}
		});

		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirmation goes through MessageDialog, which is given the handler and the
				// item; the prompt text depends on whether the host is the collection or history
				// screen.
				MessageDialog dialog = new MessageDialog(context, handler,
						musicInfo, 0);

				if (context instanceof CollectionManagerActivity)
					dialog.buildDialog("删除确认", "确定要从我的收藏列表中删除 “"
							+ musicInfo.getMusicName() + "” 吗？", 0, null);
				else if (context instanceof PlayingHistoryActivity)
					dialog.buildDialog("删除确认", "确定要从播放历史中删除 “"
							+ musicInfo.getMusicName() + "” 吗？", 0, null);
			}
		});
		
		holder.setRingByType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getView makes this button visible for RingtoneSetActivity hosts, where the cast
				// holds. Ring-set types map to setRing slots as 0 to 0 (phone), 1 to 2
				// (notification) and 2 to 1 (alarm), and 3 opens the contacts picker.
				switch (((RingtoneSetActivity)context).getRingSetType()) {
				case 0:
					MobclickAgent.onEvent(context, "change_phone_success");
					setRing(musicInfo, 0);
					break;
				case 1:
					MobclickAgent.onEvent(context, "change_notification_success");
					setRing(musicInfo, 2);
					break;
				case 2:
					MobclickAgent.onEvent(context, "change_alarm_success");
					setRing(musicInfo, 1);
					break;
				case 3:
					Intent in = new Intent(context, ContactsActivity.class);
					in.putExtra("musicInfo", musicInfo);
					context.startActivity(in);
					break;
				default:
					break;
				}
			}
		});

		return view;
	}

	/**
	 * Tells receivers which screen id and tab were playing, then destroys the shared player's
	 * playback and sends a plain stop broadcast; the id is read before destroyPlaying is called.
	 */
	public void sendGlobalStopPlayingBroadcast(int selectItem) {
		Intent stopPlaying = new Intent("com.talnevio.globalStopPlaying");
		stopPlaying.putExtra("playingActivity", UserConstants
				.getPlayer(context).getPlayingActivity());
		stopPlaying.putExtra("playingItem", selectItem);
		context.sendBroadcast(stopPlaying);

		UserConstants.getPlayer(context).destroyPlaying();
		context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
	}

	/**
	 * Same as the tab variant, without the playing tab index.
	 */
	public void sendGlobalStopPlayingBroadcast() {
		Intent stopPlaying = new Intent("com.talnevio.globalStopPlaying");
		stopPlaying.putExtra("playingActivity", UserConstants
				.getPlayer(context).getPlayingActivity());
		context.sendBroadcast(stopPlaying);

		UserConstants.getPlayer(context).destroyPlaying();
		context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
	}

	/**
	 * Hides and resets the playing row's button, restores the rank number on search rows, and
	 * marks nothing as playing; does nothing when no row is remembered.
	 */
	public void lastPlayingHolderReset() {
		if (lastPlayingHolder != null) {
			lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
			lastPlayingHolder.buttonPlay.reset();

			if (context instanceof SearchActivity) {
				lastPlayingHolder.musicImg.setVisibility(View.GONE);
				lastPlayingHolder.musicIndex.setVisibility(View.VISIBLE);
			}

			lastPlayingHolder = null;
			playingPosition = -1;
		}
	}

	/**
	 * Closes the remembered menu only while it is visible; otherwise the remembered holder and
	 * position are left as they are.
	 */
	public void lastMenuOpenedHolderReset() {
		if (lastMenuOpenedHolder != null
				&& lastMenuOpenedHolder.menuParent.getVisibility() == View.VISIBLE) {
			lastMenuOpenedHolder.menuParent.setVisibility(View.GONE);
			lastMenuOpenedHolder = null;
			menuOpenedPosition = -1;
		}
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	/**
	 * Child views of one inflated row; the enclosing adapter reads its private fields directly.
	 */
	public class ViewHolder {
		private CircleImageView musicImg;
		private TextView title;
		private TextView name;
		private RelativeLayout playerBtn;
		private PlayButton buttonPlay;
		private TextView musicIndex;
		private LinearLayout menuParent;
		private LinearLayout setRing;
		private LinearLayout collection;
		private ImageView ivCollection;
		private TextView tvCollection;
		private LinearLayout download;
		private LinearLayout share;
		private TextView tvShare;
		private LinearLayout delete;
		private View musicDivider;

		private ImageView multiChoiceCheckBox;

		private RelativeLayout ringtonePackageParent;
		private ImageView ringtonePackageImg;
		private TextView ringtonePackageTitle;
		private TextView ringtonePackageSet;
		private TextView ringtonePackageContent;
		private View ringtonePackageDivider;
		
		private TextView setRingByType;

		ViewHolder() {
		}
	}

	/**
	 * Static with a weak reference, so messages still queued do not keep the adapter and its
	 * Activity context alive.
	 */
	static class MyHandler extends Handler {

		private WeakReference<MusicAdapter> reference;

		public MyHandler(MusicAdapter adapter) {
			super();

			reference = new WeakReference<MusicAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {

			// The adapter may already have been collected; any message is then ignored.
			MusicAdapter adapter = reference.get();
			if (adapter == null) {
				return;
			}

			switch (msg.what) {
			case WHAT_DID_PROGRESS_UPDATE:
				// Progress is shown only for a remembered row, when not paused, with a known
				// duration, and while the host's getUpdateUI returns true, which start() sets when
				// it begins playback.
				if (adapter.lastPlayingHolder != null
						&& !adapter.isPaused
						&& adapter.totalPlayTime != 0
						&& ((adapter.context instanceof RingBoxActivity && ((RingBoxActivity) adapter.context)
								.getUpdateUI())
								|| (adapter.context instanceof SearchListActivity && ((SearchListActivity) adapter.context)
										.getUpdateUI())
								|| (adapter.context instanceof CollectionManagerActivity && ((CollectionManagerActivity) adapter.context)
										.getUpdateUI())
								|| (adapter.context instanceof PlayingHistoryActivity && ((PlayingHistoryActivity) adapter.context)
										.getUpdateUI())
								|| (adapter.context instanceof ClassifyDetailActivity && ((ClassifyDetailActivity) adapter.context)
										.getUpdateUI())
								|| (adapter.context instanceof RingtoneSetActivity && ((RingtoneSetActivity) adapter.context)
										.getUpdateUI())
								|| (adapter.context instanceof SearchActivity && ((SearchActivity) adapter.context)
										.getUpdateUI()))) {
					// arg1 is the value passed to updateProgress and must share totalPlayTime's
					// units. With a total of 30 and 12 passed: 30 - 12 = 18 left, 18 * 100 / 30 =
					// 60, so progress is 40; results outside 0 to 100 are discarded.
					int timer = adapter.totalPlayTime - msg.arg1;
					int progress = 100 - timer * 100 / adapter.totalPlayTime;

					if (progress >= 0 && progress <= 100) {
						adapter.lastPlayingHolder.buttonPlay
								.setVisibility(View.VISIBLE);
						adapter.lastPlayingHolder.buttonPlay.cusview
								.setProgress(progress);
						adapter.currProgress = progress;

						if (adapter.context instanceof SearchActivity) {
							adapter.lastPlayingHolder.musicIndex
									.setVisibility(View.GONE);
							adapter.lastPlayingHolder.musicImg
									.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			// The player has started, so buffering ends (state 2), the button shows the prepared
			// look and the start listener, if any, is told.
			case WHAT_DID_PLAY_START:
				if (adapter.lastPlayingHolder != null) {
					adapter.bufferingState = 2;
					adapter.lastPlayingHolder.buttonPlay
							.setVisibility(View.VISIBLE);
					adapter.lastPlayingHolder.buttonPlay.prepared();

					if (adapter.context instanceof SearchActivity) {
						adapter.lastPlayingHolder.musicIndex
								.setVisibility(View.GONE);
						adapter.lastPlayingHolder.musicImg
								.setVisibility(View.VISIBLE);
					}
					if (adapter.callback != null)
						adapter.callback.startPlay();
				}
				break;
			// Completion clears the row and position and marks the track ended, so a later
			// same-row tap restarts rather than resumes.
			case WHAT_DID_PLAY_COMPLETED:
				if (adapter.lastPlayingHolder != null) {
					adapter.lastPlayingHolder.buttonPlay
							.setVisibility(View.GONE);
					adapter.lastPlayingHolder.buttonPlay.reset();

					if (adapter.context instanceof SearchActivity) {
						adapter.lastPlayingHolder.musicImg
								.setVisibility(View.GONE);
						adapter.lastPlayingHolder.musicIndex
								.setVisibility(View.VISIBLE);
					}
				}

				adapter.lastPlayingHolder = null;
				adapter.playingPosition = -1;
				adapter.isEnd = true;
				break;
			// Failure resets the row like completion, also clears the paused and buffering state,
			// and shows a toast.
			case WHAT_DID_PLAY_FAILURE:
				if (adapter.lastPlayingHolder != null) {
					adapter.lastPlayingHolder.buttonPlay
							.setVisibility(View.GONE);
					adapter.lastPlayingHolder.buttonPlay.reset();

					if (adapter.context instanceof SearchActivity) {
						adapter.lastPlayingHolder.musicImg
								.setVisibility(View.GONE);
						adapter.lastPlayingHolder.musicIndex
								.setVisibility(View.VISIBLE);
					}
				}

				adapter.playingPosition = -1;
				adapter.isPaused = false;
				adapter.isEnd = true;
				adapter.bufferingState = 0;

				ToolsUtil.makeToast(adapter.context, "播放失败");
				break;
			// deletion confirmed in the message dialog
			case 100010:
				// Before removing, the collection screen's counters are set for one item; if this
				// screen (id 12) is playing, playback is stopped and announced so the removed row
				// does not keep playing.
				if (adapter.context instanceof CollectionManagerActivity) {
					((CollectionManagerActivity) adapter.context).setCount(1);
					((CollectionManagerActivity) adapter.context).setSuccess(0);
					((CollectionManagerActivity) adapter.context).setFailure(0);

					if (12 == UserConstants
							.getPlayer(adapter.context).getPlayingActivity()
							&& UserConstants.getPlayer(adapter.context)
									.getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
						Intent stopPlaying = new Intent(
								"com.talnevio.globalStopPlaying");
						stopPlaying.putExtra("playingActivity", UserConstants
								.getPlayer(adapter.context)
								.getPlayingActivity());
						adapter.context.sendBroadcast(stopPlaying);

						UserConstants.getPlayer(adapter.context)
								.destroyPlaying();
					}

					((CollectionManagerActivity) adapter.context)
							.removeLove(msg.obj);
				} else if (adapter.context instanceof PlayingHistoryActivity) {
					// History deletion does the same with screen id 10 before deleting the item
					// from the host.
					if (10 == UserConstants
							.getPlayer(adapter.context).getPlayingActivity()
							&& UserConstants.getPlayer(adapter.context)
									.getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
						Intent stopPlaying = new Intent(
								"com.talnevio.globalStopPlaying");
						stopPlaying.putExtra("playingActivity", UserConstants
								.getPlayer(adapter.context)
								.getPlayingActivity());
						adapter.context.sendBroadcast(stopPlaying);

						UserConstants.getPlayer(adapter.context)
								.destroyPlaying();
					}

					((PlayingHistoryActivity) adapter.context)
							.deleteItem(msg.obj);
				}
				break;
			// login finished: redo the pending collect click
			case 100020:
				if (adapter.collectionHolder != null) {
					adapter.collectionHolder.collection.performClick();
					adapter.collectionHolder = null;
				}

				// Login changes the user info that decides the VIP marks, so rows are redrawn; in
				// the ring box every tab whose data has loaded is redrawn, with image reloading
				// paused.
				adapter.disableHeadImgRefresh();

				if (adapter.context instanceof RingBoxActivity) {
					for (int i = 0; i < 4; i++) {
						if (((RingBoxActivity) adapter.context).getDataLoaded()[i]) {
							((MusicAdapter) ((RingBoxActivity) adapter.context)
									.getAdapters().get(i))
									.notifyDataSetChanged();
						}
					}
				} else
					adapter.notifyDataSetChanged();
				break;
			// login cancelled: drop the pending collect click
			case 100022:
				adapter.collectionHolder = null;
				break;
			case 100131:
				// Opens the login dialog with this handler receiving its result messages.
				LoginDialog dialog = new LoginDialog(adapter.context, this);
				dialog.buildDialog();
				break;
			// egg dialog shown
			case 100160:
				adapter.isEggDialogShow = true;
				break;
			// egg dialog dismissed
			case 100161:
				adapter.isEggDialogShow = false;
				break;
			default:
				break;
			}
		}

	}

	private void stopRing() {
		LogUtil.error("DOWNMANAGER stopRing  ");
		UserConstants.getPlayer(context).stopPlay();
	}

	/**
	 * Updates playingPosition, isEnd and totalPlayTime on the caller's thread, then decides on a
	 * worker thread. Same row while playing stops; same row while idle replays unless buffering or
	 * paused; a new or different row stops the player and plays the new URL. lastPosition keeps
	 * the value from before this call.
	 */
	private void start(final int pos, final MusicInfo musicInfo,
			final ViewHolder holder) {
		final int lastPosition = playingPosition;
		playingPosition = pos;
		isEnd = false;
		totalPlayTime = (int) list.get(pos).getMusicPlayTime();
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (lastPosition == pos
						&& UserConstants.getPlayer(context).isPlaying()) {
					stopRing();
					// Row views may only change on the handler's thread, so the reset is posted
					// there.
					handler.post(new Runnable() {

						@Override
						public void run() {
							lastPlayingHolderReset();
						}
					});
				} else if (lastPosition == pos
						&& !UserConstants.getPlayer(context).isPlaying()) {
					// playFlag 1 means the player is still buffering, so a repeated tap does
					// nothing.
					if (playFlag != 1) {
						LogUtil.error("同行点击，没缓冲，播放");
						if (!ToolsUtil.isStringNullOrEmpty(musicInfo
								.getShortUrl())) {
							// A paused player only logs here; the PlayButton was already switched
							// to resume by the click handler.
							if (UserConstants.getPlayer(context)
									.getPlayState() == AudioTrackPlayer.PLAYSTATE_PAUSED)
								LogUtil.error("继续播放");
							else {
								LogUtil.error("重新播放");
								UserConstants.getPlayer(context).setCallBack(
										MusicAdapter.this);
								UserConstants.getPlayer(context).stopPlay();

								// Screen ids given to playUrl and compared elsewhere: 18
								// RingBoxActivity, 20 SearchListActivity, 12
								// CollectionManagerActivity, 10 PlayingHistoryActivity, 3
								// ClassifyDetailActivity, 25 RingtoneSetActivity, 19
								// SearchActivity. setUpdateUI(true) lets this host's progress
								// messages through.
								int playingActivity = -1;
								if (context instanceof RingBoxActivity) {
									playingActivity = 18;
									((RingBoxActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof SearchListActivity) {
									playingActivity = 20;
									((SearchListActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof CollectionManagerActivity) {
									playingActivity = 12;
									((CollectionManagerActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof PlayingHistoryActivity) {
									playingActivity = 10;
									((PlayingHistoryActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof ClassifyDetailActivity) {
									playingActivity = 3;
									((ClassifyDetailActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof RingtoneSetActivity) {
									playingActivity = 25;
									((RingtoneSetActivity) context)
											.setUpdateUI(true);
								} else if (context instanceof SearchActivity) {
									playingActivity = 19;
									((SearchActivity) context)
											.setUpdateUI(true);
								}

								disableHeadImgRefresh();
								UserConstants.getPlayer(context).playUrl(
										musicInfo, playingActivity);
							}
						} else {
							// Without a URL nothing can play, so a completion message is posted to
							// reset the row.
							ToolsUtil.makeToast(context, "播放失败");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}

					} else
						LogUtil.error("同行点击，正在缓冲，不操作");
				} else {
					String url = musicInfo.getShortUrl();
					LogUtil.error("准备 播放 url=" + url);

					// First playback from this adapter; if the player belongs to another screen,
					// that screen is told through the global stop broadcast before the player is
					// reused.
					if (lastPosition == -1) {
						LogUtil.error("新建");

						if (!ToolsUtil.isStringNullOrEmpty(musicInfo
								.getShortUrl())) {
							if ((context instanceof RingBoxActivity && 18 != UserConstants
									.getPlayer(context).getPlayingActivity())
									|| (context instanceof SearchListActivity && 20 != UserConstants
											.getPlayer(context)
											.getPlayingActivity())
									|| (context instanceof CollectionManagerActivity && 12 != UserConstants
											.getPlayer(context)
											.getPlayingActivity())
									|| (context instanceof PlayingHistoryActivity && 10 != UserConstants
											.getPlayer(context)
											.getPlayingActivity())
									|| (context instanceof ClassifyDetailActivity && 3 != UserConstants
											.getPlayer(context)
											.getPlayingActivity())
									|| (context instanceof RingtoneSetActivity && 25 != UserConstants.getPlayer(context)
											.getPlayingActivity())
									|| (context instanceof SearchActivity && 19 != UserConstants
											.getPlayer(context)
											.getPlayingActivity())) {
								Intent stopPlaying = new Intent(
										"com.talnevio.globalStopPlaying");
								LogUtil.info("playingActivity="
										+ UserConstants.getPlayer(context)
												.getPlayingActivity());
								stopPlaying.putExtra("playingActivity",
										UserConstants.getPlayer(context)
												.getPlayingActivity());
								context.sendBroadcast(stopPlaying);
							}

							// The old playback is stopped before this adapter registers as the
							// callback, and the screen id mapping is the same as above.
							UserConstants.getPlayer(context).stopPlay();
							UserConstants.getPlayer(context).setCallBack(
									MusicAdapter.this);

							int playingActivity = -1;
							if (context instanceof RingBoxActivity) {
								playingActivity = 18;
								((RingBoxActivity) context).setUpdateUI(true);
							} else if (context instanceof SearchListActivity) {
								playingActivity = 20;
								((SearchListActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof CollectionManagerActivity) {
								playingActivity = 12;
								((CollectionManagerActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof PlayingHistoryActivity) {
								playingActivity = 10;
								((PlayingHistoryActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof ClassifyDetailActivity) {
								playingActivity = 3;
								((ClassifyDetailActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof RingtoneSetActivity) {
								playingActivity = 25;
								((RingtoneSetActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof SearchActivity) {
								playingActivity = 19;
								((SearchActivity) context)
										.setUpdateUI(true);
							}

							disableHeadImgRefresh();
							UserConstants.getPlayer(context).playUrl(musicInfo,
									playingActivity);
						} else {
							ToolsUtil.makeToast(context, "播放失败");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}
					} else if (lastPosition != pos) {
						LogUtil.error("切换行");

						if (!ToolsUtil.isStringNullOrEmpty(musicInfo
								.getShortUrl())) {
							UserConstants.getPlayer(context).stopPlay();
							UserConstants.getPlayer(context).setCallBack(
									MusicAdapter.this);

							int playingActivity = -1;
							if (context instanceof RingBoxActivity) {
								playingActivity = 18;
								((RingBoxActivity) context).setUpdateUI(true);
							} else if (context instanceof SearchListActivity) {
								playingActivity = 20;
								((SearchListActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof CollectionManagerActivity) {
								playingActivity = 12;
								((CollectionManagerActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof PlayingHistoryActivity) {
								playingActivity = 10;
								((PlayingHistoryActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof ClassifyDetailActivity) {
								playingActivity = 3;
								((ClassifyDetailActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof RingtoneSetActivity) {
								playingActivity = 25;
								((RingtoneSetActivity) context)
										.setUpdateUI(true);
							} else if (context instanceof SearchActivity) {
								playingActivity = 19;
								((SearchActivity) context)
										.setUpdateUI(true);
							}

							disableHeadImgRefresh();
							UserConstants.getPlayer(context).playUrl(musicInfo,
									playingActivity);
						} else {
							ToolsUtil.makeToast(context, "播放失败");
							handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
						}
					}
				}

				// When setStop(true) is in effect, listed hosts stop the ring again after handling
				// the tap; RingtoneSetActivity is not in the list.
				if (context instanceof RingBoxActivity
						|| context instanceof CollectionManagerActivity
						|| context instanceof SearchListActivity
						|| context instanceof PlayingHistoryActivity
						|| context instanceof ClassifyDetailActivity
						|| context instanceof SearchActivity) {
					if (stopStatus && UserConstants.getPlayer(context) != null) {
						stopRing();
					}
				}
			}
		}).start();
	}

	public void setStop(boolean bool) {
		stopStatus = bool;
	}

	/**
	 * Posts the item's uuid with the user's token header; SUCCESS and S010 both count as
	 * collected, S008 drops the stored login and prompts again while remembering the row, and any
	 * other code or unparsable reply shows a failure toast.
	 */
	private void addCollection(final int pos, final ViewHolder holder) {
		AjaxParams params = new AjaxParams();
		params.put("uuid", list.get(pos).getUuid());

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("token", UserConstants.getUserInfo()
				.getToken()));
		Header[] header = new Header[headers.size()];
		headers.toArray(header);

		finalHttp.post("https://iface.ringapp.example/iface/token/like", header, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						String code;
						try {
							LogUtil.error("addCollection onSuccess=" + t);
							JSONObject jsonObject = new JSONObject(t);
							code = jsonObject.getString("code");
						} catch (JSONException e1) {
							ToolsUtil.makeToast(context, "添加到收藏列表失败");
							return;
						}

						if ("SUCCESS".equals(code) || "S010".equals(code)) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									holder.ivCollection
											.setImageResource(R.drawable.item_music_collected);
									holder.tvCollection.setText("已收藏");
								}
							});

							// The item's flag is the lasting state; the redraw runs with image
							// reloading paused.
							list.get(pos).setCollected(true);
							disableHeadImgRefresh();
							notifyDataSetChanged();

							ToolsUtil.makeToast(context, "已加入收藏列表");
						} else if ("S008".equals(code)) {
							UserConstants.setUserInfo(null);
							UserHelper helper = new UserHelper(context);
							helper.clearUserInfo();

							if (!"0000000009".equals("00000000100")) {
								ToolsUtil.makeToast(context, "您的登录状态已失效，请重新登录");
								LoginDialog dialog = new LoginDialog(
										context, handler);
								dialog.buildDialog();
							} else {
								ToolsUtil.makeToast(context, "您的登录状态已失效，正在重新登录");
								OneKeyLoginDialog oneKeyLoginDialog = new OneKeyLoginDialog(
										context, handler);
								oneKeyLoginDialog.build(true);
							}

							collectionHolder = holder;
						} else
							ToolsUtil.makeToast(context, "添加到收藏列表失败");
					}

					@Override
					public void onFailure(String s, int errorNo, String strMsg) {
						LogUtil.error("addCollection onFailure=" + strMsg + " ("
								+ errorNo + ")");

						// errorNo 0 is reported as a network problem; other errors get the generic
						// failure toast.
						if (errorNo == 0) {
							ToolsUtil.makeToast(context, "网络好像不太给力哦");
						} else
							ToolsUtil.makeToast(context, "添加到收藏列表失败");
					}
				});
	}

	/**
	 * Batch variant for the history screen: the same request, but each outcome goes to the host's
	 * collectionSuccess, collectionIsCollected (S010) or collectionFail instead of touching rows.
	 */
	public void addCollectionForPlayingHistoryActivity(final int pos) {
		AjaxParams params = new AjaxParams();
		params.put("uuid", list.get(pos).getUuid());

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("token", UserConstants.getUserInfo()
				.getToken()));
		Header[] header = new Header[headers.size()];
		headers.toArray(header);

		finalHttp.post("https://iface.ringapp.example/iface/token/like", header, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						String code;
						try {
							LogUtil.error("addCollectionForPlayingHistoryActivity onSuccess="
									+ t);
							JSONObject jsonObject = new JSONObject(t);
							code = jsonObject.getString("code");
						} catch (JSONException e1) {
							if (context instanceof PlayingHistoryActivity) {
								((PlayingHistoryActivity) context)
										.collectionFail();
							}
							return;
						}

						if ("SUCCESS".equals(code)) {
							if (context instanceof PlayingHistoryActivity) {
								((PlayingHistoryActivity) context)
										.collectionSuccess();
							}
						} else if ("S010".equals(code)) {
							if (context instanceof PlayingHistoryActivity) {
								((PlayingHistoryActivity) context)
										.collectionIsCollected();
							}
						} else {
							if (context instanceof PlayingHistoryActivity) {
								((PlayingHistoryActivity) context)
										.collectionFail();
							}
						}
					}

					@Override
					public void onFailure(String s, int errorNo, String strMsg) {
						LogUtil.error("addCollectionForPlayingHistoryActivity onFailure="
								+ strMsg + " ("
								+ errorNo + ")");

						if (context instanceof PlayingHistoryActivity) {
							((PlayingHistoryActivity) context)
									.collectionFail();
						}
					}
				});
	}

	/**
	 * Removes a RING-type like by uuid; with isDeleteDialog a progress dialog covers the request
	 * and is dismissed in every outcome. The collection screen removes the item and gets
	 * deleteSuccess or deleteFail; other hosts flip the item's flag or show toasts.
	 */
	public void deleteCollection(final MusicInfo musicInfo,
			final ViewHolder holder, final boolean isDeleteDialog) {
		if (isDeleteDialog)
			deleteDialog.buildDialog(null);

		AjaxParams params = new AjaxParams();
		params.put("uuid", musicInfo.getUuid());
		params.put("type", LoveModelEnum.RING.name());

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("token", UserConstants.getUserInfo()
				.getToken()));
		Header[] header = new Header[headers.size()];
		headers.toArray(header);

		finalHttp.post("https://iface.ringapp.example/iface/token/removelike", header, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						String code;
						try {
							LogUtil.error("deleteCollection onSuccess=" + t);
							JSONObject jsonObject = new JSONObject(t);
							code = jsonObject.getString("code");
						} catch (JSONException e1) {
							if (isDeleteDialog) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(context, "删除失败");
							}

							if (context instanceof CollectionManagerActivity)
								((CollectionManagerActivity) context)
										.deleteFail();
							else
								ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");

							return;
						}

						if ("SUCCESS".equals(code)) {
							if (isDeleteDialog) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(context, "删除成功");
							}

							if (context instanceof CollectionManagerActivity) {
								((CollectionManagerActivity) context)
										.deleteItem(musicInfo);
								((CollectionManagerActivity) context)
										.deleteSuccess();
							} else {
								handler.post(new Runnable() {

									@Override
									public void run() {
										holder.ivCollection
												.setImageResource(R.drawable.item_music_collection);
										holder.tvCollection.setText("收藏");
									}
								});

								musicInfo.setCollected(false);
								disableHeadImgRefresh();
								notifyDataSetChanged();

								ToolsUtil.makeToast(context, "已取消收藏");
							}
						} else {
							if (isDeleteDialog) {
								deleteDialog.dismissDialog();
								ToolsUtil.makeToast(context, "删除失败");
							}

							if (context instanceof CollectionManagerActivity)
								((CollectionManagerActivity) context)
										.deleteFail();
							else
								ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");
						}
					}

					@Override
					public void onFailure(String s, int errorNo, String strMsg) {
						LogUtil.error("deleteCollection onFailure=" + strMsg
								+ " (" + errorNo + ")");

						if (isDeleteDialog) {
							deleteDialog.dismissDialog();

							if (errorNo == 0) {
								ToolsUtil.makeToast(context, "网络好像不太给力哦");
							} else
								ToolsUtil.makeToast(context, "删除失败");
						}

						if (context instanceof CollectionManagerActivity)
							((CollectionManagerActivity) context).deleteFail();
						else {
							if (errorNo == 0) {
								ToolsUtil.makeToast(context, "网络好像不太给力哦");
							} else
								ToolsUtil.makeToast(context, "取消收藏失败，请稍后重试");
						}
					}
				});
	}

	/**
	 * Whatever happens, the share button is restored and the share dialog opens; for a logged-in
	 * user the token is first checked with the server, and the result only changes what is logged.
	 */
	private void isLogined(final MusicInfo musicInfo, final ViewHolder holder) {
		if (UserConstants.getUserInfo() == null) {
			holder.tvShare.setText("分享");
			holder.share.setClickable(true);

			new ShareDialog((Activity) context,
					MusicModelConvertTool.getShareModel(musicInfo), null)
					.buildDialog("歌曲分享");
		} else {
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader("token", UserConstants.getUserInfo()
					.getToken()));
			Header[] header = new Header[headers.size()];
			headers.toArray(header);

			finalHttp.get("https://iface.ringapp.example/iface/token/logined", header, null,
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String t) {
							String code;
							try {
								LogUtil.error("isLogined onSuccess=" + t);
								JSONObject jsonObject = new JSONObject(t);
								code = jsonObject.getString("code");
							} catch (JSONException e1) {
								LogUtil.info("获取登录状态出错");

								handler.post(new Runnable() {

									@Override
									public void run() {
										holder.tvShare.setText("分享");
										holder.share.setClickable(true);
									}
								});
								new ShareDialog(
										(Activity) context,
										MusicModelConvertTool
												.getShareModel(musicInfo), null)
										.buildDialog("歌曲分享");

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

							new ShareDialog((Activity) context,
									MusicModelConvertTool
											.getShareModel(musicInfo), null)
									.buildDialog("歌曲分享");
						}

						@Override
						public void onFailure(String s, int errorNo,
								String strMsg) {
							LogUtil.error("isLogined onFailure=" + strMsg + strMsg + " (" + errorNo
									+ ")");

							handler.post(new Runnable() {

								@Override
								public void run() {
									holder.tvShare.setText("分享");
									holder.share.setClickable(true);
								}
							});

							new ShareDialog((Activity) context,
									MusicModelConvertTool
											.getShareModel(musicInfo), null)
									.buildDialog("歌曲分享");
						}
					});
		}
	}

	/**
	 * Asks the server whether the song is collected: code SUCCESS with message "1" marks it
	 * collected, any other code or message marks it not collected, as do parse errors and network
	 * failures; each case ends in a redraw. Nothing happens without a logged-in user.
	 */
	private void isCollected(final MusicInfo musicInfo,
			final ViewHolder holder, final int pos) {
		if (UserConstants.getUserInfo() == null)
			return;

		AjaxParams params = new AjaxParams();
		params.put("ringId", musicInfo.getUuid());

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("token", UserConstants.getUserInfo()
				.getToken()));
		Header[] header = new Header[headers.size()];
		headers.toArray(header);

		finalHttp.post("https://iface.ringapp.example/iface/token/like/existsLikeMusic", header, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String t) {
						String code, message;
						try {
							LogUtil.error("isCollected onSuccess=" + t);
							JSONObject jsonObject = new JSONObject(t);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");
						} catch (JSONException e1) {
							holder.ivCollection
									.setImageResource(R.drawable.item_music_collection_press);
							holder.tvCollection.setText("收藏");

							list.get(pos).setCollected(false);
							disableHeadImgRefresh();
							notifyDataSetChanged();
							return;
						}

						if ("SUCCESS".equals(code)) {
							if (Integer.parseInt(message) == 1) {
								holder.ivCollection
										.setImageResource(R.drawable.item_music_collected);
								holder.tvCollection.setText("已收藏");
								list.get(pos).setCollected(true);
							} else {
								holder.ivCollection
										.setImageResource(R.drawable.item_music_collection_press);
								holder.tvCollection.setText("收藏");
								list.get(pos).setCollected(false);
							}
						} else {
							holder.ivCollection
									.setImageResource(R.drawable.item_music_collection_press);
							holder.tvCollection.setText("收藏");
							list.get(pos).setCollected(false);
						}

						disableHeadImgRefresh();
						notifyDataSetChanged();
					}

					@Override
					public void onFailure(String s, int errorNo, String strMsg) {
						LogUtil.error("isCollected onFailure=" + strMsg + strMsg + " (" + errorNo
								+ ")");

						holder.ivCollection
								.setImageResource(R.drawable.item_music_collection_press);
						holder.tvCollection.setText("收藏");

						list.get(pos).setCollected(false);
						notifyDataSetChanged();
					}
				});
	}

	/**
	 * Stored and called from MyHandler when playback starts; passing null turns the notice off.
	 */
	public void setStartPlayCallBack(StartPlayCallback callback) {
		this.callback = callback;
	}

	/**
	 * One-time hint: the preference is written false before the popup is built, so it shows once
	 * per stored app data. The popup is sized to the bitmap, placed 10 px left and 3 px below the
	 * anchor, and closes on tap.
	 */
	private void initPopupWindow(View token) {
		if (context.getSharedPreferences("appInfo", 0).getBoolean(
				"showVipRingtoneMark", true)) {
			context.getSharedPreferences("appInfo", 0).edit()
					.putBoolean("showVipRingtoneMark", false).commit();
			ImageView view = new ImageView(context);
			view.setScaleType(ImageView.ScaleType.CENTER);
			Bitmap bitmap = BitmapUtil.res2Bitmap(context,
					R.drawable.ring_direct);
			view.setImageBitmap(bitmap);

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			mPopupWindow = new PopupWindow(view, width, height);
			mPopupWindow.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.list_item_pressed_false_1));
			mPopupWindow.setFocusable(true);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});

			mPopupWindow.showAsDropDown(token, -10, 3);
		}
	}

	/**
	 * Player callbacks may arrive off the main thread, so they only record playFlag and post a
	 * message for MyHandler.
	 */
	@Override
	public void startPlay() {
		playFlag = 2;
		handler.sendEmptyMessage(WHAT_DID_PLAY_START);
	}

	@Override
	public void stopPlay(String code) {
		playFlag = 3;
		handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
	}

	@Override
	public void failurePlay(int reason,int errorCode) {
		playFlag = 4;
		handler.sendEmptyMessage(WHAT_DID_PLAY_FAILURE);
	}

	/**
	 * Sends the play analytics event for the current screen and tab, then sets playFlag to 1 so a
	 * repeated same-row tap is ignored while buffering.
	 */
	@Override
	public void startBuffer() {

		MobclickAgent.onEvent(context, "music_playing");
		if (context instanceof RingBoxActivity) {
			switch (((RingBoxActivity) context).getPlayingItem()) {
			case 0:
				MobclickAgent.onEvent(context,
						"music_playing_of_ring_box_index_1");
				TalneVioStatistics.onEvent("播放", "最热", UserConstants.getPlayer(
						context).getMusicName());
				break;
			case 1:
				MobclickAgent.onEvent(context,
						"music_playing_of_ring_box_index_2");
				TalneVioStatistics.onEvent("播放",
						((RingBoxActivity) context).getTextViews1(),
						UserConstants.getPlayer(context).getMusicName());
				break;
			case 2:
				MobclickAgent.onEvent(context,
						"music_playing_of_ring_box_index_3");
				TalneVioStatistics.onEvent("播放", "套装", UserConstants.getPlayer(
						context).getMusicName());
				break;
			case 3:
				MobclickAgent.onEvent(context,
						"music_playing_of_ring_box_index_4");
				TalneVioStatistics.onEvent("播放", "新歌榜",
						UserConstants.getPlayer(context).getMusicName());
				break;
			default:
				break;
			}
		} else if (context instanceof ClassifyDetailActivity) {
			TalneVioStatistics.onEvent("播放",
					((ClassifyDetailActivity) context).getRingType(),
					UserConstants.getPlayer(context).getMusicName());
		} else if (context instanceof SearchListActivity) {
			TalneVioStatistics.onEvent("播放", "搜索", UserConstants.getPlayer(
					context).getMusicName());
		}else if (context instanceof SearchActivity) {
			TalneVioStatistics.onEvent("播放", "搜索推荐", UserConstants.getPlayer(
					context).getMusicName());
		}

		playFlag = 1;
	}

	@Override
	public void updateProgress(int sec) {
		Message msg = new Message();
		msg.what = WHAT_DID_PROGRESS_UPDATE;
		msg.arg1 = sec;

		handler.sendMessage(msg);
	}

	public boolean[] getIsCheck() {
		return isCheck;
	}

	/**
	 * Hosts that replace the flags must also keep checkedNum equal to the number of true entries,
	 * since the click handler compares it with isCheck.length.
	 */
	public void setIsCheck(boolean[] isCheck) {
		this.isCheck = isCheck;
	}

	public void setCheckedNum(int checkedNum) {
		this.checkedNum = checkedNum;
	}

	public int getCheckedNum() {
		return checkedNum;
	}

	public void setExitMode(boolean exitMode) {
		this.exitMode = exitMode;
	}

	/**
	 * Re-arms the checkbox slide so the next getView pass animates again.
	 */
	public void setAnimationLoadCompletedFalse() {
		isAnimationLoadCompleted = false;
	}

	/**
	 * With createIsCheck set on the two multi-select hosts, selection is rebuilt to the new list
	 * size and the host's select-all and nothing-selected controls are reset, before the base
	 * class redraws.
	 */
	@Override
	public void notifyDataSetChanged() {

		if ((context instanceof CollectionManagerActivity || context instanceof PlayingHistoryActivity)
				&& createIsCheck) {
			isCheck = new boolean[list.size()];
			for (int i = 0; i < list.size(); i++) {
				isCheck[i] = false;
			}

			if (context instanceof CollectionManagerActivity) {
				((CollectionManagerActivity) context).selectNothing(true);
				((CollectionManagerActivity) context).setSelectAllChecked(false);
			} else if (context instanceof PlayingHistoryActivity) {
				((PlayingHistoryActivity) context).selectNothing(true);
				((PlayingHistoryActivity) context).setSelectAllChecked(false);
			}

			createIsCheck = false;
		}

		super.notifyDataSetChanged();
	}

	public void setCreateIsCheck(boolean createIsCheck) {
		this.createIsCheck = createIsCheck;
	}

	private void buildEggDialog() {
		if ("0000000009".equals("00000000100")
				&& !isEggDialogShow) {
			if (UserConstants.getUserInfo() == null) {
				if ("0000000009".equals("00000000100")) {
					new OneKeyLoginDialog(context, handler).build(true);
				} else {
					LoginDialog dialog = new LoginDialog(context, handler);
					dialog.setTitle("登录后可参加砸金蛋活动");
					dialog.buildDialog();
				}
			} else {
				// With no stored eggTime the dialog shows; otherwise the stored value is split on
				// '-' into year, month and day and compared with today field by field.
				boolean show = false;
				String date = context.getSharedPreferences("appInfo", 0)
						.getString("eggTime", "");

				// show at most once per day
				if (!ToolsUtil.isStringNullOrEmpty(date)) {
					String[] parts = date.split("-");
					int year = Integer.parseInt(parts[0]);
					int month = Integer.parseInt(parts[1]);
					int day = Integer.parseInt(parts[2]);

					Calendar calendar = Calendar
							.getInstance(Locale.getDefault());
					int currYear = calendar.get(Calendar.YEAR);
					int currMonth = calendar.get(Calendar.MONTH);
					int currDay = calendar.get(Calendar.DATE);

					// Shows only when today comes later: a later year, the same year with a later
					// month, or the same year and month with a later day.
					if (currYear > year) {
						show = true;
					} else if (currYear == year) {
						if (currMonth > month) {
							show = true;
						} else if (currMonth == month) {
							if (currDay > day) {
								show = true;
							}
						}
					}
				} else
					show = true;

				if (show) {
					HitEggDialog dialog = new HitEggDialog(context, handler);
					dialog.buildDialog();
				}
			}
		}
	}

	/**
	 * Lets the host restore playing state after rebuilding: pos must index the list, state follows
	 * bufferingState's meanings, the menu opens at pos except in RingtoneSetActivity, and this
	 * adapter becomes the player's callback again.
	 */
	public void setPlayingPosition(int pos, int state) {
		playingPosition = pos;
		bufferingState = state;
		if (!(context instanceof RingtoneSetActivity))
			menuOpenedPosition = pos;
		refreshCollection = true;
		isPaused = false;
		totalPlayTime = (int) list.get(pos).getMusicPlayTime();
		UserConstants.getPlayer(context).setCallBack(this);
		notifyDataSetChanged();
	}

	/**
	 * Each call posts its own 250 ms re-enable, so with overlapping calls the earliest timer turns
	 * reloading back on.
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

	private void setRing(MusicInfo info, int ringtoneType) {
		// Refuses while the download queue already holds maxDownloadNum or more items.
		if (DownloadList.getDownload().size() >= BaseConstants.maxDownloadNum) {
			ToolsUtil.makeToast(context, "已超过最大下载数量限制，请稍后再下载");
			return;
		}

		DownloadRingtone ringtone = new DownloadRingtone(info.getMusicName(),
				info.getUuid(), info.getChinaTelecom(), info.getChinaMobile(),
				info.getChinaTelecomPayType(), info.getChinaMobilePayType(),
				info.getAuthor(), info.getShortUrl(), 0, info.getSize(),
				info.getIcon());
		// Slots follow the caller's type: 0 phone, 1 alarm, 2 notification, as in the package
		// set-all loop; slot 3 is not set here and an unknown type sets no slot.
		boolean[] type = new boolean[4];

		ToolsUtil
				.makeToast(
						context,
						"开始下载歌曲 “"
								+ (ToolsUtil
										.isStringNullOrEmpty(ringtone
												.getMusicName()) ? "未知歌曲"
										: ringtone.getMusicName()) + "”");

		switch (ringtoneType) {
		case 0:
			type[0] = true;
			break;
		case 1:
			type[1] = true;
			break;
		case 2:
			type[2] = true;
			break;
		default:
			break;
		}

		ringtone.setTypes(type);

		Intent in = new Intent("com.talnevio.downloadService");
		in.setPackage(context.getPackageName());
		in.putExtra("bean", ringtone);
		// The full item goes along with the download model so the service has both.
		in.putExtra("musicInfo", info);
		context.startService(in);
	}
}
