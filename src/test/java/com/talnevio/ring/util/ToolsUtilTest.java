package com.talnevio.ring.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.talnevio.ring.model.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsUtilTest {

	@Test
	public void carrierOfNumber() {
		assertEquals(0, ToolsUtil.judgeMobileTelecom("13812345678"));
		assertEquals(0, ToolsUtil.judgeMobileTelecom("13401234567"));
		assertEquals(1, ToolsUtil.judgeMobileTelecom("18612345678"));
		assertEquals(2, ToolsUtil.judgeMobileTelecom("18912345678"));
		assertEquals(2, ToolsUtil.judgeMobileTelecom("13491234567"));
		assertEquals(-1, ToolsUtil.judgeMobileTelecom("19212345678"));
		assertEquals(-1, ToolsUtil.judgeMobileTelecom("1381234567"));
		assertEquals(-1, ToolsUtil.judgeMobileTelecom(""));
	}

	@Test
	public void desRoundTrip() {
		String secret = ToolsUtil.encode("talnevio", "13812345678");
		assertNotEquals("13812345678", secret);
		assertEquals("13812345678", ToolsUtil.decode("talnevio", secret));
	}

	@Test
	public void namesFromUrl() {
		String url = "http://audio.ringtone.example/music/song.mp3";
		assertEquals("song.mp3", ToolsUtil.getFileNameFromUrl(url));
		assertEquals("song", ToolsUtil.getNameFromUrl(url));
		assertEquals("http://audio.ringtone.example/music", ToolsUtil.getFilePathFromUrl(url));
		assertEquals("mp3", ToolsUtil.getFileSuffixFromUrl(url));
	}

	@Test
	public void contactsSortedByPinyinWithOthersLast() {
		List<Contacts> list = new ArrayList<Contacts>();
		for (String name : new String[] { "张三", "123", "Bob", "李四" }) {
			Contacts c = new Contacts();
			c.setName(name);
			c.setNameSpelling(PinyinCharacterParser.getInstance().getSpelling(name));
			list.add(c);
		}
		Collections.sort(list, new PinyinComparatorForContacts());
		assertEquals("Bob", list.get(0).getName());
		assertEquals("李四", list.get(1).getName());
		assertEquals("张三", list.get(2).getName());
		assertEquals("123", list.get(3).getName());
	}
}
