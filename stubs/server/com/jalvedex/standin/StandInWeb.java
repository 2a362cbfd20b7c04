package com.jalvedex.standin;

import com.jalvedex.offer.net.PbeCipher;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the HTTP side of the game server (http://cn.gameserver.example/a/...), the offer
 * wall's API (http://cn.offers.example/offer/access) and the payment gateways, which are not
 * available here. Pages are plain HTML built from the page name and, where not static, the account
 * behind the request's session id; payments always answer unpaid.
 */
public class StandInWeb implements HttpHandler {
	public static final int HTTP_PORT = 80;

	private final StandInServer server;
	private final HttpServer http;
	/** voice records and pictures uploaded, by their id */
	private final HashMap<String, byte[]> records = new HashMap<String, byte[]>();
	/** offer credit per user id, from the offers each accepted */
	private final HashMap<String, Integer> credits = new HashMap<String, Integer>();
	/** the login records taken: "phone errorid" (-1 for a success) */
	public final java.util.List<String> loginRecords = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** check-ins per user and game */
	private final HashMap<String, Integer> checkins = new HashMap<String, Integer>();

	StandInWeb(StandInServer server, int port) throws IOException {
		this.server = server;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		http.createContext("/", this);
		http.start();
	}

	void stop() {
		http.stop(0);
	}

	/** A reply: status, content type, body. */
	static class Reply {
		int status = 200;
		String type = "text/html; charset=utf-8";
		byte[] body;

		Reply(String text) {
			body = LangUtils.utf8_encode(text);
		}

		Reply(int status, String text) {
			this(text);
			this.status = status;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] raw = IOUtils.dataFromStream(ex.getRequestBody());
		String type = LangUtils.nullAsEmpty(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if (!type.startsWith("multipart/")) {
			q.putAll(params(LangUtils.utf8String(raw, "")));
		}
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/a/record/upload")) {
				r = new Reply(upload(raw, type.substring(type.indexOf("boundary=") + 9)));
			} else {
				r = route(path, q, server.accountOfSession(ex.getRequestHeaders().getFirst("papaya-sid")),
						ex.getRequestHeaders().getFirst("Range"));
			}
		} catch (Exception e) {
			r = new Reply(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.status == 206) {
			ex.getResponseHeaders().set("Content-Range", r.type.substring(r.type.indexOf(';') + 1));
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		}
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	static Map<String, String> params(String query) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					} catch (Exception e) {
						// skipped
					}
				}
			}
		}
		return m;
	}

	Reply route(String path, Map<String, String> q, StandInServer.Account me, String range) throws Exception {
		if (path.startsWith("/a/misc/page")) {
			return new Reply(page(q.get("name"), me));
		} else if (path.startsWith("/a/misc/include")) {
			return new Reply("<div class=\"include\">" + esc(q.get("name")) + "</div>");
		} else if (path.startsWith("/a/misc/json_update")) {
			return new Reply(pageUpdates(LangUtils.parseInt(q.get("db_version"), 0)).toString());
		} else if (path.startsWith("/a/home/json_offline_notification") || path.startsWith("/a/notify")) {
			return new Reply(offlineNotifications(LangUtils.parseInt(q.get("uid"), 0)).toString());
		} else if (path.startsWith("/a/misc/check_package")) {
			JSONObject types = new JSONObject();
			JSONArray packages = new JSONArray(LangUtils.nullAsEmpty(q.get("packages")).length() == 0 ? "[]" : q.get("packages"));
			// each package's type as the data file gives it (0 game, 1 not a game), else 3 (not found)
			for (int i = 0; i < packages.length(); i++) {
				Integer known = server.packages.get(packages.getString(i));
				types.put(packages.getString(i), known == null ? 3 : known);
			}
			return new Reply(types.toString());
		} else if (path.startsWith("/a/misc/json_cg_log")) {
			// an event is taken when its data decrypts and it comes from no account or a known one
			String data = com.jalvedex.utils.WebUtils.decrypt(q.get("e"));
			String user = data == null || !data.startsWith("{") ? null : new JSONObject(data).optString("user", "");
			return new Reply(q.get("c") != null && user != null && (user.length() == 0 || server.accountsByPhone.containsKey(user)) ? "1" : "0");
		} else if (path.startsWith("/a/log/json_addLogin")) {
			// a login record is taken when it names this app and an account's phone
			boolean known = q.get("appid") != null && server.accountsByPhone.containsKey(q.get("userid"));
			if (known) {
				loginRecords.add(q.get("userid") + " " + q.get("errorid"));
			}
			return new Reply(new JSONObject().put("status", known ? 1 : 0).toString());
		} else if (path.startsWith("/a/checkin/json_checkin")) {
			return new Reply(checkin(q).toString());
		} else if (path.startsWith("/a/getgameresource")) {
			File f = new File(StandInServer.baseDir(), "server/res/" + q.get("path"));
			return f.isFile() && !q.get("path").contains("..") ? bytes(IOUtils.dataFromFile(f)) : new Reply(404, "not found");
		} else if (path.startsWith("/a/record/")) {
			byte[] record;
			synchronized (records) {
				record = records.get(path.substring("/a/record/".length()));
			}
			return record == null ? new Reply(404, "not found") : bytes(record);
		} else if (path.startsWith("/a/download/")) {
			return download(path.substring("/a/download/".length()), range);
		} else if (path.startsWith("/a/json_addShenzhoufulog")) {
			return new Reply(LangUtils.parseInt(q.get("payMoney"), 0) > 0 && q.get("orderId") != null ? "1" : "0");
		} else if (path.startsWith("/interface/version3/")) {
			// the card gateway: the payment is never made
			return new Reply("-1");
		} else if (path.startsWith("/typay/pay")) {
			// the carrier billing page; its confirmation is always refused: nothing is paid
			if (q.containsKey("confirm")) {
				return new Reply(402, "Payment refused");
			}
			return new Reply("<html><body><p>Pay for " + esc(q.get("productChargeID")) + "?</p>"
					+ "<a href=\"http://cn.shop.example/typay/pay?confirm=1\">Pay</a> <a href=\"cancel\">Back</a></body></html>");
		} else if (path.startsWith("/offer/access")) {
			return new Reply(offer(q));
		} else if (path.startsWith("/offer/sr")) {
			return srFeed(q);
		} else if (path.startsWith("/offer/")) {
			// the offers' icons, plain placeholders
			File f = new File(StandInServer.baseDir(), "server/res/offer/" + path.substring("/offer/".length()));
			return f.isFile() ? bytes(IOUtils.dataFromFile(f)) : new Reply(404, "not found");
		} else if (path.startsWith("/a/")) {
			return new Reply(page(path.substring(3), me));
		}
		return new Reply(404, "not found");
	}

	/**
	 * Keeps the file part of a multipart upload as a voice record; answers its URL.
	 */
	private String upload(byte[] body, String boundary) throws Exception {
		String text = new String(body, "ISO-8859-1");
		int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		if (start < 4 || end < 0) {
			return new JSONObject().put("status", 0).toString();
		}
		return new JSONObject().put("status", 1).put("url", "record/" + keep(java.util.Arrays.copyOfRange(body, start, end))).toString();
	}

	/**
	 * Keeps an uploaded file (a voice record or a picture), served at /a/record/ID; returns ID.
	 */
	int keep(byte[] data) {
		synchronized (records) {
			int id = records.size() + 1;
			records.put(String.valueOf(id), data);
			return id;
		}
	}

	private static Reply bytes(byte[] data) {
		Reply r = new Reply("");
		r.type = "application/octet-stream";
		r.body = data;
		return r;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A plain page for a page name. A static page (static_*) is the same for every user, since the
	 * client keeps it: what is the user's reaches it by ajax, from the page of the same name
	 * without "static_".
	 */
	String page(String name, StandInServer.Account me) {
		StringBuilder b = new StringBuilder();
		String title = name == null ? "page" : name.replaceFirst("^static_", "").replace('_', ' ');
		b.append("<html><head><title>").append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
		if ("static_login".equals(name)) {
			b.append("<form onsubmit=\"window.Papaya.login_pwd_md5_(this.phone.value, this.pwd.value, 0); return false;\">")
					.append("<input name=\"phone\"/><input name=\"pwd\" type=\"password\"/><input type=\"submit\" value=\"Login\"/></form>");
		} else if (name != null && name.startsWith("static_gamelobby")) {
			for (StandInServer.Game g : server.games.values()) {
				b.append("<p>").append(esc(g.name)).append(" <a href=\"papaya://playnow~").append(g.id).append("\">Play now</a>")
						.append(" <a href=\"papaya://playsinglegame~").append(g.id).append("\">Play alone</a></p>");
			}
		} else if (name != null && name.startsWith("static_")) {
			b.append("<div id=\"data\"></div><script>function ppy_onAjaxFinished(id, ok) {")
					.append(" if (ok) document.getElementById(id).innerHTML = window.Papaya.ajaxGet_convert_(id, 0); }")
					.append(" window.Papaya.ajaxStart_url_callback_('data', '").append(name.substring(7)).append("', 1);</script>");
		} else if (me != null && "home".equals(name)) {
			b.append("<p>Welcome, ").append(esc(me.nickname)).append("</p>");
		} else if (me != null && "friends".equals(name)) {
			b.append("<ul>");
			for (int f : me.friends) {
				StandInServer.Account a = server.accounts.get(f);
				if (a != null) {
					b.append("<li><a href=\"papaya://startchat?").append(f).append("\">").append(esc(a.nickname)).append("</a> ")
							.append(server.isOnline(f) ? "online" : "offline").append("</li>");
				}
			}
			b.append("</ul>");
		} else if ("mycircles".equals(name)) {
			for (StandInServer.Room r : server.rooms.values()) {
				b.append("<p>").append(esc(r.name)).append(" (").append(r.members.size()).append("/").append(r.capacity).append(")</p>");
			}
			for (StandInServer.Group g : server.groups.values()) {
				if (me != null && StandInServer.contains(g.members, me.userID)) {
					b.append("<p>").append(esc(g.name)).append(": ").append(esc(g.description)).append("</p>");
				}
			}
		}
		return b.append("</body></html>").toString();
	}

	/**
	 * The page data's version, and the static pages changed since the client's version as name and
	 * type pairs.
	 */
	private JSONObject pageUpdates(int since) throws Exception {
		JSONArray updates = new JSONArray();
		for (Map.Entry<String, Integer> e : server.pages.entrySet()) {
			if (e.getValue() > since) {
				updates.put(e.getKey()).put(1);
			}
		}
		return new JSONObject().put("version", server.pagesVersion()).put("updates", updates);
	}

	/**
	 * [400, url, redirect, status, body] for a URL fetched from this HTTP side.
	 */
	Vector<Object> fetchForSocket(String url, StandInServer.Account me) {
		try {
			URI uri = new URI(url);
			Reply r = route(uri.getPath(), params(uri.getRawQuery()), me, null);
			return StandInServer.vec(400, url, null, r.status, r.body);
		} catch (Exception e) {
			return StandInServer.vec(400, url, null, 500, new byte[0]);
		}
	}

	private JSONArray offlineNotifications(int uid) {
		JSONArray list = new JSONArray();
		int unread = 0;
		for (StandInServer.Logged l : server.log) {
			if (!l.group && l.to == uid) {
				unread++;
			}
		}
		if (unread > 0 && !server.isOnline(uid)) {
			list.put(new JSONArray().put("chat").put("Papaya").put(unread + " new messages").put(unread));
		}
		return list;
	}

	private JSONObject checkin(Map<String, String> q) throws Exception {
		StandInServer.Account a = server.accountsByPhone.get(q.get("user"));
		JSONObject r = new JSONObject();
		if (a == null || !IOUtils.md5(a.password).equals(q.get("pwd"))) {
			return r.put("res", 0).put("title", "Check-in failed");
		}
		String key = a.userID + "/" + q.get("appkey");
		int score;
		synchronized (checkins) {
			score = (checkins.containsKey(key) ? checkins.get(key) : 0) + 10;
			checkins.put(key, score);
		}
		return r.put("res", 1).put("title", a.nickname + " checked in").put("score", score).put("package", q.get("appkey"))
				.put("html", "<p>" + esc(a.nickname) + ": " + score + " seeds</p>");
	}

	/**
	 * An update package, with Range support: its bytes are made from its name.
	 */
	private Reply download(String name, String range) {
		byte[] apk = new byte[64 * 1024];
		byte[] seed = LangUtils.utf8_encode(name);
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) (seed[i % seed.length] + i);
		}
		if (range != null && range.startsWith("bytes=")) {
			int from = LangUtils.parseInt(range.substring(6, range.indexOf('-')), 0);
			Reply r = bytes(java.util.Arrays.copyOfRange(apk, Math.min(from, apk.length), apk.length));
			r.status = 206;
			r.type = "x;bytes " + from + "-" + (apk.length - 1) + "/" + apk.length;
			return r;
		}
		return bytes(apk);
	}

	/**
	 * The offer API: x is the request JSON, encrypted or plain; the answer is plain JSON.
	 */
	private String offer(Map<String, String> q) throws Exception {
		JSONObject req = new JSONObject(new PbeCipher("PBE_PASSPHRASE", new byte[8], 1).decrypt(q.get("x")));
		String action = req.optString("action");
		JSONObject r = new JSONObject().put("status", 1);
		if ("list".equals(action) || "status".equals(action)) {
			int page = req.optInt("page");
			int pages = Math.max(1, (server.games.size() + 1) / 2);
			JSONArray offers = new JSONArray();
			int i = 0;
			for (StandInServer.Game g : server.games.values()) {
				if (i++ / 2 == page) {
					offers.put(new JSONObject().put("offer_key", "game" + g.id).put("name", g.name).put("brief", "Play " + g.name)
							.put("description", "Install and play " + g.name).put("bonus", "+" + (10 * g.id)).put("icon", "icon.png")
							.put("status", "status".equals(action) ? 0 : -1));
				}
			}
			r.put("type", req.optInt("type")).put("page", page).put("total_page", pages).put("currency", "papayas").put("offers", offers);
		} else if ("accept_encrypted".equals(action) || "sr_accept".equals(action)) {
			// an offer of a game it has ("game12", "sr12"); its bonus is the user's credit
			String key = req.optString("offer_key", req.optString("sr_oid"));
			StandInServer.Game g = server.games.get(LangUtils.parseInt(key.replaceFirst("^(game|sr)", ""), 0));
			if (g == null || !key.matches("(game|sr)\\d+")) {
				return r.put("status", 0).put("error", "No such offer").toString();
			}
			synchronized (credits) {
				String user = req.optString("user_id");
				credits.put(user, (credits.containsKey(user) ? credits.get(user) : 0) + (key.startsWith("sr") ? 5 : 10) * g.id);
			}
			r.put("url", "http://cn.offers.example/offer/landing?key=" + key);
		} else if ("sr_config".equals(action)) {
			r.put("app_id", req.optString("app_id")).put("url", "http://cn.offers.example/offer/sr").put("currency", "papayas")
					.put("giftcard", 0).put("showDirectOffer", 1).put("showProblems", 0).put("separator", "_");
		} else if ("query".equals(action)) {
			JSONObject payload = new JSONObject(req.optString("payload", "{}"));
			Integer credit;
			synchronized (credits) {
				credit = credits.get(payload.optString("user_id"));
			}
			r.put("result", new JSONObject().put("user_id", payload.opt("user_id")).put("credit", credit == null ? 0 : credit));
		} else if (!"logon".equals(action) && !"referrer_report".equals(action) && !"notification".equals(action)) {
			r.put("status", 0).put("error", "unknown action " + action);
		}
		return r.toString();
	}

	/**
	 * The SR offer feed, one offer a page (one a game); the first game's offer has price tiers.
	 */
	private Reply srFeed(Map<String, String> q) {
		int page = LangUtils.parseInt(q.get("page"), 0);
		StringBuilder b = new StringBuilder("<offers n_pages=\"").append(server.games.size())
				.append("\" problems_page=\"http://cn.offers.example/offer/problems\">");
		int i = 0;
		for (StandInServer.Game g : server.games.values()) {
			if (i++ == page) {
				b.append("<offer><id>sr").append(g.id).append("</id><name>").append(esc(g.name)).append("</name><description>Play ")
						.append(esc(g.name)).append("</description><icon>icon.png</icon><payout>").append(5 * g.id)
						.append("</payout><url>http://cn.offers.example/offer/landing?sr=").append(g.id).append("</url>");
				if (page == 0) {
					b.append("<price amount=\"1\" points=\"10\" text=\"1 coin\"/><price amount=\"5\" points=\"60\" text=\"5 coins\"/>");
				}
				b.append("</offer>");
			}
		}
		Reply r = new Reply(b.append("</offers>").toString());
		r.type = "text/xml";
		return r;
	}
}
