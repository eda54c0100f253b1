package com.talnevio.ring.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.util.Arith;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the shared download lists in step with the database, downloads ringtones and applies each
 * one once its file is ready. Nothing binds to it; all work arrives through start intents.
 */
public class DownloadService extends Service {

	/**
	 * checkDownlist stops adding new items once the active queue size exceeds this value.
	 */
	private int downNum = BaseConstants.maxDownloadNum;

	private RingtoneHelper2 helper;
	private String downloadPath;
	/**
	 * Contact ids from the last start intent. While set, they are attached to the next ringtone
	 * requested with a "bean" extra, whose setRing gives these contacts the ringtone instead of
	 * applying the phone-wide types, then they are cleared.
	 */
	private String[] ids;

	private final Map<String, String[]> contactIds = new HashMap<String, String[]>();

	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		helper = new RingtoneHelper2(this);
		SharedPreferences preferences = getSharedPreferences("appInfo", 0);
		downloadPath = preferences.getString("downloadPath", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A start with a "bean" extra handles that one ringtone. A start without it reloads the saved
	 * list and resumes according to the network. A null intent only returns.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.info("DownloadService downloadPath=" + downloadPath);
		if (intent != null) {
			boolean isDownloadPathBroadcast = intent.getBooleanExtra("isDownloadPathBroadcast", false);
			if (isDownloadPathBroadcast) {
				downloadPath = intent.getStringExtra("downloadPath");
				// Persisted so that a later onCreate reads the new path.
				getSharedPreferences("appInfo", 0).edit().putString("downloadPath", downloadPath).commit();
			}
			boolean isLoadingActivityStarted = intent.getBooleanExtra("isLoadingActivityStarted", false);
			if (isLoadingActivityStarted) {
				Intent broadcastIntent = new Intent("com.talnevio.downloadPathChanged");
				broadcastIntent.putExtra("downloadPath", downloadPath);
				sendBroadcast(broadcastIntent);
			}
			DownloadRingtone model = (DownloadRingtone) intent.getSerializableExtra("bean");
			String idsStr = intent.getStringExtra("ids");
			int i;
			if (!ToolsUtil.isStringNullOrEmpty(idsStr)) {
				// "12,34" gives ids {"12","34"}. When the extra is absent or empty, ids keep their
				// previous value.
				String[] arr = idsStr.split(",");
				ids = new String[arr.length];
				for (i = 0; i < arr.length; i++) {
					ids[i] = arr[i];
				}
			}
			if (model != null) {
				if (ids != null) {
					contactIds.put(model.getUrl(), ids);
					ids = null;
				}
				boolean isAlreadyExistsInTotalDownloadList = false;
				// Items are matched by URL, so a song requested twice is added to the list and the
				// database only once.
				for (i = 0; i < DownloadList.getAllDownload().size(); i++) {
					DownloadRingtone model2 = DownloadList.getAllDownload().get(i);
					if (model2.getUrl().equals(model.getUrl())) {
						isAlreadyExistsInTotalDownloadList = true;
						break;
					}
				}
				if (!isAlreadyExistsInTotalDownloadList) {
					LogUtil.error(model.getMusicName() + "在总下载列表中不存在，加入");
					DownloadList.addAllDownload(model);
					helper.insertDownload(model);
				} else {
					LogUtil.error(model.getMusicName() + "在总下载列表中已存在");
				}

				File musicFile = createMusicFile(model);
				// A non-empty file at the target path counts as downloaded. It is marked complete
				// and the ringtone is applied without any network use.
				if (musicFile.exists() && musicFile.length() != 0) {
					LogUtil.error("文件已存在，无需重复下载");
					int duration = 0;
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(musicFile.getPath());
						mp.prepare();
						mp.start();
						mp.start();
						mp.pause();

						// duration stays 0 if the file cannot be opened or prepared.
						duration = mp.getDuration();
					} catch (IllegalArgumentException e) {
					} catch (SecurityException e) {
					} catch (IllegalStateException e) {
					} catch (IOException e) {
					} finally {
						mp.release();
					}
					model.setState(3);
					model.setPath(musicFile.getPath());
					// Milliseconds to seconds as a float string, e.g. 215000 gives "215.0".
					model.setMusicPlayTime(duration / 1000f + "");
					helper.updateDownload(model);
					model.setPath(musicFile.getPath());
					setRing(model, true);
				} else {
					LogUtil.error("文件不存在，开始下载");
					checkDownlist();
				}
			} else {
				LogUtil.error("无参数获取所有");
				checkNet();
			}
		}
		// The base class returns a sticky mode, so a restart can deliver the null intent handled
		// above.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * 某种判断后开始下载
	 */
	private void checkDownlist() {

		// 先从对列中把中断或未开始的的加入开始下载队列
		if (DownloadList.getDownload().size() != 0) {
			// Queued items in state 0 or 4 are restarted first.
			for (final DownloadRingtone bean : DownloadList.getDownload()) {
				if (bean.getState() == 0 || bean.getState() == 4) {
					LogUtil.error("开始下载：" + bean.getMusicName());
					downloadMusic(bean);
				}
			}
		}
		LogUtil.error("总下载列表总数=" + DownloadList.getAllDownload().size());
		// 遍历总下载列表，检测出需要下载的项目
		for (int i = 0; i < DownloadList.getAllDownload().size(); i++) {
			DownloadRingtone downloadBean = DownloadList.getAllDownload().get(i);
			LogUtil.error("downloadBean.getState()=" + downloadBean.getState() + ";" + (ToolsUtil.isStringNullOrEmpty(downloadBean.getMusicName()) ? "未知歌曲" : downloadBean.getMusicName()));
			// States 0, 1 and 4 can be downloaded. State 2 (set by sheAllPause) and state 3
			// (complete) are skipped.
			if (downloadBean.getState() == 1 || downloadBean.getState() == 0 || downloadBean.getState() == 4) {
				// When the active queue is empty, the first eligible item starts without the size
				// check.
				if (DownloadList.getDownload().size() == 0) {
					LogUtil.error("开始队列无下载,下载：" + (ToolsUtil.isStringNullOrEmpty(downloadBean.getMusicName()) ? "未知歌曲" : downloadBean.getMusicName()));
					downloadMusic(downloadBean);
				} else {
					if (!DownloadList.getDownload().contains(downloadBean)) {
						// The limit is checked only for items not yet queued. Once it is exceeded
						// the scan ends, and the remaining items wait for the next call from
						// downOk.
						if (DownloadList.getDownload().size() > downNum) {
							LogUtil.error("下载总数已达最大值");
							break;
						}
						LogUtil.error("开始下载：" + (ToolsUtil.isStringNullOrEmpty(downloadBean.getMusicName()) ? "未知歌曲" : downloadBean.getMusicName()));
						downloadMusic(downloadBean);
					} else {
						LogUtil.error(downloadBean.getMusicName() + "已存在下载列表");
					}
				}

			} else {
				LogUtil.error(downloadBean.getMusicName() + "状态为不可下载");
			}
		}

	}

	/**
	 * 检测当前网络状态并作出某种判断
	 */
	private void checkNet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// The list is filled from the database only when it is empty, so repeated starts do not
		// duplicate entries.
		if (DownloadList.getAllDownload().size() == 0) {
			List<DownloadRingtone> models = helper.queryDownload();
			DownloadList.getAllDownload().addAll(models);
			LogUtil.error("DownloadMsg.getAllDownload()=" + models.size());
		}

		// Wi-Fi and mobile data both start downloads, and other connection types do nothing. With
		// no usable network, every pending item is paused.
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				LogUtil.error("WIFI状态下，自动下载");
				checkDownlist();
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				LogUtil.error("3G");
				checkDownlist();
			}
		} else {
			LogUtil.error("没有可用网络,全部暂停");
			sheAllPause();
		}
	}

	/**
	 * Moves downloading and unstarted items to state 2, which checkDownlist never restarts, then
	 * empties the active queue.
	 */
	private void sheAllPause() {
		// 将下载中或未开始的设置为暂停
		for (final DownloadRingtone downloadRingModel : DownloadList.getAllDownload()) {
			if (downloadRingModel.getState() == 1 || downloadRingModel.getState() == 0) {
				LogUtil.error(downloadRingModel.getMusicName() + "设置state为2");
				downloadRingModel.setState(2);
			}
		}
		// 清空下载队列
		DownloadList.getDownload().clear();
	}

	/**
	 * 根据下载项得到音乐文件实例
	 */
	private File createMusicFile(final DownloadRingtone model) {
		// Named "<name> - <author>.<suffix>", e.g. "Song - Singer.mp3", inside the music
		// directory.
		return new File(BaseConstants.musicPath(DownloadService.this) + toFileName(model.getMusicName() + " - " + model.getAuthor() + "." + ToolsUtil.getFileSuffixFromUrl(model.getUrl())));
	}

	/**
	 * 将名称中的目录分隔符替换，使其只作为单个文件名
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	/**
	 * 下载音乐
	 */
	public void downloadMusic(final DownloadRingtone bean) {
		// Partial data goes to the cache directory as "<name> - <author>.dat".
		final File downloadingMediaFile = new File(BaseConstants.musicDownloadCachePath(this) + toFileName(bean.getMusicName() + " - " + bean.getAuthor() + ".dat"));
		final File musicFile = createMusicFile(bean);
		LogUtil.error("downloadUrl=" + bean.getUrl());
		LogUtil.error("musicFile=" + musicFile.getPath());
		FinalHttp finalHttp = new FinalHttp();
		// The item is marked and queued before the request starts, so checkDownlist treats it as
		// already queued.
		bean.setState(1);
		bean.setFinalHttp(finalHttp);
		DownloadList.addDownload(bean);
		LogUtil.error("downloadBean.getUrl()" + bean.getUrl());
		finalHttp.download(bean.getUrl(), downloadingMediaFile.getPath(), false, new AjaxCallBack<File>() {
			@Override
			public void onFailure(String url, int errorNo, String strMsg) {
				LogUtil.error("downloadMusic onFailure=" + strMsg + " (" + errorNo + ")");
				// HTTP 416 (range not satisfiable) is taken to mean the cached file is already
				// complete, so it is moved into place as on success.
				if (errorNo == 416) {
					FileUtil.writeMusic(downloadingMediaFile, musicFile);
					LogUtil.error("errorNo == 416，转移");
					downOk(downloadingMediaFile, musicFile, bean);
				} else {
					ToolsUtil.msgFailure(errorNo, strMsg, DownloadService.this);
					LogUtil.error("errorNo=" + errorNo);
					switch (errorNo) {
					// Only error code 0 marks the item failed (state 4), which makes it eligible
					// again. Other codes leave the state as it is.
					case 0:
						bean.setState(4);
						helper.updateDownload(bean);
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void onStart() {
				LogUtil.error("downloadMusic onStart=" + bean.getMusicName());
				bean.setState(1);
				helper.updateDownload(bean);
				super.onStart();
			}

			@Override
			public void onLoading(String url, long count, long current) {
				// e.g. current 512000 of count 1024000 gives 0.5, which is stored as 50.
				bean.setPercent((int) (Arith.div(current, count, 2) * 100));// 百分之
				bean.setCompleteSize(current);
				helper.updateDownload(bean);
			}

			@Override
			public void onSuccess(File t) {
				LogUtil.error("downloadMusic onSuccess=" + t.getAbsolutePath());
				downOk(t, musicFile, bean);
			}
		});
	}

	/**
	 * Moves the cached file to its final name, marks the item complete and removes it from the
	 * active queue. The next pending download starts before the ringtone is applied.
	 */
	private void downOk(File oldFie, File newFile, final DownloadRingtone bean) {
		FileUtil.writeMusic(oldFie, newFile);
		bean.setState(3);
		bean.setFinalHttp(null);
		bean.setPath(newFile.getPath());
		DownloadList.removeDownload(bean);// 下载完成，从下载列表中删除该项

		int duration = 0;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(newFile.getPath());
			mp.prepare();
			mp.start();
			mp.pause();

			duration = mp.getDuration(); // 获得时长
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mp.release();
		}
		// Integer seconds, e.g. 215400 ms gives "215".
		bean.setMusicPlayTime(duration / 1000 + "");
		helper.updateDownload(bean);

		// 开始下个下载
		checkDownlist();
		setRing(bean, false);

		oldFie.deleteOnExit();// 退出时删除
	}

	private void setRing(final DownloadRingtone bean, final boolean exists) {
		RingtoneUtil util = new RingtoneUtil(DownloadService.this);
		String path = bean.getPath();
		String[] ids = contactIds.remove(bean.getUrl());
		if (ids != null) {
			// Every listed contact gets the same URI. The phone-wide types are ignored on this
			// branch.
			String str = util.getRingtoneUri(path, 4).toString();
			LogUtil.error("str=" + str);
			for (int i = 0; i < ids.length; i++) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, str);
				getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id=?", new String[] { ids[i] == null ? "" : ids[i] });
			}
			ToolsUtil.makeToast(DownloadService.this, "“" + (ToolsUtil.isStringNullOrEmpty(bean.getMusicName()) ? "未知歌曲" : bean.getMusicName()) + "” 设置完成");
			return;
		}
		// Index 0 is the incoming call ringtone, 1 the alarm and 2 the message tone. At least
		// three entries are read.
		boolean[] types = bean.getTypes();
		LogUtil.error("path=" + path);
		if (types[0]) {
			if (util.setRingtoneForPhone(path)) {
				ToolsUtil.makeToast(DownloadService.this, "设置来电铃声成功");
			} else {
				ToolsUtil.makeToast(DownloadService.this, "设置来电铃声失败");
			}
		}
		if (types[1]) {
			if (util.setRingtoneForAlarm(path)) {
				ToolsUtil.makeToast(DownloadService.this, "设置闹钟铃声成功");
			} else {
				ToolsUtil.makeToast(DownloadService.this, "设置闹钟铃声失败");
			}
		}
		if (types[2]) {
			if (util.setRingtoneForNotification(path)) {
				ToolsUtil.makeToast(DownloadService.this, "设置短信提示音成功");
			} else {
				ToolsUtil.makeToast(DownloadService.this, "设置短信提示音失败");
			}
		}
		// With no type selected only a notice is shown, and its text depends on whether a download
		// took place.
		if (!types[0] && !types[1] && !types[2]) {
			if (!exists) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ToolsUtil.makeToast(DownloadService.this,
								"“" + (ToolsUtil.isStringNullOrEmpty(bean.getMusicName()) ? "未知歌曲" : bean.getMusicName()) + "” 下载完成");
					}
				}, 300);
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ToolsUtil.makeToast(DownloadService.this,
								"“" + (ToolsUtil.isStringNullOrEmpty(bean.getMusicName()) ? "未知歌曲" : bean.getMusicName()) + "” 已存在于本地，无需下载");
					}
				}, 200);
			}
		}
	}

}
