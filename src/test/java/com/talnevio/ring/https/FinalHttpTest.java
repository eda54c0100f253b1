package com.talnevio.ring.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnevio.ring.activity.ScreensTestSupport;
import com.talnevio.ring.server.RingtoneServer;
import com.talnevio.ring.server.RingtoneService;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FinalHttpTest {

	private static final String MP3 = "http://audio.ringtone.example/ring/r04/tone1.mp3";

	private RingtoneService service;
	private final FinalHttp http = new FinalHttp();

	/** Records what a callback got; done once onSuccess or onFailure ran. */
	static class Result<T> extends AjaxCallBack<T> {
		T value;
		int errorNo = -1;
		boolean done;

		@Override
		public void onSuccess(T t) {
			value = t;
			done = true;
		}

		@Override
		public void onFailure(String url, int errorNo, String strMsg) {
			this.errorNo = errorNo;
			done = true;
		}

		Result<T> await() throws InterruptedException {
			for (int i = 0; i < 500 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue("no callback", done);
			return this;
		}
	}

	@Before
	public void setUp() {
		service = RingtoneServer.start().service();
	}

	private static JSONObject json(Result<String> r) throws Exception {
		return new JSONObject(r.value);
	}

	@Test
	public void getGivesACategorysRingtonesMostPlayedFirst() throws Exception {
		Result<String> r = new Result<String>();
		http.get("http://iface.ringapp.example/iface/music/group", new AjaxParams("groupName", "闹钟"), r);
		JSONObject answer = json(r.await());
		assertEquals("SUCCESS", answer.getString("code"));
		JSONArray list = new JSONArray(answer.getString("message"));
		assertEquals(3, list.length());
		assertEquals("清晨闹铃", list.getJSONObject(0).getString("musicName"));
		assertEquals("起床号角", list.getJSONObject(2).getString("musicName"));
	}

	@Test
	public void signedInPostCarriesTheToken() throws Exception {
		Result<String> sms = new Result<String>();
		http.post("http://iface.ringtone.example/iface/sms", new AjaxParams("mobile", "13800000001"), sms);
		assertEquals("SUCCESS", json(sms.await()).getString("code"));
		AjaxParams login = new AjaxParams("mobile", "13800000001");
		login.put("random", service.smsCode("13800000001"));
		Result<String> signIn = new Result<String>();
		http.post("http://iface.ringtone.example/iface/user/login", login, signIn);
		String token = new JSONObject(json(signIn.await()).getString("message")).getString("token");

		Result<String> like = new Result<String>();
		http.post("http://iface.ringapp.example/iface/token/like", new Header[] { new BasicHeader("token", token) },
				new AjaxParams("uuid", "r03"), null, like);
		assertEquals("SUCCESS", json(like.await()).getString("code"));
		assertTrue(service.user("13800000001").likes.contains("r03"));

		Result<String> anonymous = new Result<String>();
		http.post("http://iface.ringapp.example/iface/token/like", null, new AjaxParams("uuid", "r03"), null, anonymous);
		assertEquals("S008", json(anonymous.await()).getString("code"));
	}

	@Test
	public void downloadResumesFromThePartItHas() throws Exception {
		byte[] whole = Files.readAllBytes(new File("stubs/server/data/media/tone1.mp3").toPath());
		File target = File.createTempFile("ring", ".mp3");
		Result<File> first = new Result<File>();
		http.download(MP3, target.getPath(), false, first);
		assertTrue(Arrays.equals(whole, Files.readAllBytes(first.await().value.toPath())));

		RandomAccessFile half = new RandomAccessFile(target, "rw");
		half.setLength(whole.length / 2);
		half.close();
		Result<File> resumed = new Result<File>();
		http.download(MP3, target.getPath(), true, resumed);
		assertTrue(Arrays.equals(whole, Files.readAllBytes(resumed.await().value.toPath())));

		Result<File> complete = new Result<File>();
		http.download(MP3, target.getPath(), true, complete);
		assertEquals(416, complete.await().errorNo);
	}

	@Test
	public void stoppedDownloadCallsNothingBack() throws Exception {
		Result<File> stopped = new Result<File>();
		http.download(MP3, File.createTempFile("ring", ".mp3").getPath(), false, stopped);
		http.stopDownload();
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertFalse(stopped.done);
	}

	@Test
	public void vipAnswerOverHttpsIsUnpaidUntilPaid() throws Exception {
		Header[] token = { new BasicHeader("token", service.signIn("18900000001")) };
		Result<String> r = new Result<String>();
		http.post("https://api.ringapp.example/service/ring/isVIP2", token, new AjaxParams(), null, r);
		JSONObject vip = new JSONObject(json(r.await()).getString("message"));
		assertEquals("0001", vip.getString("vip"));
		assertEquals("0001", vip.getString("pkg"));

		ScreensTestSupport.seedPaid(service, "18900000001", true, true);
		Result<String> paid = new Result<String>();
		http.post("https://api.ringapp.example/service/ring/isVIP2", token, new AjaxParams(), null, paid);
		assertEquals("0000", new JSONObject(json(paid.await()).getString("message")).getString("vip"));
	}

	@Test
	public void unknownPathFailsWithItsStatus() throws Exception {
		Result<String> r = new Result<String>();
		http.get("http://iface.ringtone.example/iface/no/such/path", r);
		assertEquals(404, r.await().errorNo);
	}
}
