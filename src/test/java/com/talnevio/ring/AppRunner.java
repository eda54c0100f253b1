package com.talnevio.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TabHost;

import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric with the ringtone service's stand-in, playing the parts of Android
 * that Robolectric only records: it opens the activities the app starts, hosts the tabs of a
 * TabActivity (each tab's activity built from its spec's intent, with the TabActivity as parent),
 * runs the services the app starts (one instance per service, as Android keeps it), idles the
 * main looper and destroys the activities that finished (the one below the top comes back).
 * Nothing of the app's own is done here.
 */
public class AppRunner {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private final Map<String, ActivityController<?>> tabActivities = new HashMap<String, ActivityController<?>>();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private TabActivity tabs;
	private String shownTab;
	private int startId;

	public AppRunner() {
		RingtoneServer.start();
	}

	/** The stand-in's state, to read or seed. */
	public RingtoneService service() {
		return RingtoneServer.start().service();
	}

	/** Launches the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	public Activity start() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Builds and shows the intent's activity; a TabActivity shows its first tab, as TabHost does. */
	public Activity open(Intent intent) {
		ActivityController<?> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
		opened.add(controller);
		Activity activity = controller.get();
		if (activity instanceof TabActivity) {
			tabs = (TabActivity) activity;
			tabActivities.clear();
			shownTab = null;
			tab(0);
		}
		idle();
		return activity;
	}

	/** Waits until the app starts an activity (10 s at most), then opens it. */
	public Activity follow() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		return open(shadowOf(app).getNextStartedActivity());
	}

	/** As {@link #follow()}, checking that the started activity is of this class. */
	public <T extends Activity> T follow(Class<T> cls) throws Exception {
		Activity activity = follow();
		assertEquals(cls, activity.getClass());
		return cls.cast(activity);
	}

	/** The TabActivity opened last. */
	public TabActivity tabs() {
		return tabs;
	}

	/** Taps tab i: the TabHost switches to it, then its activity is shown. */
	public Activity tab(int i) {
		tabs.getTabHost().setCurrentTab(i);
		return currentTab();
	}

	/**
	 * The activity of the tab the TabHost shows now (also after the app switched tabs itself):
	 * built from the spec's intent with the TabActivity as parent the first time, resumed later;
	 * the tab shown before is paused.
	 */
	public Activity currentTab() {
		TabHost host = tabs.getTabHost();
		String tag = host.getCurrentTabTag();
		if (!tag.equals(shownTab)) {
			if (shownTab != null) {
				tabActivities.get(shownTab).pause();
			}
			ActivityController<?> controller = tabActivities.get(tag);
			if (controller == null) {
				Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
				controller = Robolectric.buildActivity(activityClass(intent), intent);
				shadowOf(controller.get()).setParent(tabs);
				controller.setup();
				tabActivities.put(tag, controller);
			} else {
				controller.resume();
			}
			shownTab = tag;
			idle();
		}
		return tabActivities.get(tag).get();
	}

	/** Runs the services started since the last call: created once (then listed as running), then a start command per start. */
	public void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			assertTrue("no service of the app answers " + intent, info != null);
			ServiceController<?> controller = services.get(info.serviceInfo.name);
			if (controller == null) {
				controller = Robolectric.buildService(load(info.serviceInfo.name).asSubclass(Service.class), intent).create();
				services.put(info.serviceInfo.name, controller);
				// from now on the system lists it among the running services
				ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>(am.getRunningServices(Integer.MAX_VALUE));
				ActivityManager.RunningServiceInfo listed = new ActivityManager.RunningServiceInfo();
				listed.service = new ComponentName(app, info.serviceInfo.name);
				running.add(listed);
				shadowOf(am).setServices(running);
			} else {
				controller.withIntent(intent);
			}
			controller.startCommand(0, ++startId);
		}
	}

	/**
	 * Runs the started services and the main looper's due work, and destroys finished activities;
	 * when the top one finished, the one below it comes back to the front (paused, then resumed).
	 */
	public void idle() {
		runServices();
		shadowOf(Looper.getMainLooper()).idle();
		boolean topFinished = false;
		for (Iterator<ActivityController<?>> it = opened.iterator(); it.hasNext();) {
			ActivityController<?> controller = it.next();
			if (controller.get().isFinishing()) {
				topFinished = !it.hasNext();
				it.remove();
				if (controller.get() == tabs) {
					for (ActivityController<?> tab : tabActivities.values()) {
						tab.pause().stop().destroy();
					}
					tabActivities.clear();
				}
				controller.pause().stop().destroy();
			}
		}
		if (topFinished && !opened.isEmpty()) {
			ActivityController<?> front = opened.get(opened.size() - 1);
			ActivityController<?> tab = front.get() == tabs && shownTab != null ? tabActivities.get(shownTab) : null;
			if (tab != null) {
				tab.pause();
			}
			front.pause().resume();
			if (tab != null) {
				tab.resume();
			}
		}
	}

	/** Idles (the stand-in answers on other threads meanwhile) until the condition holds, 10 s at most. */
	public void idleUntil(Callable<Boolean> condition) throws Exception {
		until(condition, false);
	}

	/** As {@link #idleUntil}, the clock moving on as the time passes, so delayed work comes due too. */
	public void passTimeUntil(Callable<Boolean> condition) throws Exception {
		until(condition, true);
	}

	private void until(Callable<Boolean> condition, boolean passTime) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
			if (passTime) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		}
		assertTrue("timed out waiting", condition.call());
	}

	/** Hands a finished activity's result to the activity that started it for this request code. */
	public void result(Activity finished, Activity opener, int requestCode) {
		shadowOf(opener).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	private Class<? extends Activity> activityClass(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertTrue("no activity of the app answers " + intent, info != null);
		return load(info.activityInfo.name).asSubclass(Activity.class);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
