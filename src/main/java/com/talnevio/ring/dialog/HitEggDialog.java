/*
 * Offers a one-tap "egg" prize in a dialog with a ten-second countdown and shows the result of a
 * server draw. buildDialog stores today's date under "eggTime" in shared preferences. It notifies
 * the caller's handler when the dialog opens and again when it closes, then starts a Timer that
 * updates the countdown text and dismisses the dialog when it runs out. Tapping the egg stops the
 * countdown, sends a token-authenticated GET, and replaces the egg view with a result panel.
 * buildDialog must be called only once per instance, because a TimerTask can be scheduled only
 * once.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class HitEggDialog {
	private Context context;
	private Handler mHandler;
	private FinalHttp finalHttp;
	private Handler handler;
	private Timer timer;
	private TimerTask task;
	/**
	 * Counts down from 10: the first tick shows 9 and the ninth shows 1. On the tenth tick sec
	 * reaches 0 and the dialog is dismissed.
	 */
	private int sec = 10;
	private TextView time;
	private Dialog dialog;

	public HitEggDialog(Context context, Handler mHandler) {
		this.context = context;
		this.mHandler = mHandler;
		// The no-argument Handler binds to the constructing thread's Looper, so construct this on
		// the UI thread, or the posted view updates will not run there.
		handler = new Handler();
		timer = new Timer();
		// Runs on the Timer's own thread, so the text change is posted through handler instead of
		// touching the view directly.
		task = new TimerTask() {
			public void run() {
				sec--;
				if (sec >= 1) {
					handler.post(new Runnable() {
						public void run() {
							time.setText("金蛋将于 " + sec + " 秒后消失");
						}
					});
				} else {
					// Dismissing fires the dismiss listener, which cancels the timer and stops
					// further ticks.
					dialog.dismiss();
				}
			}
		};
		finalHttp = new FinalHttp();
	}

	@SuppressLint("InflateParams")
	public void buildDialog() {
		// Calendar.MONTH is zero-based and no parts are padded, so the stored value only matches
		// strings built the same way.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Remember the day on which the egg was offered
		SharedPreferences sp = context.getSharedPreferences(
				"appInfo", Context.MODE_PRIVATE);
		sp.edit()
				.putString(
						"eggTime",
						calendar.get(Calendar.YEAR) + "-"
								+ calendar.get(Calendar.MONTH) + "-"
								+ calendar.get(Calendar.DAY_OF_MONTH))
				.commit();
		// Sent before the dialog is built; 100161 is sent from the dismiss listener.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(100160);
		}
		dialog = new Dialog(context, R.style.CustomDialog_3);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The inflated view has no parent because it becomes the dialog's whole content.
		View view = inflater.inflate(R.layout.dialog_hit_egg, null);
		final RelativeLayout eggLayout = (RelativeLayout) view
				.findViewById(R.id.eggLayout);
		final LinearLayout giftLayout = (LinearLayout) view
				.findViewById(R.id.giftLayout);
		ImageView egg = (ImageView) view.findViewById(R.id.egg);
		time = (TextView) view.findViewById(R.id.time);
		final TextView content = (TextView) view.findViewById(R.id.content1);
		final TextView tvGift = (TextView) view.findViewById(R.id.gift);
		final TextView content2 = (TextView) view.findViewById(R.id.content2);
		final TextView ok = (TextView) view.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The countdown and the request both run from this tap handler.
		egg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabling the egg stops repeated taps from sending more requests.
				v.setEnabled(false);
				// Stopping the countdown keeps the dialog open while the request is in flight.
				// Nulling the field makes the dismiss listener skip a second cancel.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				time.setText("请稍候...");
				// The only header is the token read from the stored user record.
				List<Header> listHeader = new ArrayList<Header>();
				listHeader.add(new BasicHeader("token", new UserHelper(context)
						.queryUserInfo().getToken()));
				Header[] headers = new Header[listHeader.size()];
				listHeader.toArray(headers);
				finalHttp.get("https://iface.ringtone.example/iface/token/activity/egg", headers, new AjaxParams(),
						new AjaxCallBack<String>() {
							public void onSuccess(String t) {
								LogUtil.error("buildEggDialog onSuccess=" + t);
								try {
									// Both "code" and "message" are required. A missing key
									// throws, and the outer catch then shows the generic error
									// panel.
									JSONObject jsonObject = new JSONObject(t);
									String code = jsonObject.getString("code");
									final String message = jsonObject
											.getString("message");

									// On SUCCESS, "message" is itself a JSON string carrying
									// "gift" and "code". A non-empty code means a prize was won.
									if ("SUCCESS".equals(code)) {
										String gift, messageCode;
										try {
											JSONObject jsonObject2 = new JSONObject(
													message);
											gift = jsonObject2.optString("gift");
											messageCode = jsonObject2
													.optString("code");
										} catch (JSONException e) {
											handler.post(new Runnable() {
												public void run() {
													eggLayout
															.setVisibility(View.GONE);
													content.setText("好像哪里出问题了，请稍候再来！");
													tvGift.setVisibility(View.GONE);
													content2.setVisibility(View.GONE);
													ok.setText("好的");
													giftLayout
															.setVisibility(View.VISIBLE);
												}
											});
											return;
										}

										final String gift2 = gift;
										final String giftCode = messageCode;
										// The result panel appears 1.5 seconds after the response
										// arrives.
										handler.postDelayed(new Runnable() {
											public void run() {
												eggLayout
														.setVisibility(View.GONE);
												if (!ToolsUtil
														.isStringNullOrEmpty(giftCode)) {
													content.setText("恭喜你！你获得了：");
													tvGift.setText(gift2);
													ok.setText("我知道啦~");
													// A separate thread waits 2 seconds and then starts
													// the push service with a MESSAGE payload that
													// contains the gift text.
													new Thread() {
														@Override
														public void run() {
															try {
																sleep(2000);
															} catch (InterruptedException e) {
															}
															Intent intent = new Intent(
																	"com.talnevio.pushService");
															intent.setPackage(context
																	.getPackageName());
															intent.putExtra(
																	"egg",
																	"{\"type\":\"MESSAGE\",\"content\":{\"content\":\"恭喜您获得奖品："
																			+ gift2
																			+ "，我们将在活动结束后7个工作日内与您联系并赠送奖品。感谢您对迷上铃声的支持！\",\"des\":\"\",\"uuid\":\"\"}}");
															context.startService(intent);
														}
													}
															.start();
												} else {
													content.setText("很遗憾没有中奖！明天努力吧！");
													tvGift.setVisibility(View.GONE);
													content2.setVisibility(View.GONE);
													ok.setText("好的");
												}
												giftLayout
														.setVisibility(View.VISIBLE);
											}
										}, 1500);
									} else if ("S014".equals(code)) {
										handler.post(new Runnable() {
											public void run() {
												eggLayout
														.setVisibility(View.GONE);
												content.setText("今天的砸蛋次数已用完");
												tvGift.setVisibility(View.GONE);
												content2.setVisibility(View.GONE);
												ok.setText("好的");
												giftLayout
														.setVisibility(View.VISIBLE);
											}
										});
									} else {
										handler.post(new Runnable() {
											public void run() {
												eggLayout
														.setVisibility(View.GONE);
												content.setText("好像哪里出问题了，请稍候再来！");
												tvGift.setVisibility(View.GONE);
												content2.setVisibility(View.GONE);
												ok.setText("好的");
												giftLayout
														.setVisibility(View.VISIBLE);
											}
										});
									}
								} catch (JSONException e) {
									handler.post(new Runnable() {
										public void run() {
											eggLayout.setVisibility(View.GONE);
											content.setText("好像哪里出问题了，请稍候再来！");
											tvGift.setVisibility(View.GONE);
											content2.setVisibility(View.GONE);
											ok.setText("好的");
											giftLayout
													.setVisibility(View.VISIBLE);
										}
									});
								}
							}

							// Network failures show the same generic error text, so the dismiss
							// listener also clears "eggTime" after them.
							public void onFailure(String targetUrl, int errorNo,
									String strMsg) {
								LogUtil.error("buildEggDialog onFailure="
										+ strMsg + " (" + errorNo + ")");
								handler.post(new Runnable() {
									public void run() {
										eggLayout.setVisibility(View.GONE);
										content.setText("好像哪里出问题了，请稍候再来！");
										tvGift.setVisibility(View.GONE);
										content2.setVisibility(View.GONE);
										ok.setText("好的");
										giftLayout.setVisibility(View.VISIBLE);
									}
								});
							}
						});
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		// Runs for every dismissal: the OK button, back or outside cancel (the dialog is
		// cancelable), and the end of the countdown.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (timer != null) {
					timer.cancel();
				}
				if (mHandler != null) {
					mHandler.sendEmptyMessage(100161);
				}
				// After an error the egg may be offered again today
				if ("好像哪里出问题了，请稍候再来！".equals(content.getText().toString())) {
					context.getSharedPreferences(
							"appInfo",
							Context.MODE_PRIVATE).edit()
							.putString("eggTime", "").commit();
				}
			}
		});
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_animation);
		dialog.show();
		// The first tick comes after one second and then every second; scheduling the same task
		// again would throw IllegalStateException.
		timer.schedule(task, 1000, 1000);
	}
}
