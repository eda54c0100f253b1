/*
 * Static helpers shared across the app cover text sharing, DES string encoding and decoding,
 * path-string splitting, click debouncing, failure toasts, operator detection by phone-number
 * pattern, and an HMAC-SHA1 digest. The ring-mark methods combine judgeMobileTelecom or PhoneUtil
 * with the pay-type enum names to turn a music model into a code. The history methods keep JSON
 * lists in the "appInfo" SharedPreferences under "musicHistory" and "menuHistory".
 */
package com.talnevio.ring.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.enums.ChinaMobilePayTypeEnum;
import com.talnevio.ring.enums.ChinaTelecomPayTypeEnum;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MenuDetail;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ToolsUtil {

	public final static String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
	private static long lastClickTime = 0;
	// 中国移动
	private static String yidong = "^(1(3[5-9]|4[78]|5[0-27-9]|65|7[28]|8[2-478]|9[578])\\d{8}|134[0-8]\\d{7}|170[356]\\d{7})$";
	// 中国联通
	private static String liantong = "^(1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}|170[47-9]\\d{7})$";
	// 中国电信
	private static String dianxin = "^(1(33|49|53|62|7[37]|8[019]|9[0139])\\d{8}|1349\\d{7}|170[0-2]\\d{7}|1740[0-5]\\d{6})$";

	public static void shareIntent(String text, Context context){
		Intent shareInt = new Intent(android.content.Intent.ACTION_SEND);   
		shareInt.setType("text/plain");   
		shareInt.putExtra(Intent.EXTRA_TEXT, text);   
		// Needed because context may not be an Activity, and starting an Activity from a
		// non-Activity Context without a new task throws.
		shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(shareInt); 
	}
	
	/**
	 * 加密处理
	 */
	@SuppressLint("TrulyRandom")
	public static String encode(String key, String data) {

		if (data == null){
			return null;
		}
		try {
			// DESKeySpec reads the first 8 bytes of the key and throws for shorter keys. That
			// failure and every other one, including a null key, is caught below, and encode then
			// returns the input unchanged.
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			Key secretKey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
			// decode builds the same IV from the same bytes, so text encoded with a key decodes
			// only with that same key.
			IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
			AlgorithmParameterSpec paramSpec = iv;
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
			byte[] bytes = cipher.doFinal(data.getBytes());
			return new String(Base64.encode(bytes,Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;

	}
	
	/**
	 * 解密处理
	 */
	public static String decode(String key, String data) {
		if (data == null){
			return null;
		}
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// key的长度不能够小于8位字节
			Key secretKey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
			IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());
			AlgorithmParameterSpec paramSpec = iv;
			cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
			byte[] buf = Base64.decode(data, Base64.DEFAULT);
			byte[] bytes = cipher.doFinal(buf);

			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike encode, any failure here gives null rather than the input, e.g. a wrong key
		// failing the padding check or text that is not Base64.
		return null;

	}
	
	/**
	 * Takes from the last '/' to the end and strips slashes: "a/b/song.mp3" gives "song.mp3". With
	 * no '/', lastIndexOf returns -1 and substring throws.
	 */
	public static String getFileNameFromUrl(String srcPath) {
		String truename = srcPath.substring(srcPath.lastIndexOf("/"),
				srcPath.length()).replace("/", ""); // 得到文件名
		return truename;
	}

	/**
	 * Takes the text between the last '/' and the last '.': "a/b/song.mp3" gives "song". It throws
	 * when either character is missing or when the last '.' comes before the last '/'.
	 */
	public static String getNameFromUrl(String srcPath) {
		String truename = srcPath.substring(srcPath.lastIndexOf("/"),
				srcPath.lastIndexOf(".")).replace("/", ""); // 得到文件名
		return truename;
	}
	
	public static String getFilePathFromUrl(String srcPath) {
		String extension = srcPath.substring(0, srcPath.lastIndexOf("/")); // 得到文件路径
		return extension;
	}

	public static String getFileSuffixFromUrl(String srcPath) {
		LogUtil.info("url="+srcPath);
		String extension = ""; // 得到文件后缀
		if (!isStringNullOrEmpty(srcPath)) {
			// With no '.', lastIndexOf gives -1 and the +1 makes the whole string the suffix:
			// "song" returns "song".
			extension = srcPath.substring(srcPath.lastIndexOf(".") + 1,
					srcPath.length());
		}
		return extension;
	}
	
	/**
	 * Returns true for a call less than 500 ms after the last accepted one and leaves
	 * lastClickTime unchanged, so a run of quick taps is measured from the first. Example:
	 * accepted at 1000 ms, 1300 is rejected, and 1600 is accepted and becomes the new mark. A
	 * difference of 0 or less counts as a new click.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if ( 0 < timeD && timeD < 500 ) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	public static void makeToast(Context context,String msg){
		msg = msg == null ? "null" : msg;
		Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("static-access")
	public static void msgFailure(int errorNo, String strMsg, Context context) {
		LogUtil.error("onFailure=" + strMsg + " (" + errorNo + ")");
		// Error code 0 or a null message is treated as a timeout. Otherwise codes of 500 and above
		// show a server-error toast, 400 to 499 a request-error toast, and any lower code, e.g.
		// -1, shows strMsg itself.
		if (errorNo != 0 && strMsg != null) {
			if (errorNo >= 500) {
				makeToast(context, "服务器错误，请稍后重试");
				LogUtil.error("onFailure=" + strMsg);
			} else if (errorNo >= 400) {
				makeToast(context, "请求错误，请稍后重试");
				LogUtil.error("onFailure=" + strMsg);
			} else {
				makeToast(context, strMsg);
				LogUtil.error("onFailure=" + strMsg);
			}
		} else {
			makeToast(context, "连接超时，请重试");
		}
	}
	
	public static int judgeMobileTelecom(String phone) {
		// Patterns are tried in the order yidong (0), liantong (1), dianxin (2), and the first
		// full match wins. Null, empty or unmatched input gives -1. Example: an 11-digit number
		// starting with 135 matches yidong and gives 0.
		int type = -1;
		if (!isStringNullOrEmpty(phone)) {
			if (phone.matches(yidong)) {
				type = 0;
			} else if (phone.matches(liantong)) {
				type = 1;
			}  else if (phone.matches(dianxin)) {
				type = 2;
			}
		}
		return type;
	}
	
	public static boolean isStringNullOrEmpty(String string){
		if (string == null || "".equals(string)) {
			return true;
		}else{
			return false;
		}
	}
	
	public static String firstLineIndent(String msg){
		String temp = "";
		if (isStringNullOrEmpty(msg)) {
			temp = "";
		}else{
			temp = "　　"+msg.replace("\n","");
		}
		return temp;
	}
	
	public static String firstLineIndentForHtml(String msg){
		String temp = "";
		if (isStringNullOrEmpty(msg)) {
			temp = "";
		}else{
			temp ="　　"+msg.replace("\n","");
		}
		return temp;
	}
	
	public static boolean isDownloadServiceRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are inspected, compared by fully qualified class
        // name.
        List < RunningServiceInfo > serviceList = am.getRunningServices(100);
        for (RunningServiceInfo info: serviceList) {
            if (info.service.getClassName().equals(
            		"com.talnevio.ring.service.DownloadService")) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Returns the Base64.DEFAULT text, ending in a newline, of an HMAC-SHA1 over the UTF-8 bytes
	 * of inStr, not a plain SHA-1 hash.
	 */
	public static String SHA1(String inStr) throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedEncodingException, InvalidKeyException {
			SecretKeySpec signingKey = new SecretKeySpec("".getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(inStr.getBytes("UTF-8"));
			return new String(Base64.encode(rawHmac, Base64.DEFAULT), "UTF-8");
	}
	
	/**
	 * 检测MusicInfo是否包含铃声
	 */
	public static int showRingMarkByUserInfo(Context context,UserInfo userInfo,MusicInfo musicInfo){
	// The result is 1 when the checked pay type is SINGLE, 0 when it is MONTHLY, and -1 otherwise.
	// musicInfo must not be null.
	int distraction = 0;
		if (userInfo != null) {
			// With a user, the operator code comes from the user's mobile number. For code 0 the
			// ChinaMobile field must be non-empty: a SINGLE pay type gives 1, MONTHLY keeps the
			// initial 0, and anything else, including empty, gives -1. Code 2 works the same on
			// the telecom fields, while code 1 and unmatched numbers give -1.
			switch (judgeMobileTelecom(userInfo.getMobile())) { 
			case 0:
				if (!isStringNullOrEmpty(musicInfo.getChinaMobile())) {
					if (ToolsUtil.isStringNullOrEmpty(musicInfo.getChinaMobilePayType()) || !musicInfo.getChinaMobilePayType().equals(ChinaTelecomPayTypeEnum.MONTHLY.name())) {
						if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getChinaMobilePayType()) && musicInfo.getChinaMobilePayType().equals(ChinaTelecomPayTypeEnum.SINGLE.name())) {
							distraction = 1;
						} else {
							distraction = -1;
						}
					}
				}else{
					distraction = -1;
				}
				break;
			case 1:
				distraction = -1;
				break;
			case 2:
				if (!isStringNullOrEmpty(musicInfo.getChinaTelecom())) {
					if (ToolsUtil.isStringNullOrEmpty(musicInfo.getChinaTelecomPayType()) || !musicInfo.getChinaTelecomPayType().equals(ChinaTelecomPayTypeEnum.MONTHLY.name())) {
						if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getChinaTelecomPayType()) && musicInfo.getChinaTelecomPayType().equals(ChinaTelecomPayTypeEnum.SINGLE.name())) {
							distraction = 1;
						}else{
							distraction = -1;
						}
					}
				}else{
					distraction = -1;
				}
				break;
			default:
				distraction = -1;
				break;
			}
		}else{
			// Without a user, -1 is returned when all three operator fields are empty. Otherwise
			// the PhoneUtil code picks which pay type to compare, e.g. code 2 with a telecom pay
			// type of "SINGLE" gives 1.
			if (isStringNullOrEmpty(musicInfo.getChinaTelecom()) && isStringNullOrEmpty(musicInfo.getChinaMobile()) && isStringNullOrEmpty(musicInfo.getUnicom())) {
				distraction = -1;
			}else{
				switch (new PhoneUtil(context).queryCarrieroperator()) {
				case 0:
					if (ChinaMobilePayTypeEnum.MONTHLY.name().equals(musicInfo.getChinaMobilePayType())) {
						LogUtil.info("");
						distraction = 0;
					}else if(ChinaMobilePayTypeEnum.SINGLE.name().equals(musicInfo.getChinaMobilePayType())){	
						LogUtil.info("");
						distraction = 1;
					}else{
						LogUtil.info("");
						distraction = -1;
					}
					break;
				case 1:
					LogUtil.info("");
					distraction = -1;
					break;
				case 2:
					if (ChinaTelecomPayTypeEnum.MONTHLY.name().equals(musicInfo.getChinaTelecomPayType())) {
						LogUtil.info("");
						distraction = 0;
					}else if (ChinaTelecomPayTypeEnum.SINGLE.name().equals(musicInfo.getChinaTelecomPayType())) {
						LogUtil.info("");
						distraction = 1;
					}else{
						LogUtil.info("");
						distraction = -1;
					}
					break;
				default:
					distraction = -1;
					break;
				}
			}
		}
		return distraction;
	}
	
	public static int showRingMarkByUserInfo(Context context,UserInfo userInfo,DownloadRingtone downloadRingtone){
		// A null model returns -1 without calling the converter.
		if(downloadRingtone == null){
			return -1;
		}
		return showRingMarkByUserInfo(context, userInfo, MusicModelConvertTool.getMusicInfo(downloadRingtone));
	}
	
	public static int showRingMarkByUserInfo(Context context,UserInfo userInfo,MenuDetail menuDetail){
		if(menuDetail == null){
			return -1;
		}
		return showRingMarkByUserInfo(context, userInfo, MusicModelConvertTool.getMusicInfo(menuDetail));
	}
	
	/**
	 * 添加播放历史
	 * @param musicInfo
	 */
	public static synchronized void addPlayingHistory(final Context context,final MusicInfo musicInfo){
		// The work runs on a new thread, so the caller returns before the history is saved.
		new Thread(){
		    public void run() {
				String musicArray = context.getSharedPreferences("appInfo", 0).getString("musicHistory", "");
				List<MusicInfo> musicList = new ArrayList<MusicInfo>();
				List<MusicInfo> tempMusicList = null;
				try{
					// An empty or malformed stored string leaves tempMusicList null, so the
					// history starts empty; parse errors are ignored.
					tempMusicList = new Gson().fromJson(musicArray, new TypeToken<List<MusicInfo>>(){}.getType());
				}catch(Exception e){
					
				}
				if(tempMusicList != null){
					musicList.addAll(tempMusicList);
				}
				// Removes the first stored entry with the same uuid, so replaying a track moves it
				// to the end instead of duplicating it; stored entries must have non-null uuids.
				for (int i = 0; i < musicList.size(); i++) {
					if (musicList.get(i).getUuid().equals(musicInfo.getUuid())) {
						musicList.remove(i);
						break;
					}
				}
				// Caps the list at 50, with the oldest entry at index 0. A full list of 50 without
				// a match drops index 0 and is back to 50 after the add; when a match was removed
				// the size is 49 and nothing else is dropped.
				if(musicList.size() >= 50){//50首历史
					musicList.remove(0);
				}
				musicList.add(musicInfo);
				context.getSharedPreferences("appInfo", 0).edit().putString("musicHistory", new Gson().toJson(musicList)).commit();
		    }
		}.start();
	}
	
	/**
	 * 添加播放历史
	 * @param menuModel
	 */
	public static synchronized void addPlayingHistory(final Context context,final Menu menuModel){
		new Thread(){
		    public void run() {
				String musicArray = context.getSharedPreferences("appInfo", 0).getString("menuHistory", "");
				List<Menu> menuList = new ArrayList<Menu>();
				List<Menu> tempMusicList = null;
				try{
					tempMusicList = new Gson().fromJson(musicArray, new TypeToken<List<Menu>>(){}.getType());
				}catch(Exception e){
					
				}
				if(tempMusicList != null){
					menuList.addAll(tempMusicList);
				}
				for (int i = 0; i < menuList.size(); i++) {
					if (menuList.get(i).getUuid().equals(menuModel.getUuid())) {
						menuList.remove(i);
						break;
					}
				}
				// Same scheme as the music history, with a cap of 20 under "menuHistory".
				if(menuList.size() >= 20){//20首歌单历史
					menuList.remove(0);
				}
				menuList.add(menuModel);
				context.getSharedPreferences("appInfo", 0).edit().putString("menuHistory", new Gson().toJson(menuList)).commit();
		    }
		}.start();
	}
	
}
