package com.talnevio.ring.https;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP 请求：在后台线程里通过 HttpURLConnection 发出，结果回调到主线程。
 * 失败时 errorNo 为 HTTP 状态码，连接失败、超时等 IO 异常为 0。
 */
public class FinalHttp {

	private static final int TIMEOUT = 15 * 1000;
	// 下载进度回调的最小间隔
	private static final int LOADING_RATE = 200;

	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalHttp");
			thread.setDaemon(true);
			return thread;
		}
	});

	// 正在进行的下载
	private final List<Download> downloads = new ArrayList<Download>();

	public void get(String url, AjaxCallBack<String> callBack) {
		get(url, null, null, callBack);
	}

	public void get(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		get(url, null, params, callBack);
	}

	public void get(String url, Header[] headers, AjaxParams params, AjaxCallBack<String> callBack) {
		String query = params == null ? "" : params.toString();
		if (query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		send("GET", url, headers, null, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<String> callBack) {
		post(url, null, params, null, callBack);
	}

	/**
	 * @param contentType 请求体的类型，为 null 时是表单类型
	 */
	public void post(String url, Header[] headers, AjaxParams params, String contentType,
			AjaxCallBack<String> callBack) {
		send("POST", url, headers, params == null ? "" : params.toString(),
				contentType == null ? "application/x-www-form-urlencoded; charset=UTF-8" : contentType,
				callBack);
	}

	private void send(final String method, final String url, final Header[] headers, final String body,
			final String contentType, final AjaxCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int errorNo = 0;
				String strMsg;
				String result = null;
				try {
					HttpURLConnection conn = open(url, headers);
					conn.setRequestMethod(method);
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", contentType);
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					strMsg = conn.getResponseMessage();
					if (code >= 200 && code < 300) {
						result = read(conn.getInputStream());
					} else {
						errorNo = code;
					}
					conn.disconnect();
				} catch (IOException e) {
					strMsg = e.toString();
				}
				final String success = result;
				final int no = errorNo;
				final String msg = strMsg;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success != null) {
							callBack.onSuccess(success);
						} else {
							callBack.onFailure(url, no, msg);
						}
					}
				});
			}
		});
	}

	public void download(String url, String target, AjaxCallBack<File> callBack) {
		download(url, target, false, callBack);
	}

	/**
	 * 下载到 target，进度和结果的 url 参数为 target。
	 * 
	 * @param isResume 为 true 时从已有文件的长度处续传（Range 请求），
	 *                 已完整时服务器回 416，按失败回调 errorNo 416
	 */
	public void download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callBack) {
		final Download task = new Download(target, new Handler(Looper.getMainLooper()));
		synchronized (downloads) {
			downloads.add(task);
		}
		task.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run(url, isResume, callBack);
				} finally {
					synchronized (downloads) {
						downloads.remove(task);
					}
				}
			}
		});
	}

	/** 停止所有下载，不再回调 */
	public void stopDownload() {
		synchronized (downloads) {
			for (Download task : downloads) {
				task.stop();
			}
		}
	}

	/**
	 * 停止下载到 target 的任务，不再回调
	 * 
	 * @param deleteFile 是否删除已下载的部分
	 */
	public void stopDownload(boolean deleteFile, String target) {
		synchronized (downloads) {
			for (Download task : downloads) {
				if (task.target.equals(target)) {
					task.stop();
					if (deleteFile) {
						new File(target).delete();
					}
				}
			}
		}
	}

	private static HttpURLConnection open(String url, Header[] headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Header header : headers) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		}
		return conn;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static class Download {
		final String target;
		final Handler handler;
		volatile boolean stopped;
		volatile HttpURLConnection conn;

		Download(String target, Handler handler) {
			this.target = target;
			this.handler = handler;
		}

		void stop() {
			stopped = true;
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}

		// 停止后不再回调
		void post(final Runnable r) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!stopped) {
						r.run();
					}
				}
			});
		}

		void run(String url, boolean isResume, final AjaxCallBack<File> callBack) {
			final File file = new File(target);
			int errorNo = 0;
			String strMsg;
			try {
				long start = isResume && file.exists() ? file.length() : 0;
				conn = open(url, null);
				if (stopped) {
					return;
				}
				if (start > 0) {
					conn.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int code = conn.getResponseCode();
				strMsg = conn.getResponseMessage();
				if (code == 200 || code == 206) {
					if (code == 200) {
						start = 0;
					}
					int length = conn.getContentLength();
					final long count = length < 0 ? -1 : start + length;
					long current = start;
					long last = System.currentTimeMillis();
					InputStream in = conn.getInputStream();
					OutputStream out;
					try {
						out = new FileOutputStream(file, start > 0);
					} catch (IOException e) {
						in.close();
						conn.disconnect();
						throw e;
					}
					try {
						byte[] buffer = new byte[8192];
						int len;
						while (!stopped && (len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							current += len;
							if (System.currentTimeMillis() - last >= LOADING_RATE) {
								last = System.currentTimeMillis();
								loading(callBack, count, current);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					loading(callBack, count, current);
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(file);
						}
					});
					return;
				}
				errorNo = code;
				conn.disconnect();
			} catch (IOException e) {
				strMsg = e.toString();
			}
			final int no = errorNo;
			final String msg = strMsg;
			post(new Runnable() {
				@Override
				public void run() {
					callBack.onFailure(target, no, msg);
				}
			});
		}

		private void loading(final AjaxCallBack<File> callBack, final long count, final long current) {
			post(new Runnable() {
				@Override
				public void run() {
					callBack.onLoading(target, count, current);
				}
			});
		}
	}
}
