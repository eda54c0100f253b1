package com.talnevio.ring.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnevio.ring.model.Contacts;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DownloadRingtone download(String id, String name) {
        DownloadRingtone model = new DownloadRingtone(name, id, "", "", "", "", "author",
                "http://audio.ringtone.example/" + id + ".mp3", 0, 100, "");
        model.setPath("/sdcard/" + name + ".mp3");
        return model;
    }

    @Test
    public void downloadsKeptInOrderUpdatedAndDeletedByMusicId() {
        RingtoneHelper2 helper = new RingtoneHelper2(context);
        assertTrue(helper.queryDownload().isEmpty());
        helper.insertDownload(download("m1", "one"));
        helper.insertDownload(download("m2", "two"));
        DownloadRingtone done = download("m1", "one");
        done.setState(2);
        done.setPercent(100);
        assertTrue(helper.updateDownload(done));
        assertFalse(helper.updateDownload(download("m3", "three")));

        List<DownloadRingtone> list = helper.queryDownload();
        assertEquals(2, list.size());
        assertEquals("m1", list.get(0).getMusicId());
        assertEquals(100, list.get(0).getPercent());
        assertEquals("/sdcard/one.mp3", list.get(0).getPath());
        assertEquals("m2", list.get(1).getMusicId());

        assertTrue(helper.deleteDownload("m1"));
        assertFalse(helper.deleteDownload("m1"));
        assertTrue(helper.deleteDownload(download("m2", "two")));
        assertTrue(helper.queryDownload().isEmpty());
    }

    @Test
    public void searchHistoryNewestFirstAtMostFifty() {
        SearchTextHelper helper = new SearchTextHelper(context);
        for (int i = 0; i < 55; i++) {
            helper.insert("word" + i);
        }
        List<String> history = helper.search();
        assertEquals(50, history.size());
        assertEquals("word54", history.get(0));
        assertEquals("word5", history.get(49));
        helper.delete();
        assertTrue(helper.search().isEmpty());
    }

    @Test
    public void signedInUserStoredUpdatedAndCleared() {
        UserHelper helper = new UserHelper(context);
        assertNull(helper.queryUserInfo());
        UserInfo user = new UserInfo();
        user.setMobile("18612345678");
        user.setToken("t1");
        user.setNickname("小明");
        helper.insertRelation(user);
        user.setToken("t2");
        helper.insertRelation(user);
        user.setNickname("小红");
        helper.update(user);

        UserInfo stored = helper.queryUserInfo();
        assertEquals("18612345678", stored.getMobile());
        assertEquals("t2", stored.getToken());
        assertEquals("小红", stored.getNickname());
        assertEquals(1, helper.clearUserInfo());
        assertNull(helper.queryUserInfo());
    }

    private PushMessage push(String uuid, String phone) {
        PushMessage message = new PushMessage();
        message.setUuid(uuid);
        message.setPhone(phone);
        message.setContent("{}");
        return message;
    }

    @Test
    public void pushMessagesByPhoneMarkedReadAndDeleted() {
        PushHelper2 helper = new PushHelper2(context);
        helper.insertPush(push("a", "18612345678"));
        helper.insertPush(push("b", "18912345678"));
        assertEquals(2, helper.queryPushByPhoneNumber("").size());
        assertEquals("a", helper.queryPushByPhoneNumber("18612345678").get(0).getUuid());

        PushMessage read = push("a", "18612345678");
        read.setIsRead(true);
        assertTrue(helper.updatePush(read));
        assertTrue(helper.queryPush().get(0).getIsRead());

        assertTrue(helper.deletePush("a"));
        assertFalse(helper.deletePush("a"));
        assertEquals(1, helper.queryPush().size());
        helper.updatePush("");
        assertTrue(helper.queryPush().isEmpty());
    }

    @Test
    public void phoneNumbersInsertedQueriedAndDeleted() {
        PhoneNumberHelper helper = new PhoneNumberHelper(context);
        assertTrue(helper.queryNumber().isEmpty());
        Contacts contacts = new Contacts();
        contacts.setName("张三");
        contacts.setTel("18612345678");
        helper.insertRelation(contacts);
        List<Contacts> list = helper.queryNumber();
        assertEquals(1, list.size());
        assertEquals("张三", list.get(0).getName());
        helper.deleteRelation("18612345678");
        assertTrue(helper.queryNumber().isEmpty());
    }
}
