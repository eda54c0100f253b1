package com.talnevio.ring.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class BitmapUtil {

	/**
	 * 将图片以JPEG格式保存到指定路径
	 * @return true：保存成功
	 */
	public static boolean saveMyBitmap(String path, Bitmap bitmap, Context context) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return result;
		} catch (IOException e) {
			LogUtil.error("saveMyBitmap " + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 资源图片转为Bitmap
	 */
	public static Bitmap res2Bitmap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
