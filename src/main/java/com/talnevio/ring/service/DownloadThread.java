package com.talnevio.ring.service;

import android.os.Handler;
import android.os.Message;

import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.util.LogUtil;

/**
 * Polls the model about once a second and reports to the handler: 100190 with the percent while
 * running, 100192 when the state becomes 4, and 100191 when the percent reaches 100.
 */
public class DownloadThread extends Thread {

	private int position;
	private volatile boolean stop = false;
	private DownloadRingtone model;
	private Handler handler;

	public DownloadThread(int position, DownloadRingtone model, Handler handler) {
		this.position = position;
		this.model = model;
		this.handler = handler;
	}

	@Override
	public void run() {
		while (model.getPercent() < 100) {
			if (model.getState() != 4) {
				LogUtil.info("percent=" + model.getPercent());
				if (handler != null) {
					Message msg = new Message();
					msg.what = 100190;
					msg.arg1 = position;
					msg.arg2 = model.getPercent();
					msg.obj = model;
					handler.sendMessage(msg);
				}
				// After stopRunning the thread ends following one more progress message.
				if (!stop) // 判断stop控制暂停
				{
					try {
						sleep(999);
					} catch (InterruptedException e) {
					}
				} else {
					stop = false;
					return;
				}
			} else {
				if (model.getState() == 4) {
					if (handler != null) {
						Message msg = new Message();
						msg.what = 100192;
						msg.arg1 = position;
						msg.obj = model;
						handler.sendMessage(msg);
						stop = true;
					}
					return;
				}

			}
		}
		if (handler != null) {
			Message msg = new Message();
			msg.what = 100191;
			msg.arg1 = position;
			msg.obj = model;
			handler.sendMessage(msg);
		}
	}

	public void stopRunning() { // stop为true，下载嘎然而止
		stop = true;
	}

	public int getPosition() {
		return position;
	}
}
