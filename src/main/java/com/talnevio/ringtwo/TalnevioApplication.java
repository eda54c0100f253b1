package com.talnevio.ringtwo;

import android.app.Application;

public class TalnevioApplication extends Application {

	// 从标签页或轮播条跳转到其他界面时置为true
	public boolean intentTo = false;
}
