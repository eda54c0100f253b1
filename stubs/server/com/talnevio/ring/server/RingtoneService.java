package com.talnevio.ring.server;

import com.talnevio.ring.server.RingtoneServer.Request;
import com.talnevio.ring.server.RingtoneServer.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the ringtone service's stand-in (test side, JDK only): every path the app calls, with
 * the JSON its caller parses, computed from the seed (data/seed.json, data/media) and from the
 * state kept while it runs. Most answers are {"code": …, "message": …} with lists as JSON text in
 * message. The SMS gateway is a stand-in too: /iface/sms prints the code to the log. Carrier
 * billing (/service/ring, /service/chinamobile, /service/mobileRing) answers as for a line that
 * was not paid for.
 */
public class RingtoneService {

	private static final int PAGE_SIZE = 10;
	private static final String OK = "SUCCESS";
	private static final String IMG_HOST = "http://img.ringtone.example/";

	/** A signed-up user and all that the service keeps for them. Tests may read it. */
	public static class User {
		public final String mobile;
		public String nickname = "", headImg = "";
		public final LinkedHashSet<String> likes = new LinkedHashSet<String>();
		public final LinkedHashSet<String> collections = new LinkedHashSet<String>();
		public final LinkedHashSet<String> praises = new LinkedHashSet<String>();
		public final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
		public boolean feedbackUnread;
		/** push messages not yet fetched */
		public final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
		public String eggDay, signDay;
		/** the prize of the last egg hit ("" for none) */
		public String eggGift;
		// carrier billing
		public boolean paid, vip, pkg;
		public String pkgCode, defaultRing;
		public final List<String> box = new ArrayList<String>();

		User(String mobile) {
			this.mobile = mobile;
		}
	}

	private final File mediaDir;
	private final Map<String, Object> seed;
	private final Map<String, Map<String, Object>> rings = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> menus = new LinkedHashMap<String, Map<String, Object>>();
	private final Random random = new Random();
	private final Map<String, String[]> sms = new HashMap<String, String[]>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<String, List<Map<String, Object>>>();
	private final List<Map<String, Object>> ideas = new ArrayList<Map<String, Object>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** host and path of each request that carried a token or a login over plain http */
	private final LinkedHashSet<String> clear = new LinkedHashSet<String>();
	private final Map<String, String[]> grants = new HashMap<String, String[]>();
	private int seq;

	@SuppressWarnings("unchecked")
	RingtoneService(File data) throws IOException {
		mediaDir = new File(data, "media");
		seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(data, "seed.json").toPath()), StandardCharsets.UTF_8));
		for (Map<String, Object> r : list("ringtones")) {
			r.put("url", r.get("shortURL"));
			r.put("size", file((String) r.get("shortURL")).length());
			rings.put((String) r.get("uuid"), r);
		}
		for (Map<String, Object> m : list("menus")) {
			menus.put((String) m.get("uuid"), m);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String key) {
		return (List<Map<String, Object>>) seed.get(key);
	}

	// ------------------------------------------------------------------ for tests

	/** The last SMS code sent to a number (null if none is pending). */
	public synchronized String smsCode(String mobile) {
		String[] s = sms.get(mobile);
		return s == null ? null : s[0];
	}

	/** Signs a number in as /iface/sms and /iface/user/login would, and gives its token. */
	public synchronized String signIn(String mobile) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user(mobile));
		return token;
	}

	/** The user with this number (made when missing, as at the first sign-in). */
	public synchronized User user(String mobile) {
		User u = users.get(mobile);
		if (u == null) {
			u = new User(mobile);
			users.put(mobile, u);
			for (Map<String, Object> w : list("welcome")) {
				Map<String, Object> c = new LinkedHashMap<String, Object>();
				if (w.containsKey("_ring")) {
					Map<String, Object> r = rings.get(w.get("_ring"));
					c.put("musicName", r.get("musicName"));
					c.put("author", r.get("author"));
					c.put("icon", r.get("icon"));
				} else if (w.containsKey("_menu")) {
					Map<String, Object> m = menu(menus.get(w.get("_menu")));
					c.put("bannerImg", m.get("titleImg"));
					c.put("paperId", m.get("uuid"));
					c.put("title", m.get("title"));
					c.put("titleSmall", m.get("content"));
					c.put("titleImg", m.get("titleImg"));
					c.put("author", m.get("userName"));
					c.put("authorImg", m.get("headImg"));
					c.put("likecount", m.get("likecount"));
					c.put("praiseCount", m.get("praiseCount"));
					c.put("sharecount", m.get("sharecount"));
				}
				c.put("des", w.get("des"));
				c.put("content", w.get("content"));
				push(u, (String) w.get("type"), c);
			}
		}
		return u;
	}

	/** Queues a push message (type as PushMsgEnum, content its JSON object) for a user. */
	public synchronized void push(String mobile, String type, Map<String, Object> content) {
		push(user(mobile), type, content);
	}

	/** A member of staff answers a user's feedback: a reply in the conversation and a push. */
	public synchronized void replyFeedback(String mobile, String text) {
		User u = user(mobile);
		u.feedback.add(feedback(text, "manager"));
		u.feedbackUnread = true;
		push(u, "FEEDBACK", map("des", "意见回复", "content", text));
	}

	/** Feedback sent without signing in (/iface/idea): mobile and content of each. */
	public synchronized List<Map<String, Object>> ideas() {
		return new ArrayList<Map<String, Object>>(ideas);
	}

	public synchronized long playCount(String uuid) {
		return ((Number) rings.get(uuid).get("playCount")).longValue();
	}

	/** How often a ringtone or menu was shared. */
	public synchronized long shareCount(String uuid) {
		Map<String, Object> item = rings.containsKey(uuid) ? rings.get(uuid) : menus.get(uuid);
		return item.containsKey("sharecount") ? ((Number) item.get("sharecount")).longValue() : 0;
	}

	/** The bytes uploaded under an object name, or null. */
	public synchronized byte[] upload(String key) {
		return uploads.get(key);
	}

	/** Whether a token or a login came to this host and path over plain http, not TLS. */
	public synchronized boolean sentInTheClear(String hostAndPath) {
		return clear.contains(hostAndPath);
	}

	// ------------------------------------------------------------------ routing

	synchronized Response handle(Request r) {
		String path = r.path;
		Object answer = null;
		if ("http".equals(r.scheme) && (r.header("token") != null || "/iface/user/login".equals(path))) {
			clear.add(r.host + path);
		}
		if (path.startsWith("/iface/") || path.startsWith("/service") || path.startsWith("/android/version")) {
			answer = api(r, path);
		}
		if (answer instanceof Response) {
			return (Response) answer;
		} else if (answer != null) {
			return new Response(200, "application/json;charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
		}
		boolean mediaHost = r.host != null && (r.host.startsWith("img.") || r.host.startsWith("audio.") || r.host.startsWith("tb."));
		if (mediaHost && "POST".equals(r.method) && r.files.containsKey("file")) {
			return upload(r);
		}
		if ((mediaHost || path.startsWith("/android/")) && ("GET".equals(r.method) || "HEAD".equals(r.method))) {
			Response m = media(r);
			if (m != null) {
				return m;
			}
		}
		return new Response(404, "text/plain; charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
	}

	private Object api(Request r, String path) {
		if (path.startsWith("/service/search/music/")) {
			return search(r, path.substring("/service/search/music/".length()));
		}
		if (path.startsWith("/android/version")) {
			return seed.get("update");
		}
		if (path.startsWith("/service/wap/")) {
			Object page = ((Map<?, ?>) seed.get("pages")).get(path.substring("/service/wap/".length()));
			return page == null ? null : new Response(200, "text/html; charset=UTF-8",
					("<html><head><meta charset=\"utf-8\"></head><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
		boolean carrier = path.equals("/service") || path.startsWith("/service/ring/")
				|| path.startsWith("/service/chinamobile/") || path.startsWith("/service/mobileRing/");
		if (path.startsWith("/iface/token/") || carrier) {
			User u = tokens.get(r.header("token"));
			if (u == null) {
				return answer("S008", "登录已失效，请重新登录");
			}
			return carrier ? carrier(r, u, path) : signedIn(r, u, path.substring("/iface/token".length()));
		}
		if ("/iface/sms".equals(path)) {
			return sms(r);
		} else if ("/iface/user/login".equals(path)) {
			return login(r);
		} else if ("/iface/music/group".equals(path)) {
			return group(r);
		} else if ("/iface/header2".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : list("banners")) {
				out.add(banner(b));
			}
			return answer(OK, out);
		} else if ("/iface/theme/detail/all".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : page(list("packages"), intParam(r, "page"))) {
				out.add(ringtonePackage(p));
			}
			return answer(OK, out);
		} else if ("/iface/hot/list".equals(path)) {
			List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(rings.values());
			Collections.sort(all, byNumber("playCount"));
			return answer(OK, musics(all.subList(0, Math.min(PAGE_SIZE, all.size()))));
		} else if ("/iface/publicity_collections".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : page(new ArrayList<Map<String, Object>>(menus.values()), intParam(r, "page"))) {
				out.add(menu(m));
			}
			return answer(OK, out);
		} else if ("/iface/collections_detail".equals(path)) {
			return menuDetail(r.param("uuid"));
		} else if ("/iface/comment/list".equals(path)) {
			return commentList(r);
		} else if ("/iface/sharecount".equals(path)) {
			return share(r.param("uuid"));
		} else if ("/iface/idea".equals(path)) {
			if (empty(r.param("content"))) {
				return answer("S002", "内容不能为空");
			}
			ideas.add(map("mobile", r.param("mobile"), "content", r.param("content"), "createTime", now()));
			return answer(OK, "");
		}
		return null;
	}

	// ------------------------------------------------------------------ sign-in

	private Object sms(Request r) {
		String mobile = r.param("mobile");
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			return answer("S002", "手机号码不正确");
		}
		String[] s = sms.get(mobile);
		if (s != null && System.currentTimeMillis() - Long.parseLong(s[1]) < 60000) {
			return answer("SENT", "验证码已发送");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		sms.put(mobile, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		System.out.println("[ringtone service] SMS to " + mobile + ": code " + code);
		return answer(OK, "");
	}

	private Object login(Request r) {
		String mobile = r.param("mobile");
		String[] s = mobile == null ? null : sms.get(mobile);
		if (s == null || !s[0].equals(r.param("random"))) {
			return answer("S004", "验证码错误");
		}
		sms.remove(mobile);
		return answer(OK, map("token", signIn(mobile)));
	}

	// ------------------------------------------------------------------ lists

	private Object group(Request r) {
		String name = r.param("groupName");
		if (name != null && name.contains("%")) {
			name = decode(name);
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ring : rings.values()) {
			if ("最热".equals(name) || "新歌榜".equals(name) || ("移动".equals(name) && ring.containsKey("chinamobile"))
					|| ("电信".equals(name) && ring.containsKey("chinatelecom")) || ((List<?>) ring.get("_groups")).contains(name)) {
				found.add(ring);
			}
		}
		Collections.sort(found, "新歌榜".equals(name) ? byText("uploadTime") : byNumber("playCount"));
		return answer(OK, musics(page(found, intParam(r, "page"))));
	}

	private Object search(Request r, String pageText) {
		final String word = r.param("music") == null ? "" : r.param("music").trim().toLowerCase(Locale.ROOT);
		String group = null;
		for (Map<String, Object> c : list("categories")) {
			if (c.get("id").equals(r.param("groupId"))) {
				group = (String) c.get("name");
			}
		}
		if (word.isEmpty() && group == null) {
			return answer("S002", "请输入搜索内容");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ring : rings.values()) {
			if ((group == null || ((List<?>) ring.get("_groups")).contains(group)) && score(ring, word) > 0) {
				found.add(ring);
			}
		}
		final Comparator<Map<String, Object>> byPlays = byNumber("playCount");
		if ("BOOST".equals(r.param("sort"))) {
			// names before authors, then the most played
			Collections.sort(found, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					int d = score(b, word) - score(a, word);
					return d != 0 ? d : byPlays.compare(a, b);
				}
			});
		} else {
			Collections.sort(found, byPlays);
		}
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(pageText));
		} catch (NumberFormatException e) {
		}
		return answer("S001", map("count", found.size(), "result", Json.write(musics(page(found, page - 1)))));
	}

	private static int score(Map<String, Object> ring, String word) {
		if (word.isEmpty()) {
			return 1;
		}
		return (((String) ring.get("musicName")).toLowerCase(Locale.ROOT).contains(word) ? 2 : 0)
				+ (((String) ring.get("author")).toLowerCase(Locale.ROOT).contains(word) ? 1 : 0);
	}

	private Map<String, Object> banner(Map<String, Object> b) {
		Map<String, Object> out = new LinkedHashMap<String, Object>(b);
		Map<String, Object> m = menus.get(b.get("paperId"));
		if ("COLLECTIONS".equals(b.get("type")) && m != null) {
			m = menu(m);
			out.put("titleSmall", m.get("content"));
			out.put("titleImg", m.get("titleImg"));
			out.put("author", m.get("userName"));
			out.put("authorImg", m.get("headImg"));
			out.put("likecount", m.get("likecount"));
			out.put("praisecount", m.get("praiseCount"));
			out.put("sharecount", m.get("sharecount"));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> ringtonePackage(Map<String, Object> p) {
		Map<String, Object> out = new LinkedHashMap<String, Object>(p);
		List<Map<String, Object>> musics = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) p.get("_musics")).entrySet()) {
			Map<String, Object> m = music(rings.get(e.getValue()));
			m.put("type", e.getKey());
			musics.add(m);
		}
		out.put("musics", musics);
		return out;
	}

	/** A menu with its counts counted. */
	private Map<String, Object> menu(Map<String, Object> m) {
		Map<String, Object> out = new LinkedHashMap<String, Object>(m);
		int likes = 0, praises = 0;
		for (User u : users.values()) {
			likes += u.collections.contains(m.get("uuid")) ? 1 : 0;
			praises += u.praises.contains(m.get("uuid")) ? 1 : 0;
		}
		out.put("likecount", likes);
		out.put("praiseCount", praises);
		return out;
	}

	private Object menuDetail(String uuid) {
		Map<String, Object> m = menus.get(uuid);
		if (m == null) {
			return answer("S002", "歌单不存在");
		}
		List<Map<String, Object>> detail = new ArrayList<Map<String, Object>>();
		for (Object id : (List<?>) m.get("_rings")) {
			Map<String, Object> ring = rings.get(id);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			for (String k : new String[] { "musicName", "author", "playCount", "musicPlayTime", "content", "size", "uploadTime",
					"chinatelecom", "chinatelecomPayType", "chinamobile", "chinamobilePayType", "icon" }) {
				if (ring.containsKey(k)) {
					d.put(k, ring.get(k));
				}
			}
			d.put("musicUrl", ring.get("shortURL"));
			d.put("musicUUID", ring.get("uuid"));
			d.put("des", m.get("content"));
			detail.add(d);
		}
		List<Map<String, Object>> img = new ArrayList<Map<String, Object>>();
		img.add(map("url", m.get("titleImg")));
		return answer(OK, map("detail", Json.write(detail), "img", Json.write(img)));
	}

	private Object commentList(Request r) {
		List<Map<String, Object>> all = comments(r.param("uuid"));
		int likes = 0, dislikes = 0;
		for (Map<String, Object> c : all) {
			likes += "Y".equals(c.get("isLike")) ? 1 : 0;
			dislikes += "N".equals(c.get("isLike")) ? 1 : 0;
		}
		return answer(OK, map("count", all.size(), "likeCount", likes, "dontlikeCount", dislikes,
				"list", Json.write(page(all, intParam(r, "page")))));
	}

	private List<Map<String, Object>> comments(String uuid) {
		List<Map<String, Object>> l = comments.get(uuid);
		if (l == null) {
			l = new ArrayList<Map<String, Object>>();
			comments.put(uuid, l);
		}
		return l;
	}

	// ------------------------------------------------------------------ signed-in paths

	private Object signedIn(Request r, User u, String path) {
		String uuid = r.param("uuid");
		if ("/logined".equals(path)) {
			return answer(OK, "");
		} else if ("/user/info/all".equals(path)) {
			return answer(OK, map("mobile", u.mobile, "nickname", u.nickname, "headImg", u.headImg));
		} else if ("/user/info".equals(path)) {
			return answer(OK, u.headImg);
		} else if ("/user/update/nickname".equals(path)) {
			String name = r.param("nickname") == null ? "" : r.param("nickname").trim();
			if (name.isEmpty() || name.length() > 16) {
				return answer("S002", "昵称不能为空且不超过16个字");
			}
			u.nickname = name;
			return answer(OK, "");
		} else if ("/aliyun".equals(path)) {
			return grant(r, u);
		} else if ("/user/header".equals(path)) {
			String key = r.param("path") == null ? "" : r.param("path");
			key = key.startsWith(IMG_HOST) ? key.substring(IMG_HOST.length()) : key;
			if (!uploads.containsKey(key)) {
				return answer("S002", "图片不存在");
			}
			u.headImg = IMG_HOST + key;
			return answer(OK, "");
		} else if ("/like".equals(path)) {
			if (!rings.containsKey(uuid)) {
				return answer("S002", "铃声不存在");
			}
			return u.likes.add(uuid) ? answer(OK, "") : answer("S010", "已经收藏过了");
		} else if ("/removelike".equals(path)) {
			boolean removed = "RING".equals(r.param("type")) ? u.likes.remove(uuid) : u.collections.remove(uuid);
			return removed ? answer(OK, "") : answer("S002", "没有收藏");
		} else if ("/like/existsLikeMusic".equals(path)) {
			return answer(OK, u.likes.contains(r.param("ringId")) ? "1" : "0");
		} else if ("/likepaper".equals(path)) {
			if (!menus.containsKey(uuid)) {
				return answer("S002", "歌单不存在");
			}
			return u.collections.add(uuid) ? answer(OK, "") : answer("S010", "已经收藏过了");
		} else if ("/like/existsLikePaper".equals(path)) {
			return answer(OK, u.collections.contains(r.param("paperId")) ? "1" : "0");
		} else if ("/publicity_collections/praise".equals(path)) {
			if (!menus.containsKey(uuid)) {
				return answer("S002", "歌单不存在");
			}
			return answer(OK, u.praises.remove(uuid) ? "DEL" : u.praises.add(uuid) ? "ADD" : "");
		} else if ("/publicity_collections/praise/exists".equals(path)) {
			return answer(OK, String.valueOf(u.praises.contains(uuid)));
		} else if ("/mylike".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (String id : newestFirst(u.likes)) {
				out.add(rings.get(id));
			}
			List<Map<String, Object>> musics = musics(page(out, intParam(r, "page")));
			for (Map<String, Object> m : musics) {
				m.put("isCollected", true);
			}
			return answer(OK, musics);
		} else if ("/mylikeCount".equals(path)) {
			return answer(OK, String.valueOf(u.likes.size()));
		} else if ("/mycollections".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (String id : newestFirst(u.collections)) {
				out.add(menu(menus.get(id)));
			}
			return answer(OK, page(out, intParam(r, "page")));
		} else if ("/mycollectionsCount".equals(path)) {
			return answer(OK, String.valueOf(u.collections.size()));
		} else if ("/comment".equals(path) || "/comment/reply".equals(path)) {
			return comment(r, u, "/comment/reply".equals(path));
		} else if ("/idea2/list".equals(path)) {
			return answer(OK, u.feedback);
		} else if ("/idea2/say".equals(path)) {
			if (empty(r.param("content"))) {
				return answer("S002", "内容不能为空");
			}
			Map<String, Object> f = feedback(r.param("content"), "user");
			u.feedback.add(f);
			return answer(OK, f.get("createTime"));
		} else if ("/idea2/isReader".equals(path)) {
			u.feedbackUnread = false;
			return answer(OK, "");
		} else if ("/activity/egg".equals(path)) {
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
			if (today.equals(u.eggDay)) {
				return answer("S014", "今天的砸蛋次数已用完");
			}
			u.eggDay = today;
			List<?> prizes = (List<?>) seed.get("prizes");
			boolean win = random.nextInt(3) == 0;
			u.eggGift = win ? (String) prizes.get(random.nextInt(prizes.size())) : "";
			return answer(OK, map("gift", u.eggGift, "code", win ? String.format("%08d", random.nextInt(100000000)) : ""));
		} else if ("/sharecount".equals(path)) {
			return share(uuid);
		} else if ("/activity/sign".equals(path)) {
			// once a day per user
			String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
			if (today.equals(u.signDay)) {
				return answer("S014", "今天已经签到过了");
			}
			u.signDay = today;
			return answer(OK, "");
		} else if ("/tb_push".equals(path)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(u.pushes);
			u.pushes.clear();
			return answer(OK, out);
		}
		return null;
	}

	/** A ringtone or menu was shared: its share count grows by one. */
	private Object share(String uuid) {
		Map<String, Object> item = rings.containsKey(uuid) ? rings.get(uuid) : menus.get(uuid);
		if (item == null) {
			return answer("S002", "分享的内容不存在");
		}
		long count = shareCount(uuid) + 1;
		item.put("sharecount", count);
		return answer(OK, String.valueOf(count));
	}

	private Object comment(Request r, User u, boolean reply) {
		String menu = reply ? r.param("infoId") : r.param("uuid");
		if (!menus.containsKey(menu) || empty(r.param("content"))) {
			return answer("S002", "评论失败");
		}
		Map<String, Object> parent = null;
		if (reply) {
			for (Map<String, Object> c : comments(menu)) {
				if (c.get("id").equals(r.param("parentId"))) {
					parent = c;
				}
			}
			if (parent == null) {
				return answer("S002", "评论不存在");
			}
		}
		String isLike = reply || r.param("isLike") == null ? "" : r.param("isLike");
		Map<String, Object> c = map("id", String.valueOf(++seq), "parentId", reply ? parent.get("id") : "",
				"userName", u.nickname.isEmpty() ? u.mobile.substring(0, 3) + "****" + u.mobile.substring(7) : u.nickname,
				"headImg", u.headImg, "content", r.param("content"), "isLike", isLike, "createTime", now());
		c.put("_mobile", u.mobile);
		comments(menu).add(0, c);
		if (reply && !u.mobile.equals(parent.get("_mobile"))) {
			push(users.get(parent.get("_mobile")), "REPLY", map("des", "评论回复", "content", c.get("userName") + "：" + c.get("content")));
		}
		return answer(OK, "");
	}

	/** token/aliyun: a one-time grant to post one file to the upload host (OSS PostObject). */
	private Object grant(Request r, User u) {
		String suffix = r.param("suffix") == null ? "" : r.param("suffix");
		if (!suffix.matches("png|jpg|mp3|wav")) {
			return answer("S002", "不支持的文件类型");
		}
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		String secret = UUID.randomUUID().toString().replace("-", "");
		String key = (suffix.matches("png|jpg") ? "head/" : "voice/") + u.mobile + "/" + id + "." + suffix;
		long expires = System.currentTimeMillis() + 30 * 60000;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		grants.put(id, new String[] { secret, key, String.valueOf(expires) });
		return answer(OK, map("host", suffix.matches("png|jpg") ? IMG_HOST : "http://audio.ringtone.example/", "key", key,
				"accessKeyId", id, "accessKeySecret", secret, "expiration", iso.format(new Date(expires))));
	}

	/** The upload host: checks the grant, the policy and its signature, then keeps the file. */
	private Response upload(Request r) {
		String[] g = grants.get(r.param("OSSAccessKeyId"));
		String policy = r.param("policy") == null ? "" : r.param("policy");
		boolean ok = g != null && g[1].equals(r.param("key")) && System.currentTimeMillis() < Long.parseLong(g[2]);
		try {
			if (ok) {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(g[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
				String signature = Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
				ok = signature.equals(r.param("Signature"))
						&& new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8).contains("\"" + g[1] + "\"");
			}
		} catch (Exception e) {
			ok = false;
		}
		if (!ok) {
			return new Response(403, "text/plain; charset=UTF-8", "upload refused".getBytes(StandardCharsets.UTF_8));
		}
		grants.remove(r.param("OSSAccessKeyId"));
		uploads.put(g[1], r.files.get("file"));
		return new Response(204, null, new byte[0]);
	}

	// ------------------------------------------------------------------ carrier billing

	private Object carrier(Request r, User u, String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		boolean mobile = path.startsWith("/service/chinamobile/") || path.startsWith("/service/mobileRing/");
		String id = r.param("ringId") != null ? r.param("ringId") : r.param("musicId");
		if ("isVIP2".equals(name)) {
			return answer("S001", map("vip", u.vip ? "0000" : "0001", "pkg", u.pkg ? "0000" : "0001"));
		} else if ("isPKG".equals(name)) {
			return u.pkg ? answer("S001", "已开通彩铃功能") : answer("S002", "未开通彩铃功能");
		} else if ("my".equals(name) || "myRing".equals(name)) {
			Map<String, Object> ring = ringByCode(u.defaultRing);
			return answer("S001", map("ringId", u.defaultRing, "info", ring == null ? null : music(ring)));
		} else if ("myRingBox".equals(name) || "myBox".equals(name)) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (String code : u.box) {
				Map<String, Object> ring = ringByCode(code);
				if (ring == null) {
					continue;
				}
				out.add(mobile ? map("toneID", code, "toneName", ring.get("musicName"), "singerName", ring.get("author"))
						: map("ringId", code, "ringName", ring.get("musicName"), "author", ring.get("author")));
			}
			return answer("S001", out);
		} else if ("setDefaultRing".equals(name) || "setDefault".equals(name)) {
			if (!u.box.contains(id)) {
				return answer("S002", "铃音库中没有该铃音");
			}
			u.defaultRing = id;
			return answer("S001", "");
		} else if ("deleteRing".equals(name)) {
			if (!u.box.remove(id)) {
				return answer("S002", "铃音库中没有该铃音");
			}
			u.defaultRing = id.equals(u.defaultRing) ? null : u.defaultRing;
			return answer("S001", "");
		}
		if (!u.paid) {
			return answer("S002", "计费服务未开通，无法办理");
		}
		if ("service".equals(name)) {
			return u.pkg ? answer("S001", "") : answer("S002", "未开通彩铃功能");
		} else if ("randomPKG".equals(name) || "randomSingleRing".equals(name)) {
			u.pkgCode = String.format("%06d", random.nextInt(1000000));
			System.out.println("[ringtone service] carrier SMS to " + u.mobile + ": code " + u.pkgCode);
			return answer("S001", "");
		} else if ("buyPKG".equals(name)) {
			if (u.pkgCode == null || !u.pkgCode.equals(r.param("random"))) {
				return answer("S004", "验证码错误");
			}
			u.pkg = true;
			u.pkgCode = null;
			return answer("S001", "");
		} else if ("vip".equals(name) || "buyVip".equals(name)) {
			if (u.vip) {
				return answer("S011", "已经是会员");
			}
			u.vip = true;
			return answer("S001", "");
		} else if ("set".equals(name) || "buySingleRing2".equals(name) || "order".equals(name)) {
			if (ringByCode(id) == null) {
				return answer("S002", "铃音不存在");
			} else if (!u.pkg) {
				return answer("S002", "未开通彩铃功能");
			} else if (u.box.contains(id)) {
				return answer("S002", mobile ? "该铃音已经定购过" : "铃音库中已经有该铃音");
			}
			u.box.add(id);
			u.defaultRing = id;
			return answer("S001", "");
		} else if ("giveRing".equals(name) || "giveRing2".equals(name)) {
			String to = r.param("mobile") != null ? r.param("mobile") : r.param("toMobile");
			if (ringByCode(id) == null || to == null || !to.matches("1\\d{10}")) {
				return answer("S002", "赠送失败");
			}
			return answer("S001", "");
		}
		return null;
	}

	private Map<String, Object> ringByCode(String code) {
		for (Map<String, Object> ring : rings.values()) {
			if (code != null && (code.equals(ring.get("chinamobile")) || code.equals(ring.get("chinatelecom")))) {
				return ring;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ media

	private Response media(Request r) {
		String key = r.path.substring(1);
		byte[] data = uploads.get(key);
		if (data == null) {
			File f = file(r.path);
			if (!f.isFile()) {
				return null;
			}
			try {
				data = Files.readAllBytes(f.toPath());
			} catch (IOException e) {
				return null;
			}
		}
		long from = 0, to = data.length - 1;
		String range = r.header("Range");
		if (range != null && range.startsWith("bytes=")) {
			String spec = range.substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					from = Math.max(0, data.length - Long.parseLong(spec.substring(1)));
				} else {
					from = Long.parseLong(spec.substring(0, dash));
					if (dash < spec.length() - 1) {
						to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
					}
				}
			} catch (RuntimeException e) {
				return new Response(400, null, new byte[0]);
			}
			if (from >= data.length || from > to) {
				return new Response(416, null, new byte[0]).header("Content-Range", "bytes */" + data.length);
			}
		}
		if (from == 0 && "GET".equals(r.method)) {
			// a fetch of a ringtone from its start counts as a play
			for (Map<String, Object> ring : rings.values()) {
				if (("http://" + r.host + r.path).equals(ring.get("shortURL"))) {
					ring.put("playCount", ((Number) ring.get("playCount")).longValue() + 1);
				}
			}
		}
		String p = r.path.toLowerCase(Locale.ROOT);
		String type = p.endsWith(".mp3") ? "audio/mpeg" : p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") ? "image/jpeg"
				: p.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		Response resp = new Response(range == null ? 200 : 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
		resp.header("Accept-Ranges", "bytes");
		return range == null ? resp : resp.header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
	}

	/** The seed's media file behind an address: its last path segment in data/media. */
	private File file(String address) {
		return new File(mediaDir, address.substring(address.lastIndexOf('/') + 1));
	}

	// ------------------------------------------------------------------ helpers

	private void push(User u, String type, Map<String, Object> content) {
		u.pushes.add(map("uuid", "push" + (++seq), "phone", u.mobile, "type", type, "content", Json.write(content),
				"time", String.valueOf(System.currentTimeMillis()), "isRead", false));
	}

	private Map<String, Object> feedback(String content, String type) {
		return map("content", content, "createTime", now(), "type", type);
	}

	private Map<String, Object> music(Map<String, Object> ring) {
		return new LinkedHashMap<String, Object>(ring);
	}

	private List<Map<String, Object>> musics(List<Map<String, Object>> ringList) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> ring : ringList) {
			out.add(music(ring));
		}
		return out;
	}

	private static <T> List<T> page(List<T> all, int page) {
		int from = Math.max(0, page) * PAGE_SIZE;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
	}

	private static List<String> newestFirst(LinkedHashSet<String> ids) {
		List<String> l = new ArrayList<String>(ids);
		Collections.reverse(l);
		return l;
	}

	private static int intParam(Request r, String name) {
		try {
			return Integer.parseInt(r.param(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Comparator<Map<String, Object>> byNumber(final String key) {
		return new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(((Number) b.get(key)).longValue(), ((Number) a.get(key)).longValue());
			}
		};
	}

	private static Comparator<Map<String, Object>> byText(final String key) {
		return new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return ((String) b.get(key)).compareTo((String) a.get(key));
			}
		};
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
	}

	private static Map<String, Object> answer(String code, Object message) {
		return map("code", code, "message", message instanceof String ? message : Json.write(message));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}
}
