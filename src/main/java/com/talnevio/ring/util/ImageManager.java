package com.talnevio.ring.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存 → 磁盘缓存（ImageManagerDiskCache）→ 网络，加载中和失败时显示占位图
 */
public class ImageManager {

	private static ImageManager imageManager;

	private LruCache<String, Bitmap> memoryCache;
	private ImageManagerDiskCache diskCache;
	/** true时只用内存缓存 */
	private boolean memoryOnly;
	/** 每个ImageView最后请求的地址，列表复用View时只显示最后一次请求的图片 */
	private Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageManager(Context context, boolean memoryOnly) {
		this.memoryOnly = memoryOnly;
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		diskCache = ImageManagerDiskCache.openCache(context,
				ImageManagerDiskCache.getDiskCacheDir(context, "image"));
	}

	public static synchronized ImageManager from(Context context, boolean memoryOnly) {
		if (imageManager == null) {
			imageManager = new ImageManager(context.getApplicationContext(), memoryOnly);
		}
		return imageManager;
	}

	/**
	 * 显示网络图片
	 * @param imageView 显示的View
	 * @param url 图片地址
	 * @param loadingRes 加载中显示的图片
	 * @param failureRes 加载失败显示的图片
	 */
	public void displayImage(final ImageView imageView, final String url, int loadingRes, final int failureRes) {
		if (imageView == null) {
			return;
		}
		requests.put(imageView, url);
		if (ToolsUtil.isStringNullOrEmpty(url)) {
			imageView.setImageResource(failureRes);
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(loadingRes);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = load(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(requests.get(imageView))) {
							return;
						}
						if (result != null) {
							imageView.setImageBitmap(result);
						} else {
							imageView.setImageResource(failureRes);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		Bitmap bitmap = memoryOnly ? null : diskCache.get(url);
		if (bitmap == null) {
			bitmap = download(url);
			if (bitmap != null && !memoryOnly) {
				diskCache.put(url, bitmap);
			}
		}
		if (bitmap != null) {
			memoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.error("image " + url + " (" + conn.getResponseCode() + ")");
				return null;
			}
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			LogUtil.error("image " + url + " " + e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
