/*
 * Lets the user pick an avatar from the gallery or the camera, then crops it, uploads it and saves
 * it as the user's head image. Each picker and the crop step is started with
 * startActivityForResult, so the host activity must pass its results to result(), which moves the
 * flow from one step to the next. The cropped bitmap is saved to a cache file, and getALIYUN posts
 * for upload parameters before UpdataEntity.post uploads the file on a background thread. pushIcon
 * then sends the returned key to the server. userInfo, loaded in getALIYUN and reused by pushIcon,
 * carries the token and the record that is updated.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.https.UpdataEntity;
import com.talnevio.ring.model.Upload;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.BitmapUtil;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片选择对话框
 */
public class TakePhotoDialog {

	/**
	 * Keeps the activity so it can launch each step and show toasts; the helper built here is used
	 * later to read and update the stored user record.
	 */
	public TakePhotoDialog(Activity context, ImageView showView, Handler handler) {
		this.context = context;
		this.handler = handler;
		helper = new UserHelper(context);
	}

	/**
	 * Request codes given to startActivityForResult; result() switches on them to learn which step
	 * has returned.
	 */
	public final int ALBUM_RESULT = 100001;
	public final int TAKE_RESULT = 100002;
	public final int CUT_RESULT = 100003;
	private Drawable drawable;

	public Drawable getDrawable() {
		return drawable;
	}

	private Activity context;
	private Dialog dialog;

	/**
	 * When 1, a finished upload only logs success; any other value also updates the stored user
	 * head image and notifies the handler.
	 */
	private int type = 0;

	public void setType(int type) {
		this.type = type;
	}

	@SuppressLint("InflateParams")
	public void buildDialog() {
		// Each option starts its activity and then dismisses the dialog; the dialog field is
		// assigned below, before any click can reach the listeners.
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_take_photo, null);

		view.findViewById(R.id.pictures).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getAlbumPhoto();
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.takePhoto).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTakePhoto();
						dialog.dismiss();
					}
				});
		DialogUtil dialogUtil = new DialogUtil();
		dialog = dialogUtil.buildSettingDialog(context, view, "头像修改", false, true,
				true, 2, 0, true);
		dialog.show();
	}

	/**
	 * 从相册获取图片
	 */
	public void getAlbumPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/jpeg");
		context.startActivityForResult(intent, ALBUM_RESULT);
	}

	/**
	 * 从相机获取图片
	 */
	public void getTakePhoto() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// 指定调用相机拍照后照片的储存路径
		file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// The camera writes the image into file rather than into the result intent, so result()
		// later reads file, which is kept in a field across the round trip.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		context.startActivityForResult(intent, TAKE_RESULT);
	}

	private File file;
	public String path;

	/**
	 * The album case only checks that data is non-null, while the camera case needs RESULT_OK and
	 * a non-null file because its image is on disk, not in data.
	 */
	public void result(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ALBUM_RESULT:
			LogUtil.error("直接从相册获取：");
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;

		case TAKE_RESULT:
			LogUtil.error("执行相机照片返回：");
			if (resultCode == Activity.RESULT_OK && file != null) {
				startPhotoZoom(Uri.fromFile(file));
			}
			break;

		// 3 is the request code that startPhotoZoom passes for the crop step.
		case 3:
			LogUtil.error("取得裁剪后的图片：");
			if (data != null) {
				setPicToView(data);
			}
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to 200x200 with return-data set, so the cropped bitmap comes back
	 * in the result extras under "data", where setPicToView reads it.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		LogUtil.error("调用裁剪1");
		intent.putExtra("crop", "true");
		LogUtil.error("调用裁剪2");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("scale", true);
		context.startActivityForResult(intent, 3);

	}

	/**
	 * If the result has no extras, nothing happens and no toast is shown. Otherwise each crop
	 * overwrites the same tempcut.jpg in the image cache, and that path goes on to getALIYUN only
	 * when the save succeeds.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if (photo == null) {
				ToolsUtil.makeToast(context, "图片截取失败");
				return;
			}
			LogUtil.error("photo=" + photo.getWidth());

			String path = BaseConstants.imageCachePath(context) + "tempcut.jpg";
			boolean b = BitmapUtil.saveMyBitmap(path, photo, context);
			if (b) {
				getALIYUN(path);
			} else {
				ToolsUtil.makeToast(context, "图片截取失败");
			}
		}
	}

	/**
	 * 得到阿里云的key策略
	 */
	public void getALIYUN(final String path) {
		// Only mp3, wav, png and jpg suffixes get a content type; any other suffix logs and
		// returns without a request. The cropped file from setPicToView ends in .jpg, so it takes
		// the image/jpeg branch.
		String contentType;
		String suffix = ToolsUtil.getFileSuffixFromUrl(path);
		if (suffix.equals("mp3")) {
			contentType = "audio/mp3";
		} else if (suffix.equals("wav")) {
			contentType = "audio/wav";
		} else if (suffix.equals("png")) {
			contentType = "image/png";
		} else if (suffix.equals("jpg")) {
			contentType = "image/jpeg";
		} else {
			LogUtil.error("没有后缀 返回");
			return;
		}

		// Kept in a field so pushIcon can reuse the same token and update this record.
		userInfo = helper.queryUserInfo();

		FinalHttp http = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("contentType", contentType);
		params.put("suffix", suffix);

		Header hd = new BasicHeader("token", userInfo.getToken());
		Header[] headers = new Header[] { hd };

		http.post("https://api.ringtone.example/iface/token/aliyun", headers, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String response) {
						LogUtil.error("getALIYUN onSuccess=" + response);
						String code = null, message = null;
						try {
							JSONObject obj = new JSONObject(response);
							// The reply must be JSON with code and message fields; a parse failure
							// returns silently with no toast.
							code = obj.getString("code");
							message = obj.getString("message");

						} catch (JSONException e) {
							return;
						}
						if ("SUCCESS".equals(code)) {
							
							Gson gson = new Gson();
							Upload Upload = null;
							try {
								// message is itself a JSON string holding the upload parameters.
								// If parsing fails, the toast is shown and Upload stays null, so
								// no upload starts.
								Upload = gson.fromJson(message,
										Upload.class);
							} catch (JsonSyntaxException e) {
								showUploadFailed();
							}

							if (Upload != null) {
								final Upload model = Upload;
								
								// UpdataEntity.post is called synchronously and throws I/O and key
								// exceptions, so it runs on its own thread and each failure is
								// reported through showUploadFailed.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										try {
											String url = UpdataEntity.post(
													path,
													model, null);
											// A null URL ends the flow silently; otherwise
											// pushIcon is called from this background thread.
											if (url != null) {
												pushIcon(url);
											} 

										} catch (InvalidKeyException e) {
											e.printStackTrace();
											showUploadFailed();
										} catch (NoSuchAlgorithmException e) {
											e.printStackTrace();
											showUploadFailed();
										} catch (ClientProtocolException e1) {
											e1.printStackTrace();
											showUploadFailed();
										} catch (IOException e1) {
											e1.printStackTrace();
											showUploadFailed();
										}

									}
								}).start();
								
							}

						}
					}

					@Override
					public void onFailure(String url, int errorNo, String strMsg) {
						LogUtil.error("getALIYUN onFailure=" + strMsg + " ("
								+ errorNo + ")");

					}
				});
	}

	private UserHelper helper;
	private UserInfo userInfo;

	/**
	 * Posts the toast to the UI thread because it is called from the upload thread as well as from
	 * the callback.
	 */
	private void showUploadFailed() {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToolsUtil.makeToast(context, "图片上传失败");
			}
		});
	}

	/**
	 * 修改头像
	 */
	private void pushIcon(final String key) {
		LogUtil.error("准备上传图片key=" + key);
		AjaxParams params = new AjaxParams();
		params.put("path", key);

		BasicHeader hd = new BasicHeader("token", userInfo.getToken());
		Header[] headers = new Header[] { hd };

		FinalHttp http = new FinalHttp();
		http.post("https://api.ringtone.example/iface/token/user/header", headers, params, null,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String response) {
						LogUtil.error("pushIcon onSuccess=" + response);
						String code = null;
						try {
							JSONObject obj = new JSONObject(response);
							code = obj.getString("code");
						} catch (JSONException e) {
							return;
						}

						if ("SUCCESS".equals(code)) {

							final String localPath;
							// Normalises the key into a full image URL: a key that already starts
							// with the image host is kept as is, otherwise it is appended after
							// that host and a slash, so "a/b.jpg" becomes host + "/a/b.jpg".
							if (key.startsWith("http://img.ringtone.example")) {
								localPath = key;
							} else {
								localPath = "http://img.ringtone.example/" + key;
							}
							
							if (type == 1) {
								LogUtil.error("上传成功");
								
								
							} else {
								if (userInfo != null) {
									LogUtil.error("准备更新用户头像=" + localPath);
								}
								userInfo.setHeadImg(localPath);
								// Saves the new head image in the local user record before the
								// handler is told.
								helper.updateRelation(userInfo);
								if (handler != null) {
									Message msg = new Message();
									msg.what = 100200;
									msg.obj = localPath;
									// dispatchMessage runs the handler's handleMessage at once on
									// the current thread instead of queueing it; what is 100200
									// and obj is the image URL.
									handler.dispatchMessage(msg);
								}
							}
						}
					}

					@Override
					public void onFailure(String url, int errorNo, String strMsg) {
						LogUtil.error("pushIcon onFailure=" + strMsg + " ("
								+ errorNo + ")");

					}
				});

	}

	private Handler handler;

}
