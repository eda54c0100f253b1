package com.talnevio.ring.activity;

import static com.talnevio.ring.activity.ScreensTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.service.DownloadService;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ringtwo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/** The device's contacts (phones and their contacts' custom ringtones), as the screen reads them. */
	public static class ContactsProvider extends ContentProvider {
		public final Map<Long, String[]> phones = new LinkedHashMap<Long, String[]>();
		final Map<Long, String> ringtones = new LinkedHashMap<Long, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Map.Entry<Long, String[]> p : phones.entrySet()) {
				if (uri.getPath().startsWith("/data/phones")) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						row[i] = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME.equals(projection[i]) ? p.getValue()[0]
								: ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? p.getValue()[1] : p.getKey();
					}
					c.addRow(row);
				} else if (selection.equals("_id=" + p.getKey())) {
					c.addRow(new Object[] { p.getKey(), ringtones.get(p.getKey()) });
				}
			}
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			long id = Long.parseLong(args == null ? selection.substring("_id=".length()) : args[0]);
			ringtones.put(id, values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
			return 1;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The device's media store: the audio files it knows, each with its id (1, 2, ...) and path. */
	public static class MediaProvider extends ContentProvider {
		final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", MediaStore.MediaColumns.DATA });
			for (int i = 0; i < files.size(); i++) {
				boolean item = uri.getLastPathSegment().matches("\\d+");
				if (args != null ? files.get(i).equals(args[0]) : !item || uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
					c.addRow(new Object[] { i + 1, files.get(i) });
				}
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			files.add(values.getAsString(MediaStore.MediaColumns.DATA));
			return ContentUris.withAppendedId(uri, files.size());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private ContactsProvider contacts;

	@Before
	public void setUp() {
		RingtoneServer.start();
		contacts = Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
		contacts.phones.put(7L, new String[] { "王小明", "133-0000-0041" });
		contacts.phones.put(9L, new String[] { "Alice", "13300000042" });
	}

	private static MusicInfo ring() {
		MusicInfo m = new MusicInfo();
		m.setUuid("r10");
		m.setMusicName("竹林清音");
		m.setAuthor("何子安");
		m.setShortUrl("http://audio.ringtone.example/ring/r10/tone1.mp3");
		m.setSize(new File("stubs/server/data/media/tone1.mp3").length());
		return m;
	}

	/** The file behind a contact's custom ringtone, as the media store names it. */
	private String ringtoneFile(long contact) {
		return new RingtoneUtil(RuntimeEnvironment.getApplication()).getRingtoneName(Uri.parse(contacts.ringtones.get(contact)));
	}

	/** Opens the screen, waits for the contacts, and ticks the row of this name. */
	private ContactsActivity openAndPick(Intent intent, String name) throws Exception {
		final ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				row.findViewById(R.id.mainBtn).performClick();
			}
		}
		assertEquals("确　定（1）", ((TextView) activity.findViewById(R.id.ok)).getText().toString());
		return activity;
	}

	@Test
	public void downloadsTheRingtoneAndSetsItOnTheChosenContact() throws Exception {
		// as RingtoneSetDialog opens it from a ringtone list: no type, the ringtone not on the device
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
		intent.putExtra("musicInfo", ring());
		ContactsActivity activity = openAndPick(intent, "王小明");
		activity.findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.talnevio.downloadService", started.getAction());
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return contacts.ringtones.containsKey(7L);
			}
		});
		File music = new File(BaseConstants.musicPath(activity) + "竹林清音 - 何子安.mp3");
		assertEquals(music.getPath(), ringtoneFile(7L));
		assertNull(contacts.ringtones.get(9L));
		assertEquals("“竹林清音” 设置完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsADownloadedFileOnTheChosenContact() throws Exception {
		File file = File.createTempFile("竹林清音", ".mp3");
		Files.copy(new File("stubs/server/data/media/tone1.mp3").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MusicInfo m = ring();
		m.setPath(file.getPath());
		// as the download manager opens it: type 0, a file on the device
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
		intent.putExtra("musicInfo", m);
		intent.putExtra("type", 0);
		final ContactsActivity activity = openAndPick(intent, "Alice");
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("设置联系人铃声完成", ShadowToast.getTextOfLatestToast());
		assertEquals(file.getPath(), ringtoneFile(9L));
		assertNull(contacts.ringtones.get(7L));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		View alice = list.getAdapter().getView(0, null, list);
		assertEquals("当前铃声：竹林清音", ((TextView) alice.findViewById(R.id.currentRingtone)).getText().toString());
	}
}
