/*
 * Keeps a process-wide static list of Activities used as a stack, with the last element as the
 * top. Activities can be finished singly, by class, or all at once. Callers push each Activity
 * themselves, and each pop either finishes and removes it or only removes it.
 */
package com.talnevio.ring.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ScreenManager {
	/**
	 * pushActivity does not check for duplicates, and List.remove drops only the first occurrence
	 * of an Activity.
	 */
	private static List<Activity> activityStack = new ArrayList<Activity>();
	
	/**
	 * 删除一个Activity
	 * @param activity 需要被删除的Activity
	 */
	public static void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}
	
	/**
	 * 删除一个Activity
	 * @param activity 需要被删除的Activity
	 */
	public static void popActivityWithoutFinish(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
		}
	}
	
	/**
	 * 获取ActivityStack的长度
	 */
	public static int getSize() {
		return activityStack.size();
	}
	
	/**
	 * 获取当前的Activity
	 * @return 获取栈内顶端的Activity
	 */
	public static Activity getCurrentActivity() {
		return activityStack.size() != 0? activityStack.get(activityStack.size() - 1) : null;
	}
	
	/**
	 * 添加一个Activity
	 * @param activity 需要被添加的Activity
	 */
	public static void pushActivity(Activity activity) {
		activityStack.add(activity);
	}
	
	/**
	 * 删除除了指定类型的Activity
	 * @param clazz 指定类型以外的类都要被删除
	 */
	public static void popAllActivityExceptOne(Class<?> clazz) {
		// The class match is exact, so subclasses of clazz are finished. If several Activities
		// match, only the last one is kept; earlier matches leave the list without being finished.
		Activity one = null;
		for (Activity act : activityStack) {
			LogUtil.info("act="+act.getClass()+"" +clazz);
            if (!act.getClass().equals(clazz)) {
            	LogUtil.info("exists");
                act.finish();
            }else{
            	one = act;
            }
        }
		activityStack.clear();
		if (one != null) {
			activityStack.add(one);
		}
    }
	
	 /**
     * 删除指定类型的Activity
     */
    public static void popActivity(Class<?> cls){
    	// Only the first Activity of the exact class is popped; with no match target stays null
    	// and popActivity ignores it.
    	Activity target = null;
    	for (Activity activity : activityStack) {  
            if (activity.getClass().equals(cls) ) {  
                target = activity;
                break;
            }  
        }
        popActivity(target);
    }  
    
    /**
     * 删除所有Activity
     */
	public static void popAllActivity() {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		activityStack.clear();
	}
}
