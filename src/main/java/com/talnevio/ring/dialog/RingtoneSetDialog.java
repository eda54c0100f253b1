/*
 * Shows the ringtone settings popup for one song and routes each choice by the current screen and
 * the user's carrier. buildDialog inflates the layout, builds a DownloadRingtone copy of the song,
 * shows or hides the carrier-ringtone rows, wires every row and then shows the dialog. The phone,
 * alarm and SMS rows raise a flag in isCheck and call setRing, which either applies an already
 * downloaded file or starts the download service with those flags. The carrier-ringtone and gift
 * rows need a logged-in user; without one they open a login dialog, remember which row was tapped,
 * and MyHandler replays that tap when the login dialog reports back. Most taps also log analytics
 * events labelled with the host activity and, on RingBoxActivity, its selected tab.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talnevio.ring.activity.ClassifyDetailActivity;
import com.talnevio.ring.activity.CollectionManagerActivity;
import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.activity.DownloadManagerActivity;
import com.talnevio.ring.activity.MenuDetailActivity;
import com.talnevio.ring.activity.PlayingHistoryActivity;
import com.talnevio.ring.activity.RingBoxActivity;
import com.talnevio.ring.activity.SearchActivity;
import com.talnevio.ring.activity.SearchListActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.enums.ChinaMobilePayTypeEnum;
import com.talnevio.ring.enums.ChinaTelecomPayTypeEnum;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

public class RingtoneSetDialog {
	
	private Context context ;
	private Dialog dialog ;
	private MusicInfo musicInfo ;
	private RelativeLayout setRingtone , ringtoneGift ;
	private PhoneUtil util ;
	private UserHelper helper;
	/**
	 * One flag per target: 0 incoming call, 1 alarm, 2 SMS notification, 3 contact. setRing reads
	 * 0 to 2 and hands the whole array to the download bean. The early-exit failure paths replace
	 * it with a fresh all-false array so a later tap does not also apply earlier choices.
	 */
	private boolean isCheck[] = new boolean[4] ;//用于判断哪个设置被点击
	/**
	 * Filled only in buildDialog, so buildDialog must run before any path reaches setRing.
	 */
	private DownloadRingtone downloadBean ;

	/**
	 * Passed to every login dialog this class opens, so that dialog's result messages come back to
	 * MyHandler.
	 */
	private MyHandler handler ;
	/**
	 * Set when a carrier-ringtone or gift tap had to open a login dialog. MyHandler reads these
	 * pending flags to replay that tap after login, or to drop it.
	 */
	private boolean isSetRingtoneView = false ;
	private boolean isRingtoneGiftView = false ;
	
	/**
	 * Only stores the song and creates helpers. No view exists until buildDialog is called.
	 */
	public RingtoneSetDialog(Context context , MusicInfo musicInfo ){
		this.context = context ;
		this.musicInfo = musicInfo ;
		handler = new MyHandler(this) ;
		helper = new UserHelper(context);
		util = new PhoneUtil(context) ;
	}
	
	/*******************
	 * 用途：   构建弹出框
	 *******************/
	@SuppressLint("InflateParams")
	public void buildDialog(){
		// The view is inflated without a parent because DialogUtil makes it the content of a new
		// dialog further down.
		LayoutInflater inflater = LayoutInflater.from(context) ;
		View view  = inflater.inflate(R.layout.dialog_ringtone_set, null) ;
		
		//设置彩铃
		setRingtone = (RelativeLayout) view.findViewById(R.id.setRingtone);
		//彩铃赠送
		ringtoneGift = (RelativeLayout) view.findViewById(R.id.ringtoneGift) ;
		
		// These dividers follow the visibility of the two carrier rows, so hidden rows leave no
		// stray separator lines.
		View setRingtoneDivider = view.findViewById(R.id.setRingtoneDivider) ;
		View ringtoneGiftDivider = view.findViewById(R.id.ringtoneGiftDivider) ;
		
		// musicInfo转DownloadRingtone
		downloadBean = new DownloadRingtone(musicInfo.getMusicName() , 
				musicInfo.getUuid() , musicInfo.getChinaTelecom() , 
				musicInfo.getChinaMobile() , musicInfo.getChinaTelecomPayType() ,
				musicInfo.getChinaMobilePayType(), musicInfo.getAuthor(), 
				musicInfo.getShortUrl(), 0L , musicInfo.getSize(), musicInfo.getIcon()); 
		
        /**
         * 检测用户，控制彩铃显示与隐藏
         */
        switch (ToolsUtil.showRingMarkByUserInfo(context, helper.queryUserInfo(), musicInfo)) {
		// ToolsUtil.showRingMarkByUserInfo decides from the stored user and the song. Results 0
		// and 1 show both carrier rows; any other value hides them.
		case 0:
		case 1:
			setRingtone.setVisibility(View.VISIBLE);
        	ringtoneGift.setVisibility(View.VISIBLE);
			setRingtoneDivider.setVisibility(View.VISIBLE);
			ringtoneGiftDivider.setVisibility(View.VISIBLE);
			break;
		// Hiding the rows does not remove their listeners. MyHandler can still call performClick
		// on a hidden row, which is why the set-ringtone listener checks visibility again.
		default:
			setRingtone.setVisibility(View.GONE);
        	ringtoneGift.setVisibility(View.GONE);
			setRingtoneDivider.setVisibility(View.GONE);
			ringtoneGiftDivider.setVisibility(View.GONE);
			break;
		}
		
		/**
		 * 彩铃设置
		 */
		setRingtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hidden row means the song is not a usable carrier ringtone. The else branch
				// explains that with a toast instead of starting a purchase flow.
				if (setRingtone.getVisibility() == View.VISIBLE) {
					// The user is read again on every tap, not cached, so a login finished after
					// the dialog was built is picked up here and by the handler's replayed click.
					UserInfo userInfo = helper.queryUserInfo();
					if (userInfo != null) {
						String mobile = userInfo.getMobile();
						// The carrier is judged from the stored phone number. Per the case labels,
						// 0 is China Mobile, 1 China Unicom and 2 China Telecom; any other result
						// reaches the default toast.
						switch (ToolsUtil.judgeMobileTelecom(mobile)) {
						// 移动
						case 0:
							// The China Mobile branch also requires the SIM in the device to
							// report carrier 0. If it does not, this break leaves the switch
							// before any statistics or pay dialog.
							if (util.queryCarrieroperator() != 0) {
								ToolsUtil.makeToast(context, "您当前SIM卡号码不属于中国移动，无法设置移动彩铃");
								break;
							}
							// The pay type string is compared against the enum constant names, so
							// a null or unknown value falls through to the "unrecognised ringtone
							// type" toast.
							if (ChinaMobilePayTypeEnum.MONTHLY.name().equals(
									musicInfo.getChinaMobilePayType())) {

								// Statistics are recorded before the pay dialog opens, labelled by
								// host screen and RingBoxActivity tab. ClassifyDetailActivity and
								// the two search screens only report to TalneVioStatistics, not to
								// MobclickAgent.
								if (context instanceof RingBoxActivity) {
									switch (((RingBoxActivity) context)
											.getSelectItem()) {
									case 0:
										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_1");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"最热",
												musicInfo.getMusicName());

										break;
									case 1:

										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_2");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												((RingBoxActivity) context)
														.getTextViews1(),
												musicInfo.getMusicName());
										break;
									case 2:

										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_3");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"套装", musicInfo.getMusicName());
										;
										break;
									case 3:

										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_4");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"新歌榜",
												musicInfo.getMusicName());
										;
										break;
									}
								} else if (context instanceof MenuDetailActivity) {
									MobclickAgent
											.onEvent(
													context,
													"request_vip_ringtone_set_of_menu_detail");
									TalneVioStatistics.onEvent("设置彩铃_包月",
											((MenuDetailActivity) context)
													.getMenuName(),
											musicInfo.getMusicName());
									;
								} else if (context instanceof ClassifyDetailActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月",
											((ClassifyDetailActivity) context)
													.getRingType(),
											musicInfo.getMusicName());
									;
								} else if (context instanceof SearchListActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月", "搜索",
											musicInfo.getMusicName());
									;
								} else if (context instanceof SearchActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月", "搜索推荐",
											musicInfo.getMusicName());
								}

								// The monthly branch passes 0 to RingToneDialogCM, and the
								// single-song branch below passes 1. Both pass null as the last
								// argument.
								RingToneDialogCM dialogCM = new RingToneDialogCM(
										context, musicInfo,
										0,
										null);
								dialogCM.buildDialog();
							} else if (ChinaMobilePayTypeEnum.SINGLE.name()
									.equals(musicInfo.getChinaMobilePayType())) {

								// The single-song branch logs the same screens and tabs as the
								// monthly branch, but with single-song event ids and the 设置彩铃_单曲
								// category.
								if (context instanceof RingBoxActivity) {
									switch (((RingBoxActivity) context)
											.getSelectItem()) {
									case 0:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_1");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"最热",
												musicInfo.getMusicName());
										break;
									case 1:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_2");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												((RingBoxActivity) context)
														.getTextViews1(),
												musicInfo.getMusicName());
										break;
									case 2:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_3");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"套装", musicInfo.getMusicName());
										break;
									case 3:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_4");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"新歌榜",
												musicInfo.getMusicName());
										break;
									}
								} else if (context instanceof MenuDetailActivity) {
									MobclickAgent
											.onEvent(
													context,
													"request_single_ringtone_set_of_menu_detail");
									TalneVioStatistics.onEvent("设置彩铃_单曲",
											((MenuDetailActivity) context)
													.getMenuName(),
											musicInfo.getMusicName());

								} else if (context instanceof ClassifyDetailActivity) {
									TalneVioStatistics
											.onEvent(
													"设置彩铃_单曲",
													((ClassifyDetailActivity) context)
															.getRingType(),
													musicInfo.getMusicName());
								} else if (context instanceof SearchListActivity) {
									TalneVioStatistics.onEvent("设置彩铃_单曲", "搜索",
											musicInfo.getMusicName());
								} else if (context instanceof SearchActivity) {
									TalneVioStatistics.onEvent("设置彩铃_单曲", "搜索推荐",
											musicInfo.getMusicName());
								}

								RingToneDialogCM dialogCM = new RingToneDialogCM(
										context, musicInfo,
										1,
										null);
								dialogCM.buildDialog();
							} else {
								ToolsUtil.makeToast(context, "无法识别的彩铃类型");
								break;
							}
							break;
						// 联通
						case 1:
							break;
						// 电信
						case 2:
							// Unlike the China Mobile case, China Telecom checks only the pay type
							// and does not compare the device SIM carrier.
							if (ChinaTelecomPayTypeEnum.MONTHLY.name().equals(
									musicInfo.getChinaTelecomPayType())) {
								// Event ids and categories match the China Mobile branch, so
								// analytics do not tell the two carriers apart for these taps.
								if (context instanceof RingBoxActivity) {
									switch (((RingBoxActivity) context)
											.getSelectItem()) {
									case 0:
										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_1");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"最热",
												musicInfo.getMusicName());
										break;
									case 1:
										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_2");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												((RingBoxActivity) context)
														.getTextViews1(),
												musicInfo.getMusicName());
										break;
									case 2:
										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_3");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"套装", musicInfo.getMusicName());
										break;
									case 3:
										MobclickAgent
												.onEvent(
														context,
														"request_vip_ringtone_set_of_ring_box_index_4");
										TalneVioStatistics.onEvent("设置彩铃_包月",
												"新歌榜",
												musicInfo.getMusicName());
										break;
									}
								} else if (context instanceof MenuDetailActivity) {
									MobclickAgent
											.onEvent(
													context,
													"request_vip_ringtone_set_of_menu_detail");
									TalneVioStatistics.onEvent("设置彩铃_包月",
											((MenuDetailActivity) context)
													.getMenuName(),
											musicInfo.getMusicName());
								} else if (context instanceof ClassifyDetailActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月",
											((ClassifyDetailActivity) context)
													.getRingType(),
											musicInfo.getMusicName());
								} else if (context instanceof SearchListActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月", "搜索",
											musicInfo.getMusicName());
								} else if (context instanceof SearchActivity) {
									TalneVioStatistics.onEvent("设置彩铃_包月", "搜索推荐",
											musicInfo.getMusicName());
								}

								// Telecom pay dialog, taking 0 for monthly here and 1 for single
								// below, the same scheme as the China Mobile dialog.
								RingToneDialogCT dialogCT = new RingToneDialogCT(
										context, musicInfo,
										0,
										null);
								dialogCT.buildDialog();
							} else if (ChinaTelecomPayTypeEnum.SINGLE.name()
									.equals(musicInfo.getChinaTelecomPayType())) {
								if (context instanceof RingBoxActivity) {
									switch (((RingBoxActivity) context)
											.getSelectItem()) {
									case 0:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_1");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"最热",
												musicInfo.getMusicName());
										break;
									case 1:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_2");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												((RingBoxActivity) context)
														.getTextViews1(),
												musicInfo.getMusicName());
										break;
									case 2:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_3");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"套装", musicInfo.getMusicName());
										break;
									case 3:
										MobclickAgent
												.onEvent(
														context,
														"request_single_ringtone_set_of_ring_box_index_4");
										TalneVioStatistics.onEvent("设置彩铃_单曲",
												"新歌榜",
												musicInfo.getMusicName());
										break;
									}
								} else if (context instanceof MenuDetailActivity) {
									MobclickAgent
											.onEvent(
													context,
													"request_single_ringtone_set_of_menu_detail");
									TalneVioStatistics.onEvent("设置彩铃_单曲",
											((MenuDetailActivity) context)
													.getMenuName(),
											musicInfo.getMusicName());

								} else if (context instanceof ClassifyDetailActivity) {
									TalneVioStatistics
											.onEvent(
													"设置彩铃_单曲",
													((ClassifyDetailActivity) context)
															.getRingType(),
													musicInfo.getMusicName());
								} else if (context instanceof SearchListActivity) {
									TalneVioStatistics.onEvent("设置彩铃_单曲", "搜索",
											musicInfo.getMusicName());
								} else if (context instanceof SearchActivity) {
									TalneVioStatistics.onEvent("设置彩铃_单曲", "搜索推荐",
											musicInfo.getMusicName());
								}

								RingToneDialogCT dialogCT = new RingToneDialogCT(
										context, musicInfo,
										1,
										null);
								dialogCT.buildDialog();
							} else {
								ToolsUtil.makeToast(context, "无法识别的彩铃类型");
							}

							break;
						default:
							// Reached when the stored number maps to no carrier code that this
							// switch handles.
							ToolsUtil.makeToast(context, "获取用户运营商失败");
							break;
						}
					} else {
						if ("0000000009".equals("00000000100")) {
							OneKeyLoginDialog oneKeyLogin = new OneKeyLoginDialog(
									context, handler);
							oneKeyLogin.build(true);
						} else {
							LoginDialog dialog = new LoginDialog(context,
									handler);
							dialog.buildDialog();
						}
						// Recorded after the login dialog opens, so MyHandler knows to replay this
						// row's click once login reports success.
						isSetRingtoneView = true;
					}
				} else {
					// The song name falls back to 未知歌曲 when it is null or empty, so the toast
					// never shows an empty name.
					ToolsUtil.makeToast(
							context,
							"“"
									+ (ToolsUtil.isStringNullOrEmpty(musicInfo
											.getMusicName()) ? "未知歌曲"
											: musicInfo.getMusicName())
									+ "” 不是有效的彩铃");
					return;
				}
			}

        });
		
		// 彩铃赠送
		ringtoneGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the set-ringtone row, this listener does not check visibility, so a
				// replayed click runs even when the row is hidden.
				UserInfo userInfo = helper.queryUserInfo();
				if (userInfo != null) {
					String mobile = userInfo.getMobile();
					switch (ToolsUtil.judgeMobileTelecom(mobile)) {
					// China Mobile and China Telecom users both get the gift dialog, which
					// receives the logged-in user; Unicom and unknown carriers only get a toast.
					case 0:
					case 2:
						RingtoneGiftDialog dialog = new RingtoneGiftDialog(
								context, musicInfo, userInfo);
						dialog.buildSettingDialog();
						break;
					case 1:
						ToolsUtil.makeToast(context, "联通用户暂不支持彩铃赠送，敬请期待");
						break;
					default:
						ToolsUtil.makeToast(context, "您的所属运营商不在支持范围内");
						break;
					}
				} else {
					if ("0000000009".equals("00000000100")) {
						OneKeyLoginDialog oneKeyLogin = new OneKeyLoginDialog(
								context, handler);
						oneKeyLogin.build(true);
					} else {
						LoginDialog dialog = new LoginDialog(context, handler);
						dialog.buildDialog();
					}
					// Marks the gift row as the one to replay after login. MyHandler checks the
					// set-ringtone flag first, so only one of the two is replayed.
					isRingtoneGiftView = true;
				}

			}
		});		
		/**
		 * 设置为来电铃声
		 */
		view.findViewById(R.id.setPhone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The Umeng event takes the screen label from getActivityDescription.
				// TalneVioStatistics below adds the tab or list name and the song name.
				MobclickAgent.onEvent(context, "ringtone_set_dialog_set_phone", getActivityDescription());
				
				if (context instanceof RingBoxActivity) {
					switch (((RingBoxActivity) context).getSelectItem()) {
					case 0:
						TalneVioStatistics.onEvent("设置来电", "最热",
								musicInfo.getMusicName());
						break;
					case 1:
						TalneVioStatistics.onEvent("设置来电",
								((RingBoxActivity) context).getTextViews1(),
								musicInfo.getMusicName());
						break;
					case 2:
						TalneVioStatistics.onEvent("设置来电", "套装",
								musicInfo.getMusicName());
						break;
					case 3:
						TalneVioStatistics.onEvent("设置来电", "新歌榜",
								musicInfo.getMusicName());
						break;
					}
				} else if (context instanceof ClassifyDetailActivity) {
					TalneVioStatistics.onEvent("设置来电",
							((ClassifyDetailActivity) context).getRingType(),
							musicInfo.getMusicName());
				} else if (context instanceof MenuDetailActivity) {
					TalneVioStatistics.onEvent("设置来电",
							((MenuDetailActivity) context).getMenuName(),
							musicInfo.getMusicName());
				} else if (context instanceof SearchListActivity) {
					TalneVioStatistics.onEvent("设置来电", "搜索",
							musicInfo.getMusicName());
				} else if (context instanceof SearchActivity) {
					TalneVioStatistics.onEvent("设置来电", "搜索推荐",
							musicInfo.getMusicName());
				}
				
				
				// The flag must be set before setRing, which decides what to apply from isCheck.
				isCheck[0] = true ;
				setRing();
			}
		});
		/**
		 * 设置为闹钟铃声
		 */
		view.findViewById(R.id.setAlarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(context, "ringtone_set_dialog_set_alarm", getActivityDescription());
				
				if (context instanceof RingBoxActivity) {
					switch (((RingBoxActivity) context).getSelectItem()) {
					case 0:
						TalneVioStatistics.onEvent("设置闹钟", "最热",
								musicInfo.getMusicName());
						break;
					case 1:
						TalneVioStatistics.onEvent("设置闹钟",
								((RingBoxActivity) context).getTextViews1(),
								musicInfo.getMusicName());
						break;
					case 2:
						TalneVioStatistics.onEvent("设置闹钟", "套装",
								musicInfo.getMusicName());
						break;
					case 3:
						TalneVioStatistics.onEvent("设置闹钟", "新歌榜",
								musicInfo.getMusicName());
						break;
					}
				} else if (context instanceof ClassifyDetailActivity) {
					TalneVioStatistics.onEvent("设置闹钟",
							((ClassifyDetailActivity) context).getRingType(),
							musicInfo.getMusicName());
				} else if (context instanceof MenuDetailActivity) {
					TalneVioStatistics.onEvent("设置闹钟",
							((MenuDetailActivity) context).getMenuName(),
							musicInfo.getMusicName());
				} else if (context instanceof SearchListActivity) {
					TalneVioStatistics.onEvent("设置闹钟", "搜索",
							musicInfo.getMusicName());
				} else if (context instanceof SearchActivity) {
					TalneVioStatistics.onEvent("设置闹钟", "搜索推荐",
							musicInfo.getMusicName());
				}
				
				
				
				// Alarm flag. Flags from earlier taps are kept unless a failed setRing reset the
				// array, so one setRing call may apply several targets.
				isCheck[1] = true ;
				setRing() ;
			}
		});
		/**
		 * 设置为短信铃声
		 */
		view.findViewById(R.id.setNotification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(context, "ringtone_set_dialog_set_notification", getActivityDescription());
				
				if (context instanceof RingBoxActivity) {
					switch (((RingBoxActivity) context).getSelectItem()) {
					case 0:
						TalneVioStatistics.onEvent("设置短信", "最热",
								musicInfo.getMusicName());
						break;
					case 1:
						TalneVioStatistics.onEvent("设置短信",
								((RingBoxActivity) context).getTextViews1(),
								musicInfo.getMusicName());
						break;
					case 2:
						TalneVioStatistics.onEvent("设置短信", "套装",
								musicInfo.getMusicName());
						break;
					case 3:
						TalneVioStatistics.onEvent("设置短信", "新歌榜",
								musicInfo.getMusicName());
						break;
					}
				} else if (context instanceof ClassifyDetailActivity) {
					TalneVioStatistics.onEvent("设置短信",
							((ClassifyDetailActivity) context).getRingType(),
							musicInfo.getMusicName());
				} else if (context instanceof MenuDetailActivity) {
					TalneVioStatistics.onEvent("设置短信",
							((MenuDetailActivity) context).getMenuName(),
							musicInfo.getMusicName());
				} else if (context instanceof SearchListActivity) {
					TalneVioStatistics.onEvent("设置短信", "搜索",
							musicInfo.getMusicName());
				} else if (context instanceof SearchActivity) {
					TalneVioStatistics.onEvent("设置短信", "搜索推荐",
							musicInfo.getMusicName());
				}
				
				
				// SMS notification flag, applied by setRing as a notification sound.
				isCheck[2] = true ;
				setRing() ;
			}
		});
		/**
		 * 设置为联系人铃声(单个)
		 */
		view.findViewById(R.id.setContacts).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(context, "ringtone_set_dialog_set_contacts", getActivityDescription());
				
				if (context instanceof RingBoxActivity) {
					switch (((RingBoxActivity) context).getSelectItem()) {
					case 0:
						TalneVioStatistics.onEvent("设置联系人", "最热",
								musicInfo.getMusicName());
						break;
					case 1:
						TalneVioStatistics.onEvent("设置联系人",
								((RingBoxActivity) context).getTextViews1(),
								musicInfo.getMusicName());
						break;
					case 2:
						TalneVioStatistics.onEvent("设置联系人", "套装",
								musicInfo.getMusicName());
						break;
					case 3:
						TalneVioStatistics.onEvent("设置联系人", "新歌榜",
								musicInfo.getMusicName());
						break;
					}
				} else if (context instanceof ClassifyDetailActivity) {
					TalneVioStatistics.onEvent("设置联系人",
							((ClassifyDetailActivity) context).getRingType(),
							musicInfo.getMusicName());
				} else if (context instanceof MenuDetailActivity) {
					TalneVioStatistics.onEvent("设置联系人",
							((MenuDetailActivity) context).getMenuName(),
							musicInfo.getMusicName());
				} else if (context instanceof SearchListActivity) {
					TalneVioStatistics.onEvent("设置联系人", "搜索",
							musicInfo.getMusicName());
				} else if (context instanceof SearchActivity) {
					TalneVioStatistics.onEvent("设置联系人", "搜索推荐",
							musicInfo.getMusicName());
				}
				
				
				// The contact flag is set but this path does not call setRing. ContactsActivity
				// receives the song and handles the per-contact assignment itself.
				isCheck[3] = true ;
				Intent intent = new Intent(context , ContactsActivity.class);
				intent.putExtra("musicInfo", musicInfo) ;
				// The extra type 0 is added only when the host is DownloadManagerActivity, the
				// same screen setRing treats as already having a local file.
				if (context instanceof DownloadManagerActivity) {
					intent.putExtra("type", 0) ;
				}
				context.startActivity(intent);
				// The dialog field is assigned near the end of buildDialog, after this listener is
				// created. Taps can only happen once the dialog is shown, so the field is set by
				// then.
				dialog.dismiss() ;
			}
		});
		
		/** 弹出框 */
		DialogUtil buildDailog = new DialogUtil() ;
		// Must run before show and before any tap, because every listener and setRing dismiss
		// through this field.
		dialog = buildDailog.buildSettingDialog(context, view, "铃声设置", false, true, true, 2, 0, true) ;
		dialog.show() ;
		
	}
	
	/*******************
	 * 用途：   点击铃声分类后的设置
	 *******************/
	private void setRing(){
		// The download manager screen applies a file that is already on disk. Every other screen
		// hands the song to the download service with the chosen targets.
		if (context instanceof DownloadManagerActivity) {
			// A null or empty path skips the existence check, and the path is still passed to
			// RingtoneUtil unchanged.
			if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getPath())) {
				File file = new File(musicInfo.getPath());
				if (!file.exists()) {
					ToolsUtil.makeToast(context, "文件可能已被重命名、删除或移动，无法设置");
					// Resetting here clears the flag that triggered this call, so the next tap
					// starts from a single target.
					isCheck = new boolean[4] ;
					return;
				}
			}
			// Each flag is checked on its own, so with flags 0 and 1 set, both the call and alarm
			// ringtones are applied and two toasts appear.
			RingtoneUtil liteUtil = new RingtoneUtil(context);
			if (isCheck[0]) {
				if (liteUtil.setRingtoneForPhone(musicInfo.getPath())) {
					ToolsUtil.makeToast(context, "设置来电铃声成功");
				} else {
					ToolsUtil.makeToast(context, "设置来电铃声失败");
				}
			}

			if (isCheck[1]) {
				if (liteUtil.setRingtoneForAlarm(musicInfo.getPath())) {
					ToolsUtil.makeToast(context, "设置闹钟铃声成功");
				} else {
					ToolsUtil.makeToast(context, "设置闹钟铃声失败");
				}
			}

			if (isCheck[2]) {
				if (liteUtil.setRingtoneForNotification(musicInfo.getPath())) {
					ToolsUtil.makeToast(context, "设置短信提示音成功");
				} else {
					ToolsUtil.makeToast(context, "设置短信提示音失败");
				}
			}
		}else{

			// Refuses when the shared download list already holds maxDownloadNum entries or more.
			// For example, with a limit of 3 and 3 queued, the tap only shows a toast.
			if (DownloadList.getDownload().size() >= BaseConstants.maxDownloadNum) {
				ToolsUtil.makeToast(context, "已超过最大下载数量限制，请稍后再下载");
				isCheck = new boolean[4] ;
				return;
			}
			
			ToolsUtil.makeToast(context, "开始下载歌曲 “" + (ToolsUtil.isStringNullOrEmpty(downloadBean.getMusicName()) ? "未知歌曲" : downloadBean.getMusicName()) + "”");
			// The bean carries the target flags so the download service can apply them once the
			// file arrives.
			downloadBean.setTypes(isCheck);
			Intent downService = new Intent("com.talnevio.downloadService");
			// setPackage limits the action to a service in this app's own package.
			downService.setPackage(context.getPackageName());
			downService.putExtra("bean", downloadBean);
			downService.putExtra("musicInfo", musicInfo);

			context.startService(downService);
		}
		// Both the applied and the started-download paths close the popup. The early-return
		// failure paths leave it open.
		dialog.dismiss();
	}

	
	/**
	 * Maps the host activity to a Chinese screen label for Umeng. MenuDetailActivity and any
	 * unlisted screen fall through to 未知.
	 */
	private String getActivityDescription(){
		if (context instanceof RingBoxActivity) {
			return "推荐";
		}else if (context instanceof ClassifyDetailActivity) {
			return "分类详情";
		}else if (context instanceof SearchListActivity) {
			return "搜索结果";
		}else if (context instanceof PlayingHistoryActivity) {
			return "播放历史";
		}else if (context instanceof CollectionManagerActivity) {
			return "收藏";
		}else if (context instanceof DownloadManagerActivity) {
			return "下载";
		}else if (context instanceof SearchActivity) {
			return "搜索";
		}else{
			return "未知";
		}
	}
	
	
	
	/**
	 * Static, and holding the dialog only through a WeakReference, so a queued message does not
	 * keep this object reachable.
	 */
	static class MyHandler extends Handler{
		private WeakReference<RingtoneSetDialog> reference ;
		
		public MyHandler(RingtoneSetDialog dialog) {
			reference = new WeakReference<>(dialog) ;
		}
		
		@Override
		public void handleMessage(Message msg) {
			RingtoneSetDialog dialog = reference.get() ;
			// The object may already be collected by the time login finishes; the message is then
			// ignored.
			if (dialog == null) {
				return ;
			}
			switch (msg.what) {
			// 登录后继续之前的操作
			case 100020 :
				// Replays at most one pending tap, set-ringtone first, then clears that flag after
				// the click has run.
				if (dialog.isSetRingtoneView) {
					dialog.setRingtone.performClick() ;
					dialog.isSetRingtoneView = false ;
				}else if ( dialog.isRingtoneGiftView) {
					dialog.ringtoneGift.performClick() ;
					dialog.isRingtoneGiftView = false ;
				}
				break;
			case 100131 :
				// Opens the regular LoginDialog and passes this handler, so its outcome still
				// returns here and can trigger a replay.
				LoginDialog loginDialog = new LoginDialog(dialog.context, this) ;
				loginDialog.buildDialog() ;
				break ;
			case 100022 :
				// Clears both pending flags so no later message replays an abandoned tap.
				dialog.isSetRingtoneView = false ;
				dialog.isRingtoneGiftView = false ;
				break ;
			}
		}
	}
	
}
