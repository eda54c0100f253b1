package com.talnevio.ring.service;

import com.talnevio.ring.model.DownloadRingtone;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表（进程内共享）
 * <p>
 * allDownload：全部下载项（与 RingtoneHelper2 中保存的一致）；download：正在下载的队列。
 * </p>
 */
public class DownloadList {

    private static final List<DownloadRingtone> allDownload = new ArrayList<DownloadRingtone>();
    private static final List<DownloadRingtone> download = new ArrayList<DownloadRingtone>();

    public static List<DownloadRingtone> getAllDownload() {
        return allDownload;
    }

    /**
     * 用新的列表替换全部下载项
     */
    public static void setAllDownload(List<DownloadRingtone> list) {
        allDownload.clear();
        if (list != null) {
            allDownload.addAll(list);
        }
    }

    public static void addAllDownload(DownloadRingtone model) {
        if (!allDownload.contains(model)) {
            allDownload.add(model);
        }
    }

    public static void removeAllDownload(DownloadRingtone model) {
        allDownload.remove(model);
    }

    public static List<DownloadRingtone> getDownload() {
        return download;
    }

    /**
     * 加入下载队列，已在队列中的不重复加入
     */
    public static void addDownload(DownloadRingtone model) {
        if (!download.contains(model)) {
            download.add(model);
        }
    }

    public static void removeDownload(DownloadRingtone model) {
        download.remove(model);
    }
}
