package com.talnevio.ring.config;

import com.talnevio.ring.util.LogUtil;

/**
 * 事件统计：统计服务不可用，每个事件及其标签记入日志
 */
public class TalneVioStatistics {

    public static void onEvent(String event) {
        LogUtil.info("event=" + event);
    }

    public static void onEvent(String event, String label) {
        LogUtil.info("event=" + event + ", label=" + label);
    }

    public static void onEvent(String event, String label, String name) {
        LogUtil.info("event=" + event + ", label=" + label + ", name=" + name);
    }
}
