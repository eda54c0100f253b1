/*
 * Shows a swipeable guide with one inflated page per drawable image, all held in a ViewPager. Only
 * the last page shows the enter button. Pressing it stores the current app version code under
 * showGuide in the appInfo preferences, opens TabLayoutActivity and finishes the guide.
 */
package com.talnevio.ring.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.adapter.BaseViewPagerAdapter;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 *
 */
public class AppGuideActivity extends Activity {
	private ViewPager guidePager;
	private BaseViewPagerAdapter pagerAdapter;
	private LayoutInflater inflater;
	private List<View> views;
	
	private int[] imgIds;
	private ImageUtilForNative imageUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guide);
		this.inflater = LayoutInflater.from(this);
		
		imgIds = new int[]{R.drawable.app_guide_01,
				R.drawable.app_guide_02,R.drawable.app_guide_03};
		imageUtil = ImageUtilForNative.from(this);
		
		initPagerViews();
	}
	
	/**
	 * The pages are built before the adapter is created, because BaseViewPagerAdapter receives the
	 * finished views list. Setting the offscreen limit to the page count keeps every page alive
	 * while swiping.
	 */
	private void initPagerViews() {
		views = new ArrayList<View>();
		for (int i = 0; i < imgIds.length; i++) {
			initPagerTabs(i);
		}
		
		guidePager = (ViewPager) findViewById(R.id.guidePager);
		guidePager.setCurrentItem(0);
		guidePager.setOffscreenPageLimit(imgIds.length);
		pagerAdapter = new BaseViewPagerAdapter(views);
		guidePager.setAdapter(pagerAdapter);
	}
	
	private void initPagerTabs(int position) {
		View view = inflater.inflate(R.layout.pager_view_app_guide, guidePager);
		TextView enter = (TextView) view.findViewById(R.id.enter);
		int[] dip = new PhoneUtil(this).getDPI();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) enter.getLayoutParams();
		// The enter button takes 40 percent of the first value from getDPI; for example, 1080
		// gives 432.
		layoutParams.width = (int)(dip[0] * 0.4);
		enter.setLayoutParams(layoutParams);
		
		imageUtil.displayFromResource((ImageView) view.findViewById(R.id.img), 
				imgIds[position]);
		// Every page except the last hides the button, so only the final page can leave the guide.
		if (position != imgIds.length-1) {
			enter.setVisibility(View.GONE);
		} else {
			enter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getSharedPreferences("appInfo", 0).edit()
							.putInt("showGuide", new PhoneUtil(AppGuideActivity.this).getAppVersionCode())
							.commit();
					startActivity(new Intent(AppGuideActivity.this, TabLayoutActivity.class));
					finish();
				}
			});
		}
		views.add(view);
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
