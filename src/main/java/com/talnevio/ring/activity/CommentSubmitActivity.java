/*
 * Lets the signed-in user write either a new comment on an item, optionally marked like or unlike,
 * or a reply to an existing comment, and posts it to the server. onCreate reads the item id, an
 * optional parent comment id, the type and a reply preview from the launching Intent. Whether
 * commentId is empty decides both which panel onCreate shows and which request sendComment builds.
 * sendComment locks the form and sends the request with the user's token as a header, and every
 * callback unlocks the form through the main-thread handler. Only a response whose code field
 * equals SUCCESS sets a result and closes the screen.
 */
package com.talnevio.ring.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentSubmitActivity extends ParentActivity {

	// Like state:
	// -1 nothing selected
	// 0 like
	// 1 unlike
	private int likeType = -1;

	/**
	 * Item the comment belongs to; sent as uuid for a new comment and as infoId for a reply.
	 */
	private String id;
	/**
	 * Parent comment id; null or empty means new-comment mode, and onCreate and sendComment both
	 * test it the same way, so the panel shown always matches the request sent.
	 */
	private String commentId;
	private String type;

	/**
	 * Built in onCreate on the UI thread, so every runnable posted to it changes views on the main
	 * thread, whatever thread the HTTP callbacks arrive on.
	 */
	private Handler handler;

	private String replyUsername;
	private String replyContent;

	private LinearLayout replayParent;
	private RelativeLayout likeParent;

	private TextView title;
	private TextView content;

	private EditText commentContent;
	private LinearLayout like;
	private LinearLayout unlike;

	private TextView tvLike;
	private TextView tvUnlike;

	private ImageView ivLike;
	private ImageView ivUnlike;

	private TextView submit;
	
	/**
	 * Becomes true only just before it is put into the result Intent.
	 */
	private boolean success = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read before the layout is set; any extra the caller omitted is null.
		id = getIntent().getStringExtra("id");
		commentId = getIntent().getStringExtra("commentId");
		type = getIntent().getStringExtra("type");
		replyUsername = getIntent().getStringExtra("replyUsername");
		replyContent = getIntent().getStringExtra("replyContent");
		initObj(this);

		setContentView(R.layout.activity_comment_submit);

		((TextView) findViewById(R.id.titleText)).setText("评论");
		findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenManager.popActivity(CommentSubmitActivity.this);
			}
		});

		handler = new Handler();

		replayParent = (LinearLayout) findViewById(R.id.replyParent);
		likeParent = (RelativeLayout) findViewById(R.id.likeParent);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);

		// Without a comment id this is a new comment with like/unlike choice, otherwise a reply
		if (ToolsUtil.isStringNullOrEmpty(commentId)) {
			replayParent.setVisibility(View.GONE);
			likeParent.setVisibility(View.VISIBLE);
		} else {
			replayParent.setVisibility(View.VISIBLE);
			likeParent.setVisibility(View.GONE);
			title.setText(ToolsUtil.isStringNullOrEmpty(replyUsername) ? "未知用户" : replyUsername);
			// The preview keeps at most 20 characters: a 25-character reply shows characters 0 to
			// 19, while one of 20 or fewer is shown whole.
			this.content.setText(replyContent.length() > 20 ? replyContent.substring(0, 20) : replyContent);
		}

		submit = (TextView) findViewById(R.id.submit);
		// The listener reads commentContent, which is assigned a few lines later; this works
		// because a click can only arrive after onCreate has returned.
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ToolsUtil.isStringNullOrEmpty(commentContent.getText().toString())) {
					ToolsUtil.makeToast(CommentSubmitActivity.this, "评论内容不能为空");
				} else {
					sendComment();
				}
			}
		});

		CircleImageView headImg = (CircleImageView) findViewById(R.id.headImg);
		// The default head drawable is passed twice, so it shows both while loading and when the
		// user's image can't be loaded.
		ImageManager.from(this, false).displayImage(headImg, UserConstants.getUserInfo().getHeadImg(),
				R.drawable.default_user_head, R.drawable.default_user_head);
		commentContent = (EditText) findViewById(R.id.commentContent);
		like = (LinearLayout) findViewById(R.id.like);
		unlike = (LinearLayout) findViewById(R.id.unlike);

		tvLike = (TextView) findViewById(R.id.tvLike);
		tvUnlike = (TextView) findViewById(R.id.tvUnlike);

		ivLike = (ImageView) findViewById(R.id.ivLike);
		ivUnlike = (ImageView) findViewById(R.id.ivUnlike);

		// Tapping like while it is selected clears the choice to -1 and resets only the like
		// button; otherwise like is selected and unlike is drawn unselected, so at most one of the
		// pair looks selected.
		like.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (likeType != 0) {
					likeType = 0;
					like.setBackgroundResource(R.drawable.comment_like_press_true);
					ivLike.setImageResource(R.drawable.comment_like_true);
					tvLike.setTextColor(Color.parseColor("#FFFFFF"));
					unlike.setBackgroundResource(R.drawable.comment_unlike_press_false);
					ivUnlike.setImageResource(R.drawable.comment_unlike_false);
					tvUnlike.setTextColor(Color.parseColor("#545454"));
				} else {
					likeType = -1;
					like.setBackgroundResource(R.drawable.button_press_false_3);
					ivLike.setImageResource(R.drawable.comment_like_false);
					tvLike.setTextColor(Color.parseColor("#EA413C"));
				}
			}
		});
		// Mirror of the like listener: selecting unlike redraws like as unselected, and a second
		// tap clears the choice to -1.
		unlike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (likeType != 1) {
					likeType = 1;
					unlike.setBackgroundResource(R.drawable.comment_unlike_press_true);
					ivUnlike.setImageResource(R.drawable.comment_unlike_true);
					tvUnlike.setTextColor(Color.parseColor("#FFFFFF"));
					like.setBackgroundResource(R.drawable.button_press_false_3);
					ivLike.setImageResource(R.drawable.comment_like_false);
					tvLike.setTextColor(Color.parseColor("#EA413C"));
				} else {
					likeType = -1;
					unlike.setBackgroundResource(R.drawable.comment_unlike_press_false);
					ivUnlike.setImageResource(R.drawable.comment_unlike_false);
					tvUnlike.setTextColor(Color.parseColor("#545454"));
				}
			}
		});
	}

	private void sendComment() {
		// Posted rather than run directly, so when called from the submit listener the views are
		// locked after this method has already started the request; while locked, the form can't
		// be edited or resubmitted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				submit.setEnabled(false);
				commentContent.setEnabled(false);
				like.setEnabled(false);
				unlike.setEnabled(false);
				submit.setText("发布中");
				submit.setBackgroundResource(R.drawable.button_enabled_false);
			}
		});
		// New comment
		if (ToolsUtil.isStringNullOrEmpty(commentId)) {
			// A new comment carries the like choice; replies send none because the like panel is
			// hidden in reply mode.
			AjaxParams params = new AjaxParams();
			params.put("type", type);
			params.put("content", commentContent.getText().toString());
			params.put("uuid", id);
			// "Y" like, "N" unlike, "" nothing selected
			String isLike = "";
			switch (likeType) {
			case -1:
				isLike = "";
				break;
			case 0:
				isLike = "Y";
				break;
			case 1:
				isLike = "N";
				break;
			}
			LogUtil.info("isLike=" + isLike);
			params.put("isLike", isLike);
			// The token header comes from the stored user info at the moment of sending.
			finalHttp.post("http://iface.ringapp.example/iface/token/comment",
					new Header[] { new BasicHeader("token", UserConstants.getUserInfo().getToken()) }, params, null,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String t) {
							LogUtil.error("sendComment onSuccess=" + t);
							// A body that isn't JSON or has no code field throws JSONException and
							// takes the catch branch; a code other than SUCCESS takes the else
							// branch, and both restore the form the same way.
							String code = "";
							try {
								JSONObject json = new JSONObject(t);
								code = json.getString("code");
							} catch (JSONException e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
									}
								});
								// Returning here keeps the empty code from reaching the else
								// branch, which would post a second failure toast.
								return;
							}
							if ("SUCCESS".equals(code)) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布成功");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
										// The caller receives RESULT_OK with success set to true,
										// and the screen is popped only on this path; on failure
										// the screen stays open with the typed text kept for a
										// retry.
										success = true;
										Intent data = new Intent();
										data.putExtra("success", success);
										setResult(Activity.RESULT_OK, data);
										ScreenManager.popActivity(CommentSubmitActivity.this);
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
									}
								});
							}
						}

						@Override
						public void onFailure(String targetUrl, int errorNo, String strMsg) {
							LogUtil.error("sendComment onFailure=" + strMsg + " (" + errorNo + ")");
							// An error number of 0 adds a network toast before the generic failure
							// toast posted below.
							if (errorNo == 0) {
								ToolsUtil.makeToast(CommentSubmitActivity.this, "网络好像不太给力哦");
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
									submit.setEnabled(true);
									commentContent.setEnabled(true);
									like.setEnabled(true);
									unlike.setEnabled(true);
									submit.setText("发布");
									submit.setBackgroundResource(R.drawable.list_item_press_7);
								}
							});
						}
					});
		} else {
			// Reply to an existing comment
			AjaxParams params = new AjaxParams();
			// Reply mode sends the item as infoId and the comment being answered as parentId, and
			// no like value.
			params.put("type", type);
			params.put("content", commentContent.getText().toString());
			params.put("infoId", id);
			params.put("parentId", commentId);
			finalHttp.post("http://iface.ringapp.example/iface/token/comment/reply",
					new Header[] { new BasicHeader("token", UserConstants.getUserInfo().getToken()) }, params, null,
					new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String t) {
							// Parsing and result handling match the new-comment callback: non-JSON
							// or a missing code restores the form with a failure toast, and only
							// SUCCESS closes the screen.
							LogUtil.error("replyComment onSuccess=" + t);
							String code = "";
							try {
								JSONObject json = new JSONObject(t);
								code = json.getString("code");
							} catch (JSONException e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
									}
								});
								return;
							}
							if ("SUCCESS".equals(code)) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布成功");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
										success = true;
										Intent data = new Intent();
										data.putExtra("success", success);
										setResult(Activity.RESULT_OK, data);
										ScreenManager.popActivity(CommentSubmitActivity.this);
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
										submit.setEnabled(true);
										commentContent.setEnabled(true);
										like.setEnabled(true);
										unlike.setEnabled(true);
										submit.setText("发布");
										submit.setBackgroundResource(R.drawable.list_item_press_7);
									}
								});
							}
						}

						@Override
						public void onFailure(String targetUrl, int errorNo, String strMsg) {
							// Unlike the new-comment failure path, every error number here gets
							// only the generic failure toast.
							LogUtil.error("replyComment onFailure=" + strMsg + " (" + errorNo + ")");
							handler.post(new Runnable() {
								@Override
								public void run() {
									ToolsUtil.makeToast(CommentSubmitActivity.this, "发布失败，请重试");
									submit.setEnabled(true);
									commentContent.setEnabled(true);
									like.setEnabled(true);
									unlike.setEnabled(true);
									submit.setText("发布");
									submit.setBackgroundResource(R.drawable.list_item_press_7);
								}
							});
						}
					});
		}

	}
}
