package com.talnevio.ring.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式转化工具类
 * 
 */
public class DateFormatUtil {
	/**
	 * 根据毫秒级long值转为指定的时间格式的字符串
	 * @param msRefreshDate 从1970年起流逝的毫秒数
	 * @param format 时间格式  如“yyyy-MM-dd hh:mm:ss”（年-月-日  时:分:秒）
	 * @return 时间格式的字符串
	 */
	public static String formatMsToString(long msRefreshDate , String format) {
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between threads. Locale.CHINA fixes month and weekday names. The time zone is the device
		// default.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.format(new Date(msRefreshDate));
	}
	
	/**
	 * 根据时间Date对象转为指定的时间格式的字符串
	 * @param msRefreshDate 时间Date对象
	 * @param format 时间格式  如“yyyy-MM-dd hh:mm:ss”（年-月-日  时:分:秒）
	 * @return 时间格式的字符串
	 */
	public static String formatDateToString(Date msRefreshDate , String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		return sdf.format(msRefreshDate);
	}
	
	/**
	 * 把输入的秒数换成00:00:00的时间格式
	 * @param time 秒数
	 * @return 00:00:00的时间格式字符串（时：分：秒）
	 */
	public static String formatSToString(int time) {
		// Example: 3725 s gives h=1, m=2, s=5, shown as "01:02:05". Hours of 100 or more print all
		// their digits.
		int h = time / 60 / 60;  
	    int m = time / 60 % 60;  
	    int s = time % 60 % 60;  
	    StringBuffer sb = new StringBuffer();
	    if (h < 10){
	    	sb.append("0");
	    }
	    sb.append(h).append(":");
	    if (m < 10){
	    	sb.append("0");
	    }
	    sb.append(m).append(":");
	    if (s < 10){
	    	sb.append("0");
	    }
	    sb.append(s);
	    return sb.toString();
	}
	
	/**
	 * 把输入的秒数换成00:00的时间格式
	 * @param time 秒数
	 * @return 00:00的时间格式字符串（分钟：秒）
	 */
	public static String formatSToStringScale2(int time) {
		// Minutes are not wrapped into hours, so 3725 s gives "62:05".
		int m = time / 60;  
		int s = time % 60 % 60;  
		StringBuffer sb = new StringBuffer();
		if (m < 10){
			sb.append("0");
		}
		sb.append(m).append(":");
		if (s < 10){
			sb.append("0");
		}
		sb.append(s);
		return sb.toString();
	}
	
}
