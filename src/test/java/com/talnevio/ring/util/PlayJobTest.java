package com.talnevio.ring.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.talnevio.ring.AppRunner;
import com.talnevio.ring.activity.RingBoxActivity;
import com.talnevio.ring.activity.StartTest;
import com.talnevio.ring.activity.TabLayoutActivity;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** A ringtone of the home list streams, decodes and plays; the row and the title bar follow it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayJobTest.SoundOutput.class)
public class PlayJobTest {

	/**
	 * The device's sound output, the part Robolectric's AudioTrack leaves out for 16-bit writes: a
	 * write returns once its samples have played (in real time), and the track reports its new
	 * position to its listener each period of frames, as the native track does.
	 */
	@Implements(AudioTrack.class)
	public static class SoundOutput extends ShadowAudioTrack {
		static volatile int samples, peak;
		@RealObject
		private AudioTrack track;
		private int period, frames;

		@Implementation
		protected int native_set_pos_update_period(int updatePeriod) {
			period = updatePeriod;
			return 0;
		}

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
			Thread.sleep(size * 1000L / track.getChannelCount() / track.getSampleRate());
			for (int i = offset; i < offset + size; i++) {
				peak = Math.max(peak, Math.abs(data[i]));
			}
			samples += size;
			int before = frames;
			frames += size / track.getChannelCount();
			if (period > 0 && frames / period > before / period) {
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
						from(Object.class, new WeakReference<AudioTrack>(track)), from(int.class, 4),
						from(int.class, 0), from(int.class, 0), from(Object.class, null));
			}
			return size;
		}
	}

	/** What a play button shows: buffering, playing or nothing. */
	static String shown(PlayButton button) {
		return button.getChildAt(0).getVisibility() == View.VISIBLE ? "buffering"
				: button.cusview.getVisibility() == View.VISIBLE ? "playing" : "idle";
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * UserConstants keeps one player, bound to the context that first asked for it; each test runs
	 * in a new application, whose receivers a player of another test's context would not reach.
	 */
	@Before
	@After
	public void forgetThePlayer() {
		AudioTrackPlayer player = ReflectionHelpers.getStaticField(UserConstants.class, "player");
		if (player != null) {
			player.destroyPlaying();
			ReflectionHelpers.setStaticField(UserConstants.class, "player", null);
		}
	}

	/** Each player broadcast with what the title bar showed once the app had handled it. */
	private final List<String> seen = new ArrayList<String>();

	private void record(final TabLayoutActivity tabs) {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "startBuffering", "startPlaying", "updateProgress", "stopPlaying" }) {
			filter.addAction("com.talnevio." + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent.getAction().substring("com.talnevio.".length()) + " "
						+ shown((PlayButton) tabs.findViewById(R.id.titleButtonPlay))
						+ (tabs.findViewById(R.id.titlePlayerParent).getVisibility() == View.VISIBLE ? " title" : ""));
			}
		}, filter);
	}

	/** Idles until the app sends this broadcast (if not sent already since the one at from); answers where it is. */
	private int waitFor(AppRunner runner, final int from, final String action) throws Exception {
		final int[] at = { -1 };
		runner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = from; i < seen.size() && at[0] < 0; i++) {
					at[0] = seen.get(i).startsWith(action) ? i : -1;
				}
				return at[0] >= 0;
			}
		});
		return at[0];
	}

	/** Whether this process holds a descriptor open on the file. */
	private static boolean open(String file) {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(new File(file).getAbsoluteFile().toPath())) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	private void phone(AppRunner runner, int state) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		runner.idle();
	}

	/** The home tab with its first page loaded, and the row view of position pos. */
	private View row(AppRunner runner, int pos) throws Exception {
		RingBoxActivity home = (RingBoxActivity) runner.currentTab();
		final MusicAdapter hot = home.getAdapters().get(0);
		runner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hot.getCount() == 10;
			}
		});
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.pull_down_view)).getRefreshableView();
		return list.getChildAt(list.getHeaderViewsCount() + pos - list.getFirstVisiblePosition());
	}

	@Test
	public void aRingtoneStreamsThroughTheDecoderPausesForACallAndTheTitleBarStopsIt() throws Exception {
		AppRunner runner = new AppRunner();
		TabLayoutActivity tabs = StartTest.openTabs(runner);
		record(tabs);
		SoundOutput.samples = SoundOutput.peak = 0;
		View row = row(runner, 0);
		PlayButton rowButton = (PlayButton) row.findViewById(R.id.buttonPlay);
		row.findViewById(R.id.playerBtn).performClick();
		assertEquals("buffering", shown(rowButton));
		int at = waitFor(runner, 0, "startBuffering");
		assertEquals("startBuffering buffering title", seen.get(at));

		at = waitFor(runner, at, "startPlaying");
		assertEquals("startPlaying playing title", seen.get(at));
		assertEquals("playing", shown(rowButton));
		AudioTrackPlayer player = UserConstants.getPlayer(app);
		assertEquals(AudioTrackPlayer.PLAYSTATE_PLAYING, player.getPlayState());

		// a call pauses the track, and the end of the call resumes it
		phone(runner, TelephonyManager.CALL_STATE_RINGING);
		assertEquals(AudioTrackPlayer.PLAYSTATE_PAUSED, player.getPlayState());
		phone(runner, TelephonyManager.CALL_STATE_IDLE);
		assertEquals(AudioTrackPlayer.PLAYSTATE_PLAYING, player.getPlayState());

		at = waitFor(runner, at, "updateProgress");
		assertEquals("updateProgress playing title", seen.get(at));
		// decoded sound was written to the track
		assertTrue(SoundOutput.samples > 0 && SoundOutput.peak > 1000);

		final String song = ReflectionHelpers.getField(player, "filePath");
		assertTrue(open(song));
		tabs.findViewById(R.id.titleButtonPlay).performClick();
		assertEquals("stopPlaying idle", seen.get(waitFor(runner, at, "stopPlaying")));
		// the decoder let go of the song's file
		runner.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !open(song);
			}
		});
		assertEquals(View.GONE, tabs.findViewById(R.id.titlePlayerParent).getVisibility());
		assertEquals("idle", shown(rowButton));
		assertEquals(null, UserConstants.getAudioTrack());
		assertTrue(player.getPlayState() != AudioTrackPlayer.PLAYSTATE_PLAYING);
	}

	@Test
	public void playbackStopsWhenItsStreamEndsOrFails() throws Exception {
		AppRunner runner = new AppRunner();
		TabLayoutActivity tabs = StartTest.openTabs(runner);
		record(tabs);
		SoundOutput.samples = 0;
		View row = row(runner, 0);
		row.findViewById(R.id.playerBtn).performClick();
		assertEquals("stopPlaying idle", seen.get(waitFor(runner, waitFor(runner, 0, "startPlaying"), "stopPlaying")));
		// the whole ringtone, about 3.6 s, was played before it stopped
		assertTrue("samples " + SoundOutput.samples, SoundOutput.samples > 44100 * 3);
		runner.idle();
		assertEquals("idle", shown((PlayButton) row.findViewById(R.id.buttonPlay)));

		// the service names a file it no longer has
		row = row(runner, 1);
		RingBoxActivity home = (RingBoxActivity) runner.currentTab();
		home.getAdapters().get(0).getItem(1).setShortUrl("http://audio.ringtone.example/ring/gone/tone9.mp3");
		int before = seen.size();
		row.findViewById(R.id.playerBtn).performClick();
		int at = waitFor(runner, before, "startBuffering");
		assertEquals("stopPlaying idle", seen.get(waitFor(runner, at, "stopPlaying")));
		assertTrue(!seen.subList(at, seen.size()).toString().contains("startPlaying"));
		runner.idle();
		assertEquals("idle", shown((PlayButton) row.findViewById(R.id.buttonPlay)));
		assertTrue(UserConstants.getPlayer(app).getPlayState() != AudioTrackPlayer.PLAYSTATE_BUFFERING);
	}
}
