/*
 * Shows one ringback-tone dialog whose body, title and OK action are driven by the integer
 * dialogType: 0 or 1 check status, 2 buys the monthly package, 3 opens the ringback function, and
 * 4 buys a single tone. Each OK click locks the dialog and calls an SDK method or a background
 * status query. The callbacks post integer codes to MyHandler, which swaps the visible panel,
 * rewrites dialogType and the title, and may chain into ringSet or notify the caller's handler.
 * buildDialog must run before any message arrives, because every handler case dereferences the
 * dialog and view fields it fills. lastType and isVIP carry the status-check result forward so the
 * flow can continue after the ringback function is opened.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtOpenCheckRsp;
import com.cmsc.cmmusic.common.data.QueryResult;
import com.cmsc.cmmusic.common.data.Result;
import com.talnevio.ring.activity.ServiceHelpActivity;
import com.talnevio.ring.activity.UserManagerActivity;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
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
 * 设置铃声-对话框
 * 移动、设置铃音、购买包月、开通VIP
 * 
 */
public class RingToneDialogCM {
	
	/** 设置铃音请求成功 */
	private static final int WHAT_DID_RINGSET_SUCCESS = 101;
	/** 设置铃音请求失败 */
	private static final int WHAT_DID_RINGSET_FAILURE = 102;
	
	/**
	 * Used for resources, SDK calls and toasts. Its concrete Activity class also decides, in cases
	 * 100030 and 100080, whether the result goes to mHandler and the dialog simply closes.
	 */
	private Context context;
	
	/**
	 * The caller's handler, and it may be null. It only receives 100040 or 100080, and only when
	 * context is a UserManagerActivity or a ServiceHelpActivity.
	 */
	private Handler mHandler;
	/**
	 * Read once in the constructor and only used for the token header in ringSet_new.
	 */
	private UserInfo userInfo;

	/**
	 * Null until buildDialog assigns it, yet every MyHandler case calls methods on it.
	 */
	private Dialog dialog;
	/**
	 * Panel N belongs to dialogType N, and each state change hides four panels and shows one.
	 */
	private LinearLayout content0Parent, content1Parent, content2Parent, content3Parent, content4Parent;
	private TextView content0, content1, content2, content4, ok;
	/**
	 * The text 全场带 followed by an inline VIP icon. It is built once and appended into content2's
	 * benefit list.
	 */
	private SpannableString spannable;
	private DialogUtil dialogUtil;
	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so the dialog
	 * must be created on the UI thread for handleMessage to touch views.
	 */
	private MyHandler handler;
	private FinalHttp finalHttp;
	/**
	 * The current state. The click listener reads it at click time, so when a handler case
	 * rewrites it, the next OK click runs a different action.
	 */
	private int dialogType;
	/**
	 * The type passed to the constructor, never changed afterwards. Case 100030 uses it to end the
	 * dialog when it was opened directly as type 2, instead of continuing into ringSet.
	 */
	private int dialogTypeDefault;
	private MusicInfo infoImpl;

	/**
	 * Stays -1 unless isCMVIP finds the ringback function closed, and then it holds 0 or 1. Case
	 * 100080 picks the next page from it, and -1 makes it just dismiss.
	 */
	private int lastType = -1;
	
	/**
	 * Written only on isCMVIP's type-0 path when the function is closed, and read by case 100080
	 * to choose between setting the tone and offering VIP.
	 */
	boolean isVIP = false;
	
	/**
	 * Only prepares state and the icon span. Nothing is shown until buildDialog is called.
	 */
	public RingToneDialogCM(Context context, MusicInfo infoImpl, int dialogType, Handler mHandler){
		
		this.context = context;
		UserHelper userHelper = new UserHelper(context);
		userInfo = userHelper.queryUserInfo();
		this.infoImpl = infoImpl;
		this.dialogTypeDefault = dialogType;
		this.dialogType = dialogType;
		this.mHandler = mHandler;
		
		finalHttp = new FinalHttp();
		
		dialogUtil = new DialogUtil();
		handler = new MyHandler(this);
		
		String text = "全场带";
		Drawable drawable = context.getResources().getDrawable(R.drawable.ring_mark_vip);
		drawable.setBounds(0, 0, PhoneUtil.dip2px(context, 15), PhoneUtil.dip2px(context, 15));
		// The bracketed marker only reserves characters for the icon. With 3 characters of text
		// and a 13-character marker, the ImageSpan covers indices 3 to 16, so the marker is drawn
		// as one 15dp icon.
		spannable = new SpannableString(text + "[ringmark_cm]");
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
		spannable.setSpan(span, text.length(), (text + "[ringmark_cm]").length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Inflates the layout, shows the panel for the starting dialogType, wires OK, wraps the
	 * content in a titled dialog from DialogUtil and shows it.
	 */
	@SuppressLint("InflateParams")
	public void buildDialog(){
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_ringtone_cm, null);
		
		content0Parent = (LinearLayout) contentView.findViewById(R.id.content0Parent);
		content1Parent = (LinearLayout) contentView.findViewById(R.id.content1Parent);
		content2Parent = (LinearLayout) contentView.findViewById(R.id.content2Parent);
		content3Parent = (LinearLayout) contentView.findViewById(R.id.content3Parent);
		content4Parent = (LinearLayout) contentView.findViewById(R.id.content4Parent);
		
		content0 = (TextView) contentView.findViewById(R.id.content0);
		content1 = (TextView) contentView.findViewById(R.id.content1);
		content2 = (TextView) contentView.findViewById(R.id.content2);
		content4 = (TextView) contentView.findViewById(R.id.content4);
		
		ok = (TextView) contentView.findViewById(R.id.ok);
		
		// Any value other than 0–3, including negatives, falls to the confirm-single panel.
		if (dialogType == 0) {
			
			content1Parent.setVisibility(View.GONE);
			content2Parent.setVisibility(View.GONE);
			content3Parent.setVisibility(View.GONE);
			content4Parent.setVisibility(View.GONE);
			
			content0Parent.setVisibility(View.VISIBLE);
			// Falls back to 未知铃声 when the tone name is null or empty. infoImpl itself is
			// dereferenced without a check on this path.
			content0.setText("设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName()) + "\u201d 为彩铃。");
			
		} else if (dialogType == 1) {
			
			content0Parent.setVisibility(View.GONE);
			content2Parent.setVisibility(View.GONE);
			content3Parent.setVisibility(View.GONE);
			content4Parent.setVisibility(View.GONE);
			
			content1Parent.setVisibility(View.VISIBLE);
			content1.setText("设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName()) + "\u201d 为彩铃。");
			
		} else if (dialogType == 2) {
			
			MobclickAgent.onEvent(context, "china_mobile_buy_vip_request");
			
			content0Parent.setVisibility(View.GONE);
			content1Parent.setVisibility(View.GONE);
			content3Parent.setVisibility(View.GONE);
			content4Parent.setVisibility(View.GONE);
			
			content2Parent.setVisibility(View.VISIBLE);
			// Type 2 is the only branch that checks for a null infoImpl. Without a tone the list
			// has three items starting with the icon line, and with one a free-tone item is
			// prepended, giving four.
			if (infoImpl == null) {
				content2.setText("1. ");
				content2.append(spannable);
				content2.append("标记的铃音免费设置彩铃；\n2. 永久不限次数免费更换手机彩铃；\n3. 海量铃音库，优质彩铃、振铃、闹铃。");
			} else {
				content2.setText("1. 立即免费拥有彩铃 \u201c" + (ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName()) + "；\u201d\n2. ");
				content2.append(spannable);
				content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
			}
			
		} else if (dialogType == 3) {
			
			content0Parent.setVisibility(View.GONE);
			content1Parent.setVisibility(View.GONE);
			content2Parent.setVisibility(View.GONE);
			content4Parent.setVisibility(View.GONE);
			
			content3Parent.setVisibility(View.VISIBLE);
			
		} else {
			
			content0Parent.setVisibility(View.GONE);
			content1Parent.setVisibility(View.GONE);
			content2Parent.setVisibility(View.GONE);
			content3Parent.setVisibility(View.GONE);
			
			content4Parent.setVisibility(View.VISIBLE);
			content4.setText("已确认！设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName()) + "\u201d 为彩铃。");
		}
		
		// Every valid type blocks cancelling, shows a waiting label and disables OK before the
		// asynchronous call. Only a handler case re-enables them, either by restoring the button
		// or by moving to another page.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				if (dialogType == 0) {
					
					dialog.setCancelable(false);
					ok.setText("请稍候...");
					ok.setClickable(false);
					
					isCMVIP();
					
				} else if (dialogType == 1) {
					
					dialog.setCancelable(false);
					ok.setText("请稍候...");
					ok.setClickable(false);
					
					isCMVIP();
					
				} else if (dialogType == 2) {
					
					dialog.setCancelable(false);
					ok.setText("请稍候...");
					ok.setClickable(false);
					
					becomeVip();
					
				} else if (dialogType == 3) {
					
					dialog.setCancelable(false);
					ok.setText("请稍候...");
					ok.setClickable(false);
					
					buyPKG();
					
				} else if (dialogType == 4) {
					
					dialog.setCancelable(false);
					ok.setText("请稍候...");
					ok.setClickable(false);
					
					buySingleRing();
					
				} else {
					
					ToolsUtil.makeToast(context, "无效的业务类型");
				}
			}
		});
		
		String title = null;
		
		// Anything outside 0–3 gets the confirm-order title, matching the panel fallback above.
		if (dialogType == 0 || dialogType == 1) {
			
			title = "订购彩铃";
			
		} else if (dialogType == 2) {
			
			title = "开通 VIP";
		} else if (dialogType == 3) {
			
			title = "开通彩铃功能";
		} else {
			
			title = "确认订购彩铃";
		}
		
		// Assigned before show, so the listener and the handler always find a dialog once it is
		// visible.
		dialog = dialogUtil.buildSettingDialog(context, contentView, title, true, true, true, 1, 0, false);
		dialog.show();
	}
	
	/**
	 * 开通彩铃功能
	 */
	private void buyPKG() {
		
		// Opens the ringback function through the SDK. Codes 000000 and 302011 both post 100080
		// and share the follow-up path, while null, empty or other codes post 100081, which
		// restores the button, with resMsg appended to the toast when a code is present.
		RingbackManagerInterface.openRingback(context, new CMMusicCallback<Result>() {
			
			@Override
			public void operationResult(Result result) {
			
				LogUtil.error("buyPKG onSuccess=" + result);
				
				if (result != null) {
					
					if ("000000".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "恭喜您，彩铃业务开通成功！");
						handler.sendEmptyMessage(100080);
						
					} else if ("302011".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "您已经开通过基本彩铃包，无需再次开通");
						handler.sendEmptyMessage(100080);
						
					} else {
						
						if (ToolsUtil.isStringNullOrEmpty(result.getResCode())) {
							
							ToolsUtil.makeToast(context, "开通彩铃功能失败，请稍后重试");
							handler.sendEmptyMessage(100081);
						} else {
							
							ToolsUtil.makeToast(context, "开通彩铃功能失败，请稍后重试（" + result.getResMsg() + "）");
							handler.sendEmptyMessage(100081);
						}
					}
					
				} else {
					
					ToolsUtil.makeToast(context, "开通彩铃功能失败，请稍后重试");
					handler.sendEmptyMessage(100081);
				}
			}
		});
	}
	
	/**
	 * 单曲购买
	 */
	private void buySingleRing() {
		
		// Single-tone purchase used in state 4. 000000 and 302011 post 100100, which records
		// statistics and dismisses. 303032, other codes and a null result, which is reported as a
		// cancelled payment, post 100101 and restore the button.
		RingbackManagerInterface.buyRingBack(context, infoImpl.getChinaMobile(), new CMMusicCallback<Result>() {
			
			@Override
			public void operationResult(Result result) {
			
				LogUtil.error("buySingleRing onSuccess=" + result);
				
				if (result != null) {
					
					if ("000000".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "彩铃设置请求已提交，请稍后留意短信通知");
						handler.sendEmptyMessage(100100);
						
					} else if ("302011".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "您已订购过该彩铃，无需重复订购");
						handler.sendEmptyMessage(100100);
						
					} else if ("303032".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "订购彩铃数量已达到上限，请移步至“我的铃音盒”删除不需要的彩铃后重试");
						handler.sendEmptyMessage(100101);
						
					} else {
						
						if (ToolsUtil.isStringNullOrEmpty(result.getResCode())) {
							
							ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试");
							handler.sendEmptyMessage(100101);
						} else {
							
							ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试（" + result.getResMsg() + "）");
							handler.sendEmptyMessage(100101);
						}
					}
					
				} else {
					
					ToolsUtil.makeToast(context, "用户已取消支付");
					handler.sendEmptyMessage(100101);
				}
			}
		});
	}

	/**
	 * Posts uuid and musicId with the user's token header, then maps the JSON code and message to
	 * the same handler codes that ringSet uses.
	 */
	@SuppressWarnings("unused")
	private void ringSet_new() {
		
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", userInfo.getToken()));
		// FinalHttp.post takes a Header array, so the list is copied into an array sized to match.
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		
		AjaxParams params = new AjaxParams();
		params.put("uuid", infoImpl.getUuid());
		params.put("musicId", infoImpl.getChinaMobile());
		
		finalHttp.post("http://iface.ringtone.example/service/chinamobile/order", headers, params, null, new AjaxCallBack<String>() {
			

			@Override
			public void onSuccess(String t) {
				
				LogUtil.error("ringSet onSuccess=" + t);
				
				String code;
				String message;
				
				// Non-JSON text or a missing code or message key is treated as a failure and
				// returns before any code comparison.
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试");
					handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
					return;
				}
				
				// S002 is split only by exact message text, so an S002 with any other message
				// falls through to the generic branch and toasts the raw server message.
				if ("S001".equals(code)) {
					
					ToolsUtil.makeToast(context, "彩铃设置请求已提交，请稍后留意短信通知");
					handler.sendEmptyMessage(WHAT_DID_RINGSET_SUCCESS);
					
				} else if ("S002".equals(code) && "该铃音已经定购过".equals(message)) {
					
					ToolsUtil.makeToast(context, "您已订购过该彩铃，无需重复订购");
					handler.sendEmptyMessage(WHAT_DID_RINGSET_SUCCESS);
					
				} else if ("S002".equals(code) && "【OPEN】手机号码不存在".equals(message)) {
					
					// 100101 restores the button just as WHAT_DID_RINGSET_FAILURE does.
					ToolsUtil.makeToast(context, "您当前登录号码与手机SIM卡号码不符，无法设置");
					handler.sendEmptyMessage(100101);
				} else {
					
					ToolsUtil.makeToast(context, message);
					handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				
				LogUtil.error("ringSet onFailure=" + strMsg + " (" + errorNo + ")");
				
				// errorNo 0 gets a network-problem toast, and any other value gets the generic
				// failure toast.
				if (errorNo == 0) {
					
					ToolsUtil.makeToast(context, "网络好像不太给力哦");
				} else {
					
					ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试");
				}
				
				handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
			}
		});
	}

	/**
	 * 通过移动 SDK 订购当前铃音为彩铃
	 */
	private void ringSet() {
		
		// Same SDK purchase as buySingleRing, but used after the VIP check. 000000 and 302011 post
		// WHAT_DID_RINGSET_SUCCESS, which records the monthly-package event. A null result posts
		// 100101 and other codes post WHAT_DID_RINGSET_FAILURE, and both of those restore the
		// button.
		RingbackManagerInterface.buyRingBack(context, infoImpl.getChinaMobile(), new CMMusicCallback<Result>() {
			
			@Override
			public void operationResult(Result result) {
			
				LogUtil.error("buySingleRing onSuccess=" + result);
				
				if (result != null) {
				
					if ("000000".equals(result.getResCode()) 
							|| "302011".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "彩铃设置请求已提交，请稍后留意短信通知");
						handler.sendEmptyMessage(WHAT_DID_RINGSET_SUCCESS);
						
					} else if ("303032".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "订购彩铃数量已达到上限，请移步至“我的铃音盒”删除不需要的彩铃后重试");
						handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
						
					} else {
						
						if (ToolsUtil.isStringNullOrEmpty(result.getResCode())) {
							
							ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试");
							handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
						} else {
							
							ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试（" + result.getResMsg() + "）");
							handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
						}
					}
					
				} else {
					
					ToolsUtil.makeToast(context, "用户已取消支付");
					handler.sendEmptyMessage(100101);
				}
			}
		});
	}

	/**
	 * 开通 VIP 包月
	 */
	private void becomeVip() {
		
		// Opens the monthly CP package. 000000 and 2000 post 100030, which decides whether to
		// continue into ringSet, and everything else posts 100031, which restores the button.
		CPManagerInterface.openCPMonth(context, "YOUR_CP_MONTH_SERVICE_ID", new CMMusicCallback<Result>() {
			
			@Override
			public void operationResult(Result result) {
			
				LogUtil.error("becomeVip onSuccess=" + result);
				
				if (result != null) {
					
					if ("000000".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "恭喜~您已成功开通悦音原创彩铃包！");
						handler.sendEmptyMessage(100030);
						
					} else if ("2000".equals(result.getResCode())) {
						
						ToolsUtil.makeToast(context, "您已经开通了悦音原创彩铃包，无需再次开通");
						handler.sendEmptyMessage(100030);
						
					} else {
						
						if (ToolsUtil.isStringNullOrEmpty(result.getResCode())) {
							
							ToolsUtil.makeToast(context, "开通失败，请稍后重试");
							handler.sendEmptyMessage(100031);
						} else {
							
							ToolsUtil.makeToast(context, "开通失败，请稍后重试（" + result.getResMsg() + "）");
							handler.sendEmptyMessage(100031);
						}
					}
					
				} else {
					
					ToolsUtil.makeToast(context, "用户取消开通");
					handler.sendEmptyMessage(100031);
				}
			}
		});
	}
	
	/**
	 * 查询彩铃功能与 VIP 包月的开通状态
	 */
	private void isCMVIP() {
		
		// Both queries return their results directly instead of through a callback, so they run on
		// a new thread. Results reach the views only through handler messages.
		new Thread(){
			public void run() {
				
				Looper.prepare();
				
				// Takes the number from UserConstants.getUserInfo(), not from the userInfo field
				// read in the constructor.
				CrbtOpenCheckRsp pkg = RingbackManagerInterface.crbtOpenCheck(context, UserConstants.getUserInfo().getMobile());
				QueryResult vip = CPManagerInterface.queryCPMonth(context, "YOUR_CP_MONTH_SERVICE_ID");

				LogUtil.error("isCMVIP pkg onSuccess=" + pkg);
				LogUtil.error("isCMVIP vip onSuccess=" + vip);
				
				// A null pkg posts 100042 and only restores the button. A null vip counts as not
				// VIP.
				if (pkg != null) {

					// Only the type-0 and type-1 clicks call this method, so only these two
					// branches exist.
					if (dialogType == 0) {
						
						LogUtil.info("订购包月彩铃");
						
						// Trace for type 0: if the function is closed, lastType becomes 0, 100091
						// shows the open-function page and isVIP is remembered. If it is open and
						// the user is VIP, 100040 starts ringSet. If it is open and not VIP,
						// 100041 shows the VIP page.
						if (!"000000".equals(pkg.getResCode())) {
							
							LogUtil.info("尚未开通彩铃功能");
							
							lastType = 0;
							handler.sendEmptyMessage(100091);
							
							if (vip != null && "000000".equals(vip.getResCode())) {
								LogUtil.info("是VIP");
								isVIP = true;
							} else {
								LogUtil.info("不是VIP");
								isVIP = false;
							}
						} else {
							
							LogUtil.info("已开通彩铃，检查是否为VIP");
							if (vip != null && "000000".equals(vip.getResCode())) {
								
								LogUtil.info("是VIP");
								handler.sendEmptyMessage(100040);
							} else {
								
								LogUtil.info("不是VIP");
								handler.sendEmptyMessage(100041);
							}
						}
					} else if (dialogType == 1) {
						
						LogUtil.info("订购单曲彩铃");
						
						// Trace for type 1: if the function is closed, lastType becomes 1 and
						// 100091 shows the open-function page. If it is open, 100090 shows the
						// confirm page as type 4.
						if (!"000000".equals(pkg.getResCode())) {
							
							LogUtil.info("尚未开通彩铃功能");
							
							lastType = 1;
							handler.sendEmptyMessage(100091);
						} else {
							
							LogUtil.info("已开通彩铃功能");
							handler.sendEmptyMessage(100090);
						}
					}
					
				} else { 
					
					handler.sendEmptyMessage(100042);
				}
				
				Looper.myLooper().quit();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * 避免Handler内存泄露
	 * 
	 */
	static class MyHandler extends Handler {
		
		/**
		 * Weak, so queued messages do not keep the dialog object reachable. Once it has been
		 * collected, messages are dropped.
		 */
		private WeakReference<RingToneDialogCM> reference;
		
		public MyHandler(RingToneDialogCM dialog) {
			
			reference = new WeakReference<RingToneDialogCM>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			RingToneDialogCM dialog = reference.get();
			if (dialog == null) {
				return;
			}
			
			switch (msg.what) {
			// Posted only by ringSet and ringSet_new. Records statistics and closes.
			case WHAT_DID_RINGSET_SUCCESS:

				MobclickAgent.onEvent(dialog.context, "china_mobile_vip_ringtone_set_success");
				TalneVioStatistics.onEvent("设置彩铃_包月_成功", "移动", dialog.infoImpl.getMusicName());
				dialog.dialog.dismiss();
				
				break;
			case WHAT_DID_RINGSET_FAILURE:
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			// Monthly package opened. Inside the two caller activities, the caller gets 100040 and
			// the dialog closes. Otherwise a dialog opened as type 2 closes. For example, one
			// opened as type 0 went through 100041 and becomeVip, so it keeps the button locked
			// and proceeds to ringSet.
			case 100030:
				
				MobclickAgent.onEvent(dialog.context, "china_mobile_buy_vip_success");
				
				if (dialog.context instanceof UserManagerActivity || dialog.context instanceof ServiceHelpActivity) {
					
					if (dialog.mHandler != null) {
						dialog.mHandler.sendEmptyMessage(100040);
					}
					dialog.dialog.dismiss();
				} else {
					
					if (dialog.dialogTypeDefault == 2) {
						
						dialog.dialog.dismiss();
					} else {
						
						dialog.ok.setText("开通成功，正在设置彩铃...");
						dialog.ringSet();
					}
				}
				
				break;
			case 100031:
			
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			// VIP confirmed. The button stays disabled from the click while ringSet runs.
			case 100040:
			
				dialog.ok.setText("正在设置彩铃...");
				dialog.ringSet();
				
				break;
			// Switches to the VIP page and sets type 2, so the next OK click calls becomeVip.
			case 100041:

				dialog.content0Parent.setVisibility(View.GONE);
				dialog.content1Parent.setVisibility(View.GONE);
				dialog.content3Parent.setVisibility(View.GONE);
				dialog.content4Parent.setVisibility(View.GONE);
				dialog.content2Parent.setVisibility(View.VISIBLE);
				dialog.content2.setText("1. 立即免费拥有彩铃 \u201c" + (ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName()) + "\u201d；\n2. ");
				dialog.content2.append(dialog.spannable);
				dialog.content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
				
				dialog.dialogUtil.setTitle("开通 VIP");
				dialog.dialogType = 2;
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			case 100042:
			
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			// Ringback function opened. Inside the caller activities, the result is forwarded and
			// the dialog closes. Otherwise lastType decides: 0 with VIP sets the tone, 0 without
			// VIP offers the package, 1 goes to single-tone confirmation, and -1, as with a dialog
			// opened directly as type 3, just dismisses.
			case 100080:
			
				MobclickAgent.onEvent(dialog.context, "china_mobile_buy_ringtone_func_success");
				
				if (dialog.context instanceof UserManagerActivity || dialog.context instanceof ServiceHelpActivity) {
					
					if (dialog.mHandler != null) {
						dialog.mHandler.sendEmptyMessage(100080);
					}
					dialog.dialog.dismiss();
				} else {
					
					LogUtil.info("lastType=" + dialog.lastType);
					
					if (dialog.lastType == 0) {
						
						if (dialog.isVIP) {
							
							// The posted 100040 is only handled after this case returns, so panel
							// 0 is already showing while ringSet runs.
							sendEmptyMessage(100040);
							
							dialog.content1Parent.setVisibility(View.GONE);
							dialog.content2Parent.setVisibility(View.GONE);
							dialog.content3Parent.setVisibility(View.GONE);
							dialog.content4Parent.setVisibility(View.GONE);
							
							dialog.content0Parent.setVisibility(View.VISIBLE);
							dialog.content0.setText("设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName()) + "\u201d 为彩铃。");
						} else {
							
							MobclickAgent.onEvent(dialog.context, "china_mobile_buy_vip_request");
							LogUtil.info("转到开通VIP页面");
							
							dialog.content0Parent.setVisibility(View.GONE);
							dialog.content1Parent.setVisibility(View.GONE);
							dialog.content3Parent.setVisibility(View.GONE);
							dialog.content4Parent.setVisibility(View.GONE);
							
							dialog.content2Parent.setVisibility(View.VISIBLE);
							dialog.content2.setText("1. 立即免费拥有彩铃 \u201c" + (ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName()) + "\u201d；\n2. ");
							dialog.content2.append(dialog.spannable);
							dialog.content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
							dialog.dialogType = 2;
							
							dialog.dialogUtil.setTitle("开通 VIP");
							
							dialog.dialog.setCancelable(true);
							dialog.ok.setText("确　定");
							dialog.ok.setClickable(true);
						}
					} else if (dialog.lastType == 1) {
						
						LogUtil.info("切换到确认订购单曲彩铃页面");
						
						dialog.content0Parent.setVisibility(View.GONE);
						dialog.content1Parent.setVisibility(View.GONE);
						dialog.content2Parent.setVisibility(View.GONE);
						dialog.content3Parent.setVisibility(View.GONE);
						dialog.content4Parent.setVisibility(View.VISIBLE);
						dialog.content4.setText("已确认！设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName()) + "\u201d 为彩铃。");
						
						dialog.dialogUtil.setTitle("确认订购彩铃");
						dialog.dialogType = 4;
						
						dialog.dialog.setCancelable(true);
						dialog.ok.setText("确　定");
						dialog.ok.setClickable(true);
					} else {
						
						dialog.dialog.dismiss();
					}
				}
				
				break;
			case 100081:

				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			case 100082:

				// Shows a verification-code error, then restores cancelling and the OK button.
				ToolsUtil.makeToast(dialog.context, "验证码错误，请重试");
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				break;
			case 100090:
				
				// Function already open for a single tone. Type 4 makes the next click call
				// buySingleRing.
				dialog.content0Parent.setVisibility(View.GONE);
				dialog.content1Parent.setVisibility(View.GONE);
				dialog.content2Parent.setVisibility(View.GONE);
				dialog.content3Parent.setVisibility(View.GONE);
				dialog.content4Parent.setVisibility(View.VISIBLE);
				dialog.content4.setText("已确认！设置 \u201c" + (ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName()) + "\u201d 为彩铃。");
				
				dialog.dialogType = 4;
				dialog.dialogUtil.setTitle("确认订购彩铃");
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			case 100091:
				
				// Function closed. Type 3 makes the next click call buyPKG, whose 100080 then
				// continues according to lastType.
				MobclickAgent.onEvent(dialog.context, "china_mobile_buy_ringtone_func_request");
				
				dialog.content0Parent.setVisibility(View.GONE);
				dialog.content1Parent.setVisibility(View.GONE);
				dialog.content2Parent.setVisibility(View.GONE);
				dialog.content4Parent.setVisibility(View.GONE);
				dialog.content3Parent.setVisibility(View.VISIBLE);
				
				dialog.dialogType = 3;
				dialog.dialogUtil.setTitle("开通彩铃");
				
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			case 100100:
			
				// Single-tone purchase finished. Records the per-tone statistic and closes.
				MobclickAgent.onEvent(dialog.context, "china_mobile_single_ringtone_buy_success");
				TalneVioStatistics.onEvent("设置彩铃_单曲_成功", "移动", dialog.infoImpl.getMusicName());
				dialog.dialog.dismiss();
				
				break;
			case 100101:

				// Failure path shared by buySingleRing, ringSet and ringSet_new. Re-enables
				// cancelling and OK without changing dialogType, so the next click retries the
				// same action.
				dialog.dialog.setCancelable(true);
				dialog.ok.setText("确　定");
				dialog.ok.setClickable(true);
				
				break;
			default:
				break;
			}
		}
	}
}
