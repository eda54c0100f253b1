/*
 * Registers an audio file path in the MediaStore audio table and makes it the system default
 * ringtone, notification sound or alarm sound. Each setter passes a type code to getRingtoneUri.
 * That method reuses the media row already stored for the path, with its flags rewritten by
 * queryRingtongUri, or inserts a new row. It then returns the row's content Uri for
 * RingtoneManager. The getters read back the current defaults, and getRingtoneName turns such a
 * Uri into its stored path.
 */
package com.talnevio.ring.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class RingtoneUtil {
	private Context context;

	public RingtoneUtil(Context context) {
		this.context = context;
	}
	
	/**
	 * 设置来电铃声
	 * @param sdCardPath 铃声文件路径
	 */
	public boolean setRingtoneForPhone(String sdCardPath) {
		// Returns false only when no media Uri could be found or created; the settings write
		// itself is not checked.
		boolean isSuccess = true;

		Uri uri = getRingtoneUri(sdCardPath,0);
		
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_RINGTONE, uri);
			LogUtil.error("设置来电成功");
		}else{
			LogUtil.error("设置来电失败");
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 设置普通消息铃声
	 * @param sdCardPath 铃声文件路径
	 */
	public boolean setRingtoneForNotification(String sdCardPath) {
		boolean isSuccess = true;
		
		Uri uri = getRingtoneUri(sdCardPath,1);
		
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION, uri);
			LogUtil.error("设置短信成功");
		}else{
			LogUtil.error("");
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 设置闹钟提醒铃声
	 * @param sdCardPath 铃声文件路径
	 */
	public boolean setRingtoneForAlarm(String sdCardPath) {
		// Starts false, unlike the two setters above, but the outcome is the same: true exactly
		// when a Uri was obtained.
		boolean isSuccess = false;
		
		Uri uri = getRingtoneUri(sdCardPath,2);
		
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM, uri);
			LogUtil.error("设置闹钟成功");
			isSuccess = true;
		}else{
			LogUtil.error("");
		}
		return isSuccess;
	}

	/**
	 * @param ringtoneType 0:来电 1:消息 2:闹钟 其他:音乐
	 */
	public Uri getRingtoneUri(String sdCardPath,int ringtoneType){
		// A row already stored for the same path is reused, so repeated calls do not insert
		// duplicates; its type flags are rewritten to the requested type.
		Uri uri = queryRingtongUri(sdCardPath,ringtoneType);
		if (uri != null) {
			LogUtil.info(""+uri.toString());
		} else {
			File sdfile = new File(sdCardPath);
			
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

			// Exactly one of the four flags ends up true: code 0 sets IS_RINGTONE, 1
			// IS_NOTIFICATION, 2 IS_ALARM, and any other value, e.g. 7, IS_MUSIC.
			boolean[] type = new boolean[4];
			switch (ringtoneType) {
			case 0:
				type[0] = true;
				break;
			case 1:
				type[1] = true;
				break;
			case 2:
				type[2] = true;
				break;
			default:
				type[3] = true;
				break;
			}

			values.put(MediaStore.Audio.Media.IS_RINGTONE, type[0]);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type[1]);
			values.put(MediaStore.Audio.Media.IS_ALARM, type[2]);
			values.put(MediaStore.Audio.Media.IS_MUSIC, type[3]);
			
			// Picks the internal or external audio table from the path's prefix. Only
			// IllegalArgumentException from insert becomes a null result, and a null Uri returned
			// by insert is passed on as the result.
			uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
			if (uri != null) {
				try {
					Uri newUri = context.getContentResolver().insert(uri, values);
					LogUtil.info(""+newUri);
					uri = newUri;
				} catch (IllegalArgumentException e) {
					LogUtil.info("新增到铃声库失败");
					return null;
				}
				
			}
		}
		return uri;
	}
	
	/**
	 * Finds the row whose DATA column equals the exact path string. When found, all four type
	 * flags are overwritten, so asking for code 1 on a row flagged as ringtone clears IS_RINGTONE.
	 * The result is column 0 of that row, parsed as a long and appended to the table Uri, e.g. 42
	 * gives the table Uri plus "/42". With no match it returns null.
	 */
	private Uri queryRingtongUri(String sdCardPath,int ringtoneType){
		Uri newUri = null;
		
		ContentValues cv = new ContentValues();
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCardPath);
		Cursor cursor = context.getContentResolver().query(uri, null,MediaStore.MediaColumns.DATA + "=?",new String[] { sdCardPath }, null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			String id = cursor.getString(0);
			boolean[] type = new boolean[4];
			
			switch (ringtoneType) {
			case 0:
				type[0] = true;
				break;
			case 1:
				type[1] = true;
				break;
			case 2:
				type[2] = true;
				break;
			default:
				type[3] = true;
				break;
			}
			
			cv.put(MediaStore.Audio.Media.IS_RINGTONE, type[0]);
			cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, type[1]);
			cv.put(MediaStore.Audio.Media.IS_ALARM, type[2]);
			cv.put(MediaStore.Audio.Media.IS_MUSIC, type[3]);
			try {
				context.getContentResolver().update(uri, cv,MediaStore.MediaColumns.DATA + "=?",new String[] { sdCardPath });
			} catch (IllegalArgumentException e) {
				cursor.close();
				return null;
			}
			
			cursor.close();
			newUri = ContentUris.withAppendedId(uri, Long.valueOf(id));
		}
		return newUri;
	}
	
	
	/**
	 * Each getter returns the current system default of its type, or null when none is set.
	 */
	public Uri getPhoneUri(){
		Uri nowSettingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (nowSettingRingtoneUri == null) {
			return null;
		}
		return nowSettingRingtoneUri;
	}
	
	public Uri getAlarmUri(){
		Uri nowSettingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		if (nowSettingRingtoneUri == null) {
			return null;
		}
		return nowSettingRingtoneUri;
	}
	
	public Uri getNotificationUri(){
		Uri nowSettingRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if (nowSettingRingtoneUri == null) {
			return null;
		}
		return nowSettingRingtoneUri;
	}
	
	 /**
	  * Returns the DATA column of the first row, which is the stored file path, not just a name. A
	  * null cursor, an empty result or any exception, such as a missing DATA column, gives an
	  * empty string, and the finally block closes the cursor in every case.
	  */
	 public String getRingtoneName(Uri originalUri) {
		  Cursor cursor = null;
		  try {
		   cursor = context.getContentResolver().query(
		     originalUri, 
		     new String[] {MediaStore.MediaColumns.DATA},
		     null, null, null);
		   if (cursor==null) {
		    return "";
		   } else if (cursor!=null && cursor.getCount() < 1) {
		    return "";
		   } else {
		    int actualImageColumnIndex = cursor.getColumnIndexOrThrow(
		      MediaStore.MediaColumns.DATA);
		    cursor.moveToFirst();
		    String fileName = cursor.getString(actualImageColumnIndex);
		    return fileName;
		   }
		  } catch (Exception e) {
		   return "";
		  } finally {
		   if (cursor!=null) {
		    cursor.close();
		   }
		  }
		 }
}
