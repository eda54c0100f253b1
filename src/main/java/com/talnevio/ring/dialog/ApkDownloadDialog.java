/*
 * Shows a non-cancellable dialog with a progress bar while an APK downloads, then starts the
 * system installer for it. buildDialog builds the views and starts the FinalHttp download. Its
 * callbacks store the byte counts and the downloaded file in fields and post message codes to
 * MyHandler, which calls downFileManager to update text and progress, install, or clean up after a
 * cancel. downFileManager uses the views and dialog created in buildDialog, so buildDialog must
 * run before any message arrives.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * APK下载升级对话框
 *
 */
public class ApkDownloadDialog {
	
	private Context context;
	private Activity activity;
	private Dialog dialog;
	private TextView textView,cancel;
	private ProgressBar pb;
	/**
	 * Used both as bytes per kilobyte and kilobytes per megabyte in the size text; the double copy
	 * keeps the last division fractional.
	 */
	private final int MAX_AMOUNT = 1024;
	private final double MAX_AMOUNT_FLOAT = 1024;
	/**
	 * 下载文件大小
	 */
	private long fileSize;
	/**
	 * 当前下载文件大小
	 */
	private long downLoadFileSize;
	/**
	 * 文件名
	 */
	private String filename;
	/**
	 * 是否正在下载
	 */
	public boolean isDownLoad = false;
	/**
	 * Maximum of the progress bar, so progress runs in tenths of a percent.
	 */
	private final int LOADFILE_MAX_PERCENTAGE = 1000;
	/**
	 * 当以M为单位显示时为true
	 */
	private boolean ifAccessM = false;
	private File downFile;
	private int toastShowTime = 1;
	private boolean mustUpdate;
	private Handler mHandler;
	private FinalHttp finalHttp;
	/**
	 * Created in the constructor with no Looper argument, so the constructor must run on a thread
	 * with a Looper, normally the UI thread, and messages are handled there.
	 */
	private MyHandler handler;
	
	public ApkDownloadDialog(Activity activity,boolean mustUpdate,Handler mHandler) {
		this.activity = activity;
		this.mustUpdate = mustUpdate;
		this.mHandler = mHandler;
		context = activity.getApplicationContext();
		handler = new MyHandler(this);
	}
	
	/**
	 * Holds the dialog object weakly, so queued messages don't keep it alive; messages that arrive
	 * after it was collected are dropped.
	 */
	static class MyHandler extends Handler {
		
		private WeakReference<ApkDownloadDialog> reference;
		
		public MyHandler(ApkDownloadDialog context) {
			super();
			reference = new WeakReference<ApkDownloadDialog>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			ApkDownloadDialog dialog = reference.get();
			if (dialog == null) {
				return;
			}
			dialog.downFileManager(msg);
		}
	}
	
	private void downFileManager(Message msg) {
		LogUtil.info("msg.what="+msg.what);
		switch (msg.what) {
		// Failure only clears the download flag; the dialog stays open showing its last progress.
		case -1:
			// 下载失败
			isDownLoad = false;
			break;

		case 1:
				isDownLoad = true;
				// Integer division: the megabyte form starts once the file reaches 1024 KB. For
				// example, 2,097,152 bytes gives 2048 + 1 > 1024 and shows 2.00MB; ifAccessM then
				// keeps the KB form from coming back.
				if (fileSize / MAX_AMOUNT + 1 > MAX_AMOUNT) {
					DecimalFormat df = new DecimalFormat("0.00");
					double fileSizeDounble = (fileSize / MAX_AMOUNT / MAX_AMOUNT_FLOAT);
					textView.setText(String.valueOf(df.format(downLoadFileSize / MAX_AMOUNT / MAX_AMOUNT_FLOAT)+ "MB/" + df.format(fileSizeDounble) + "MB"));
					ifAccessM = true;
				} else if(!ifAccessM) {
					// fileSize / MAX_AMOUNT is already a whole long, so the *100/100 leaves it
					// whole: 5000 bytes shows 4KB.
					textView.setText(String.valueOf((int)(fileSize / MAX_AMOUNT * 100)/100 + "KB"));
				}
				// This text replaces whatever the branches above set in the same message, so it is
				// what the user sees.
				textView.setText("下载中："
						+ FileUtil.removeZerofromFileSizeString(String.format(
								"%.2f", (double) downLoadFileSize / MAX_AMOUNT / MAX_AMOUNT)) + " MB / "
						+ FileUtil.getFileSizeString(fileSize));
				// Guards the division below; the size stays 0 until onLoading has reported a
				// count.
				if (fileSize != 0) {
					long result;
					if(fileSize>=1){
						// Example: 5,242,880 of 10,485,760 bytes gives 5,242,880 * 1000 /
						// 10,485,760 = 500, half of the bar's 1000.
						result = downLoadFileSize * LOADFILE_MAX_PERCENTAGE / fileSize;
						LogUtil.error("result="+result);
					}else{
						result = downLoadFileSize * LOADFILE_MAX_PERCENTAGE / fileSize;
					}
					pb.setProgress((int)result);
				}
			break;

		case 2:
			// 下载完成，开始安装
			isDownLoad = false;
			Toast.makeText(context, "文件下载完成", toastShowTime).show();
			
			// The file is checked and the installer launched before the dialog is dismissed.
			install();
			dialog.dismiss();
			break;

		case 3:
			Toast.makeText(context, "空间不足", 0).show();
			break;

		case 4:
			textView.setText("下载中：0.00 MB / " + FileUtil.getFileSizeString(fileSize));
			break;
		// Interrupts the handler's own thread, stops the transfer and deletes the partial file,
		// then either shuts things down or just reports the cancel.
		case 100010:
			//取消下载的後续处理
			Thread.currentThread().interrupt();
			if(finalHttp!=null){
				finalHttp.stopDownload();
			}
			File file = new File(BaseConstants.apkPath(context)+ filename);
			LogUtil.info("DownloadDialog: fileName="+file.getAbsolutePath());
			if (file.exists()) {
				file.delete();
			} 
			
			//强制升级时退出应用，否则提示升级已取消
			if (mustUpdate) {
				// For a mandatory update, playback is stopped both by broadcast and on the player,
				// the notification with id 12138 is cancelled and every activity is popped.
				Intent mIntent = new Intent("com.talnevio.globalStopPlaying");
				mIntent.putExtra("playingActivity",UserConstants.getPlayer(context).getPlayingActivity());
				context.sendBroadcast(mIntent);
				UserConstants.getPlayer(context).destroyPlaying();
				
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
				manager.cancel(12138);
				ScreenManager.popAllActivity();
			}else {
				ToolsUtil.makeToast(context, "升级已被取消");
				if (mHandler!=null) {
					// Tells the caller's handler, if one was given, that the update was cancelled.
					mHandler.sendEmptyMessage(1000060);
				}
			}
			dialog.dismiss();
			break;
		}
	}
	
	private void sendMsg(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	
	/* 安装文件 */
	private void install() {
		// The file is only set by the download's onSuccess, so an earlier call just shows a toast.
		if (downFile == null || !downFile.exists()) {
			ToolsUtil.makeToast(context, "文件已被移动或删除，请重新下载");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		LogUtil.error("file=" + downFile.length());
		LogUtil.error("fileSize=" + fileSize);
		// 文件完整时才安装
		if (downFile.length() >= fileSize) {
			LogUtil.error("开始安装");
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "文件不完整，请重新下载", 0).show();
			downFile.delete();
		}
		// Reached whether or not the installer started, so the host activity finishes once the
		// file exists.
		activity.finish();
	}
	
	@SuppressLint("InflateParams")
	public void buildDialog(String apkUrl){
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_down_progress, null);
		textView = (TextView) view.findViewById(R.id.downloadSize);
		cancel = (TextView)view.findViewById(R.id.ok);
		cancel.setText("取　消");
		pb = (ProgressBar) view.findViewById(R.id.progress);
		// Matches LOADFILE_MAX_PERCENTAGE, the scale of the values computed in downFileManager.
		pb.setMax(LOADFILE_MAX_PERCENTAGE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation dialog gets this object's handler; its wording warns that
				// cancelling a mandatory update also quits the app.
				MessageDialog md = new MessageDialog(activity, handler, null,0);
				String title;
				if (mustUpdate) {
					title = "本次更新为重要更新，取消更新会清除已下载的数据并且退出应用程序，是否确定取消？";
				} else {
					title = "取消更新会清除已下载的数据，是否确定取消？";
				}
				md.buildDialog("提示", title,0,null);
			}
		});
		dialog = new DialogUtil().buildSettingDialog(activity, view, "下载更新文件", true, true, false, 1,0,false);
		dialog.setCanceledOnTouchOutside(false);
		// With back and outside taps disabled, the cancel button is the only way out.
		dialog.setCancelable(false);
		dialog.show();
		
		//下载apk
		finalHttp = new FinalHttp();
		filename = "talnevio.apk";
		String target = BaseConstants.apkPath(context)+filename;
		// The callbacks only write fields and post codes; UI changes happen later in
		// handleMessage, which reads whatever values are current then.
		finalHttp.download(apkUrl, target,new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				LogUtil.error("buildSettingDialog onSuccess="+t.getAbsolutePath());
				downFile = t;
				//安装
				sendMsg(2);
			}

			@Override
			public void onLoading(String s,long count,long current) {
				fileSize = count;
				downLoadFileSize = current;
				sendMsg(1);
				LogUtil.error("count="+count+";current="+downLoadFileSize);
			}

			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("buildSettingDialog onFailure="+strMsg+" ("+errorNo+")");
				sendMsg(-1);
			}
		});
	}
}
