package com.talnevio.ring.https;

/**
 * FinalHttp 请求的回调，所有方法都在主线程执行。
 * url 参数：get/post 为请求地址，download 为目标文件路径。
 */
public abstract class AjaxCallBack<T> {

	/** 请求开始前 */
	public void onStart() {
	}

	/** 下载进度：count 为文件总大小（未知时为 -1），current 为已下载大小 */
	public void onLoading(String url, long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo 为 HTTP 状态码，连接失败或超时为 0 */
	public void onFailure(String url, int errorNo, String strMsg) {
	}
}
