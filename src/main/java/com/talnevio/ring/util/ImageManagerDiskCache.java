/*
 * Stores bitmaps as files in one directory and reads them back, naming each file from a key: the
 * part after the key's last dot is replaced by .dat, asterisks are dropped, the rest is
 * URL-encoded and given the cache_ prefix. openCache creates the directory and builds the static
 * decode options that get uses, so it should run before get. Write and read failures are
 * swallowed, so put just returns and get yields null.
 */
package com.talnevio.ring.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnevio.ring.config.BaseConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageManagerDiskCache {

	/**
	 * RGB_565 stores two bytes per pixel and has no alpha; openCache sets it as the preferred
	 * decode config.
	 */
	private static final Bitmap.Config config = Bitmap.Config.RGB_565;

	/**
	 * Static, so every instance shares the options built by the latest openCache call; it stays
	 * null until openCache has run.
	 */
	private static BitmapFactory.Options options;

	private static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Only files with this prefix are deleted by clearCache; other files in the directory are left
	 * alone.
	 */
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private Bitmap.CompressFormat mCompressFormat;
	
	private int mCompressQuality;

	private File mCacheDir;

	private ImageManagerDiskCache(File cacheDir) {

		mCacheDir = cacheDir;

		mCompressFormat = Bitmap.CompressFormat.JPEG;

		// Defaults are JPEG at quality 100; setCompressParams changes both for later put calls.
		mCompressQuality = 100;
	}

	/**
	 * A simple {@link FilenameFilter} which filters out file names starting with
	 * {@link #CACHE_FILENAME_PREFIX}.
	 */
	private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// only return those starting with the cache prefix
			return filename.startsWith(CACHE_FILENAME_PREFIX);
		}
	};

	public static ImageManagerDiskCache openCache(Context context, File cacheDir) {

		// Create the cache directory if needed
		if (!cacheDir.exists()) {
			// The mkdirs result is not checked; if the directory cannot be made, later writes
			// throw and put swallows the error.
			cacheDir.mkdirs();
		}

		options = new BitmapFactory.Options();
		// A 100 KB scratch buffer that the decoder reuses for each decode.
		options.inTempStorage = new byte[100 * 1024];
		options.inPreferredConfig = config;
		options.inPurgeable = true;
		options.inSampleSize = 1;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		return new ImageManagerDiskCache(cacheDir);
	}

	public void put(String key, Bitmap data) {
		try {
			// The path is null when the key has no dot, so such keys are never written.
			String filePath = createFilePath(mCacheDir, key);
			if (filePath == null) {
				return;
			}
			boolean result = writeBitmapToFile(data, filePath);
			LogUtil.info("result=" + result);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	public Bitmap get(String key) {
		Bitmap bitmap = null;
		LogUtil.info("lruCache key=" + key);
		InputStream is = null;
		try {
			String path = getPathFromKey(key);
			if (!ToolsUtil.isStringNullOrEmpty(path)) {
				is = new FileInputStream(path);
				// Out-of-memory and bad-argument errors are caught below, so an image that cannot
				// be decoded gives null instead of crashing.
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}
		} catch (FileNotFoundException e) {

		} catch (IllegalArgumentException e) {
		} catch (OutOfMemoryError e) {
		} finally {
			// The stream is closed on every path, including when decoding fails.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Removes all disk cache entries from this instance cache dir
	 */
	public void clearCache() {
		clearCache(mCacheDir);
	}

	/**
	 * Removes all disk cache entries from the image cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            Not used for locating the directory
	 */
	public static void clearCache(Context context, String uniqueName) {
		File cacheDir = getDiskCacheDir(context, uniqueName);
		clearCache(cacheDir);
	}

	/**
	 * Removes all disk cache entries from the given directory. This should not
	 * be called directly, call {@link #clearCache(Context, String)}
	 * or {@link #clearCache()} instead.
	 * 
	 * @param cacheDir
	 *            The directory to remove the cache files from
	 */
	private static void clearCache(File cacheDir) {
		// listFiles returns null when the directory is missing or cannot be read, so nothing is
		// deleted.
		final File[] files = cacheDir.listFiles(cacheFileFilter);
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// Delete results are ignored, so any file that cannot be removed stays in place.
			files[i].delete();
		}
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		// The location comes only from BaseConstants, so every uniqueName maps to the same
		// directory.
		return new File(BaseConstants.imageCachePath(context));
	}

	public static String createFilePath(File cacheDir, String key) {
		String filePath = null;
		try {
			if (key.lastIndexOf(".") < 0) {
				return null;
			}
			key = key.substring(0, key.lastIndexOf(".")) + ".dat";
			key = key.replace("*", "");
			filePath = cacheDir.getAbsolutePath() + File.separator
					+ CACHE_FILENAME_PREFIX
					+ URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		return filePath;
	}

	public String createFilePath(String key) {
		return createFilePath(mCacheDir, key);
	}

	public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
	}

	private boolean writeBitmapToFile(Bitmap bitmap, String filePath)
			throws IOException, FileNotFoundException {

		// FileOutputStream truncates an existing file, so a second put with the same key
		// overwrites the first.
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(filePath), IO_BUFFER_SIZE);
		boolean result;
		try {
			// The result is false when the bitmap could not be encoded; the file may then be left
			// empty or partly written.
			result = bitmap.compress(mCompressFormat, mCompressQuality, out);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return result;
	}

	public String getPathFromKey(String key) {
		String path = null;
		if (key.contains(".")) {
			try {
				// The stem is encoded and ".dat" is added afterwards; URLEncoder leaves "."
				// unchanged, so this gives the same path as createFilePath for the same key, which
				// lets get find what put wrote.
				path = mCacheDir.getAbsolutePath() + File.separator
						+ CACHE_FILENAME_PREFIX
						+ URLEncoder.encode(
								key.substring(0, key.lastIndexOf(".")).replace("*", ""),
								"UTF-8") + ".dat";
				LogUtil.info("path=" + path);
			} catch (UnsupportedEncodingException e) {

			}
		}
		return path;
	}


}
