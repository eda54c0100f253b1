/*
 * Decodes an image from an app resource, a file path or an asset and shows it on a view, holding
 * only the most recently decoded bitmap. One shared instance remembers the source kind, its
 * identifier and, for files, the file length, so a repeat call for the same source reuses the held
 * bitmap instead of decoding it again. Each new decode replaces the held bitmap, and
 * destroyResources recycles it.
 */
package com.talnevio.ring.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtilForNative {

	private static final Bitmap.Config config = Bitmap.Config.RGB_565;
	
	/**
	 * Created on the first from call and then reused, so it keeps the context passed on that first
	 * call.
	 */
	private static ImageUtilForNative imageUtilForNative;
	
	private Context context;
	
	private Bitmap bitmap;
	
	/**
	 * Each display method opens this stream and decodes from it, then closeIS closes it and sets
	 * it back to null.
	 */
	private InputStream is;
	
	private BitmapFactory.Options options;
	
	private int lastType = -1; //0：R图片，1：磁盘图片，2：Assets图片
	
	/**
	 * Holds the resource id as text, the file path or the asset name, depending on lastType.
	 */
	private String lastResource;
	
	private long lastSize = -1; // file length of the last displayed disk image

	private ImageUtilForNative(Context context) {
		this.context = context;
		options = new BitmapFactory.Options();
		options.inTempStorage = new byte[100 * 1024];
		options.inPreferredConfig = config;
		options.inPurgeable = true;
		options.inSampleSize = 1;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
	}
	
	public static ImageUtilForNative from(Context context) {
		if (imageUtilForNative == null) {
			imageUtilForNative = new ImageUtilForNative(context);
		}
		return imageUtilForNative;
	}
	
	private void displayBitmap(View view){
		// An ImageView gets the bitmap as its content; any other view gets it as a background
		// drawable.
		if(view instanceof ImageView){
			((ImageView)view).setImageBitmap(bitmap);
		}else{
			view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		}
	}
	
	public void displayFromResource(View view, int resourceId){
		if(view != null){
			// Decodes again when the last source differs or the held bitmap is missing or
			// recycled; otherwise the held bitmap is shown as is.
			if(lastType != 0 || !String.valueOf(resourceId).equals(lastResource) || bitmap == null || (bitmap != null && bitmap.isRecycled())){
				try {
					is = context.getResources().openRawResource(resourceId);
				} catch (Resources.NotFoundException e) {
					// If the resource is missing, the view is left unchanged.
					return;
				}
				try {
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (IllegalArgumentException e) {
					closeIS();
					return;
				}
				lastType = 0;
				lastResource = String.valueOf(resourceId);
				closeIS();
			}
			displayBitmap(view);
		}
	}
	
	public void displayFromPath(View view, String path){
		if(view != null){
			// File.length returns 0 for a missing file, and opening that file then fails and
			// returns early.
			long size = new File(path).length();
			// The same path with a new length counts as a changed file: a file shown at 2048 bytes
			// and then rewritten to 3000 bytes is decoded again.
			if(!(lastType == 1 && path.equals(lastResource) && size == lastSize) || bitmap == null || (bitmap != null && bitmap.isRecycled())){
				try {
					is = new FileInputStream(path);
				} catch (IOException e) {
					return;
				}
				try {
					// decodeStream returns null for unreadable data instead of throwing; the null
					// is stored and passed to the view, and the next call decodes again.
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (IllegalArgumentException e) {
					closeIS();
					return;
				}
				lastType = 1;
				lastResource = path;
				lastSize = new File(path).length();
				closeIS();
			}
			displayBitmap(view);
		}
	}
	
	public void displayFromAssets(View view, String name){
		if(view != null){
			if(lastType != 2 || !name.equals(lastResource) || bitmap == null || (bitmap != null && bitmap.isRecycled())){
				try {
					is = context.getAssets().open(name);
				} catch (IOException e) {
					return;
				}
				try {
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (IllegalArgumentException e) {
					closeIS();
					return;
				}
				lastType = 2;
				lastResource = name;
				closeIS();
			}
			displayBitmap(view);
		}
	}
	
	private void closeIS(){
		if(is != null){
			try {
				is.close();
				is = null;
			} catch (IOException e) {
			}
		}
	}
	
	public void destroyResources(){
		is = null;
		// Recycling frees the pixel memory, and clearing the field makes the next display call
		// decode again.
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
	
	
}
