package com.jalvedex.standin;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game server, which is not available here: the POTP socket side (TCP 1237,
 * frames of a 4-byte big-endian length and util.dumps of a Vector) with login, contacts, chat,
 * rooms, groups, history, web over the socket and game tables; its HTTP side is StandInWeb.
 * Its answers come from what the client sends and from a data file of accounts, rooms, groups,
 * billing items and games (stubs/server/standin.txt). It listens on 127.0.0.1; the client
 * reaches it under the code's host names through stubs/hosts (-Djdk.net.hosts.file).
 */
public class StandInServer {
	public static final int POTP_PORT = 1237;

	static class Account {
		String phone, password, nickname;
		int userID;
		int[] friends = new int[0];
	}

	static class Room {
		int id, capacity;
		String name, rule;
		final List<Conn> members = new CopyOnWriteArrayList<Conn>();
	}

	static class Group {
		int id;
		String name, description;
		int[] members = new int[0];
	}

	static class Game {
		int id, version;
		String name;
		/** function name to its built-in calls, as the engine stand-in reads it */
		final LinkedHashMap<String, List<Object>> script = new LinkedHashMap<String, List<Object>>();
	}

	/** One relayed message, kept for the history requests (800/802). */
	static class Logged {
		int from, to;
		String name, text;
		long time;
		boolean group;
	}

	final LinkedHashMap<String, Account> accountsByPhone = new LinkedHashMap<String, Account>();
	final HashMap<Integer, Account> accounts = new HashMap<Integer, Account>();
	final LinkedHashMap<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	final LinkedHashMap<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final LinkedHashMap<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	final List<String[]> items = new ArrayList<String[]>();
	/** app packages the server knows: their type (0 game, 1 not a game, 4 first party) */
	final HashMap<String, Integer> packages = new HashMap<String, Integer>();
	/** Facebook users linked to accounts: the account's phone */
	final HashMap<String, String> facebookUsers = new HashMap<String, String>();
	/** IM accounts by "protocol/username": their password */
	final HashMap<String, String> ims = new HashMap<String, String>();
	/** static page name to the page data version it last changed at */
	final LinkedHashMap<String, Integer> pages = new LinkedHashMap<String, Integer>();
	final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	final List<Logged> log = new CopyOnWriteArrayList<Logged>();
	/** The game traffic received: [userID, message]. */
	public final List<Vector<Object>> gameLog = new CopyOnWriteArrayList<Vector<Object>>();
	final HashMap<String, Account> sessions = new HashMap<String, Account>();
	final HashMap<Integer, List<Conn>> tables = new HashMap<Integer, List<Conn>>();
	int nextTable = 1;
	final java.util.concurrent.atomic.AtomicInteger nextContact = new java.util.concurrent.atomic.AtomicInteger(5000);
	private ServerSocket serverSocket;
	public StandInWeb web;

	private static StandInServer running;

	/**
	 * Starts the stand-in once per JVM, with the data file under stubs/server.
	 */
	public static synchronized StandInServer ensureStarted() throws IOException {
		if (running == null) {
			running = new StandInServer(new File(baseDir(), "server/standin.txt"));
			running.start(POTP_PORT, StandInWeb.HTTP_PORT);
		}
		return running;
	}

	static File baseDir() {
		File d = new File("stubs");
		return d.isDirectory() ? d : new File(System.getProperty("standin.stubs", "stubs"));
	}

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("stand-in server listening on 127.0.0.1:" + POTP_PORT + " and :" + StandInWeb.HTTP_PORT);
	}

	public StandInServer(File dataFile) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
		String line;
		Game game = null;
		while ((line = in.readLine()) != null) {
			String[] f = line.trim().split("\t");
			if (f[0].length() == 0 || f[0].startsWith("#")) {
				continue;
			}
			if ("account".equals(f[0])) {
				Account a = new Account();
				a.phone = f[1];
				a.password = f[2];
				a.userID = Integer.parseInt(f[3]);
				a.nickname = f[4];
				a.friends = ints(f.length > 5 ? f[5] : "");
				accountsByPhone.put(a.phone, a);
				accounts.put(a.userID, a);
			} else if ("room".equals(f[0])) {
				Room r = new Room();
				r.id = Integer.parseInt(f[1]);
				r.name = f[2];
				r.capacity = Integer.parseInt(f[3]);
				r.rule = f[4];
				rooms.put(r.id, r);
			} else if ("group".equals(f[0])) {
				Group g = new Group();
				g.id = Integer.parseInt(f[1]);
				g.name = f[2];
				g.description = f[3];
				g.members = ints(f[4]);
				groups.put(g.id, g);
			} else if ("page".equals(f[0])) {
				pages.put(f[1], Integer.valueOf(f[2]));
			} else if ("package".equals(f[0])) {
				packages.put(f[1], Integer.valueOf(f[2]));
			} else if ("facebook".equals(f[0])) {
				facebookUsers.put(f[1], f[2]);
			} else if ("im".equals(f[0])) {
				ims.put(f[1] + "/" + f[2], f[3]);
			} else if ("item".equals(f[0])) {
				items.add(new String[] { f[1], f[2] });
			} else if ("game".equals(f[0])) {
				game = new Game();
				game.id = Integer.parseInt(f[1]);
				game.name = f[2];
				game.version = f.length > 3 ? Integer.parseInt(f[3]) : 1;
				games.put(game.id, game);
			} else if ("func".equals(f[0]) && game != null) {
				// func <name> <built-in number> <args...>: one built-in call of a script function
				List<Object> calls = game.script.get(f[1]);
				if (calls == null) {
					calls = new Vector<Object>();
					game.script.put(f[1], calls);
				}
				Vector<Object> call = new Vector<Object>();
				for (int i = 2; i < f.length; i++) {
					call.add(f[i].matches("-?\\d+") ? (Object) Integer.valueOf(f[i]) : f[i]);
				}
				calls.add(call);
			}
		}
		in.close();
	}

	private static int[] ints(String s) {
		if (s.length() == 0) {
			return new int[0];
		}
		String[] p = s.split(",");
		int[] r = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			r[i] = Integer.parseInt(p[i].trim());
		}
		return r;
	}

	public void start(int potpPort, int httpPort) throws IOException {
		serverSocket = new ServerSocket(potpPort, 50, InetAddress.getByName("127.0.0.1"));
		web = new StandInWeb(this, httpPort);
		Thread t = new Thread("standin-accept") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Conn c = new Conn(serverSocket.accept());
						conns.add(c);
						c.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
		web.stop();
		for (Conn c : conns) {
			c.close();
		}
	}

	synchronized Account accountOfSession(String sid) {
		return sid == null ? null : sessions.get(sid);
	}

	int pagesVersion() {
		int version = 0;
		for (int v : pages.values()) {
			version = Math.max(version, v);
		}
		return version;
	}

	boolean isOnline(int userID) {
		return !connsOf(userID).isEmpty();
	}

	List<Conn> connsOf(int userID) {
		List<Conn> r = new ArrayList<Conn>();
		for (Conn c : conns) {
			if (c.account != null && c.account.userID == userID) {
				r.add(c);
			}
		}
		return r;
	}

	static Vector<Object> vec(Object... values) {
		return new Vector<Object>(Arrays.asList(values));
	}

	/** A client connection. */
	class Conn extends Thread {
		final Socket socket;
		Account account;
		final int sid = LangUtils.RANDOM.nextInt(1 << 20) + 1;
		int table;
		/** the game being played */
		int game;
		private final OutputStream out;

		Conn(Socket socket) throws IOException {
			super("standin-conn");
			setDaemon(true);
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(Vector<Object> v) {
			byte[] data = util.dumps(v);
			try {
				out.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
				out.write(data);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			IOUtils.close(socket);
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					Object o = util.loads(frame);
					if (o instanceof Vector) {
						handle((Vector<?>) o);
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				conns.remove(this);
				leaveAll();
				close();
			}
		}

		private void leaveAll() {
			for (Room r : rooms.values()) {
				if (r.members.remove(this)) {
					for (Conn m : r.members) {
						m.send(vec(25, r.id, vec("logout", account.userID, 0, account.nickname, sid, 0)));
					}
				}
			}
			leaveTable();
			if (account != null && !isOnline(account.userID)) {
				for (int f : account.friends) {
					for (Conn c : connsOf(f)) {
						c.send(vec(14, account.userID));
					}
				}
			}
		}

		void handle(Vector<?> v) {
			int cmd = LangUtils.sgetInt(v, 0);
			if (cmd != 0 && cmd != 400 && cmd != 10001 && account == null) {
				return;
			}
			switch (cmd) {
			case 0:
				login(v);
				break;
			case 10001: { // [10001, token]: Facebook sign-in, answered with the linked account's login
				String token = LangUtils.nullAsEmpty((String) LangUtils.sget(v, 1));
				Account a = accountsByPhone.get(facebookUsers.get(token.replaceFirst("^standin-(.*)-[0-9a-f]+$", "$1")));
				if (a == null) {
					send(vec(0, 3, "This Facebook account is not linked to an account"));
				} else {
					send(vec(10001, 1, a.phone, IOUtils.md5(a.password)));
				}
				break;
			}
			case 6: // [6, -1, uid, msg, time]
				if (LangUtils.sgetInt(v, 1) == -1) {
					relayToUser(LangUtils.sgetInt(v, 2), (String) v.get(3), LangUtils.longValue(v.get(4), System.currentTimeMillis()));
				}
				break;
			case 22: // [22, roomID, msg]; at a game table, the table's chat (41)
				if (table != 0 && LangUtils.sgetInt(v, 1) == table) {
					tableChat((String) v.get(2));
				} else {
					relayToRoom(LangUtils.sgetInt(v, 1), (String) v.get(2));
				}
				break;
			case 406: // [406, gameID, lang, local version]: the game's files
				send(gameFiles(LangUtils.sgetInt(v, 1), (String) v.get(2)));
				break;
			case 27: // [27, roomID]: join a room (a page's potpSend)
				joinRoom(LangUtils.sgetInt(v, 1));
				break;
			case 34: // [34, roomID]: leave a room
				leaveRoom(LangUtils.sgetInt(v, 1));
				break;
			case 32: // [32, sid, msg, time]
				relayPrivate(LangUtils.sgetInt(v, 1), (String) v.get(2), LangUtils.longValue(v.get(3), System.currentTimeMillis()));
				break;
			case 308: // [308, groupID, msg, time]
				relayToGroup(LangUtils.sgetInt(v, 1), (String) v.get(2), LangUtils.longValue(v.get(3), System.currentTimeMillis()));
				break;
			case 305: // [305, groupID, 0]: the members
				members(LangUtils.sgetInt(v, 1));
				break;
			case 303: // [303, groupID]: leave a group
				leaveGroup(LangUtils.sgetInt(v, 1));
				break;
			case 7: // [7, -1, userID or -2, groupID, jpeg, format]: a photo in chat, relayed as its link
				if (LangUtils.sgetInt(v, 1) == -1 || LangUtils.sgetInt(v, 1) == -2) {
					String link = "http://cn.gameserver.example/a/record/" + web.keep((byte[]) v.get(3));
					if (LangUtils.sgetInt(v, 1) == -1) {
						relayToUser(LangUtils.sgetInt(v, 2), link, System.currentTimeMillis());
					} else {
						relayToGroup(LangUtils.sgetInt(v, 2), link, System.currentTimeMillis());
					}
				}
				break;
			case 4: { // [4, protocol, username, password]: an IM account signs in, answered [5, imID, protocol, username]
				boolean known = LangUtils.equal(ims.get(LangUtils.sgetInt(v, 1) + "/" + v.get(2)), v.get(3));
				send(vec(5, known ? LangUtils.RANDOM.nextInt(1 << 20) + 1 : -1, v.get(1), v.get(2)));
				break;
			}
			case 1: { // [1, ui...]: contacts added, answered [1, (contactID, userID of the phone's account or 0)...]
				Vector<Object> ids = vec(1);
				for (int i = 1; i < v.size(); i++) {
					Account a = accountsByPhone.get(((java.util.Map<?, ?>) v.get(i)).get(7));
					ids.add(nextContact.incrementAndGet());
					ids.add(a == null ? 0 : a.userID);
				}
				send(ids);
				break;
			}
			case 71: { // [71, screen, uploadID, jpeg, format]: a picture upload
				int picture = web.keep((byte[]) v.get(3));
				send(vec(71, v.get(1), v.get(2), picture, "http://cn.gameserver.example/a/record/" + picture));
				break;
			}
			case 800:
				history(LangUtils.sgetInt(v, 1), LangUtils.sgetLong(v, 2, -1), false);
				break;
			case 802:
				history(LangUtils.sgetInt(v, 1), LangUtils.sgetLong(v, 2, -1), true);
				break;
			case 801:
				send(vec(801, LangUtils.sgetInt(v, 1), toggleBlock(LangUtils.sgetInt(v, 1)) ? 1 : 0));
				break;
			case 400:
				send(web.fetchForSocket((String) v.get(1), account));
				break;
			case 502: {
				Vector<Object> reply = vec(502);
				for (String[] item : items) {
					reply.add(item[0]);
					reply.add(item[1]);
				}
				send(reply);
				break;
			}
			case 66: // play now: any table of the game with room, else a new one
			case 65: // join table
				joinTable(LangUtils.sgetInt(v, 1), cmd == 65);
				break;
			case 56: // [56, 0, gameID(, md5)]: a single game
				if (LangUtils.sgetInt(v, 1) == 0) {
					startGame(LangUtils.sgetInt(v, 2), 0, new Conn[] { this }, (String) LangUtils.sget(v, 3));
				}
				break;
			case 35:
				leaveTable();
				break;
			case 15: // room traffic of a game: [15, room, args...] to the other players as 22
			case 58:
			case 68:
			case 72:
			case 73:
				gameTraffic(cmd, v);
				break;
			default:
				// 77, 82, 112, 9999 and the rest need no answer
				break;
			}
		}

		private void login(Vector<?> v) {
			Account a = accountsByPhone.get(LangUtils.sget(v, 3, ""));
			byte[] pass = (byte[]) LangUtils.sget(v, 4);
			if (a == null || pass == null || !IOUtils.md5(a.password).equals(LangUtils.utf8String(pass, ""))) {
				send(vec(0, 3, "Wrong phone number or password"));
				return;
			}
			account = a;
			String session = Long.toHexString(LangUtils.RANDOM.nextLong() & Long.MAX_VALUE);
			synchronized (StandInServer.this) {
				sessions.put(session, a);
			}
			send(vec(0, session, null, a.nickname, null, null, null, null, null, a.userID));
			// contacts: (contactID, userID, ui) for each friend
			Vector<Object> contacts = new Vector<Object>();
			Vector<Object> online = vec(13);
			for (int f : a.friends) {
				Account fa = accounts.get(f);
				if (fa != null) {
					HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
					ui.put(1, fa.nickname);
					ui.put(7, fa.phone);
					contacts.add(f);
					contacts.add(f);
					contacts.add(ui);
					if (isOnline(f)) {
						online.add(f);
					}
					for (Conn c : connsOf(f)) {
						c.send(vec(13, a.userID));
					}
				}
			}
			send(vec(2, 1, new int[0], contacts));
			send(online);
			send(vec(322, "friends", String.valueOf(online.size() - 1)));
			Vector<Object> roomList = new Vector<Object>();
			for (Room r : rooms.values()) {
				roomList.add(vec(r.id, r.name, r.members.size(), r.capacity, 0, 0, r.rule));
			}
			send(vec(90, roomList));
			Vector<Object> groupList = vec(300);
			for (Group g : groups.values()) {
				if (contains(g.members, a.userID)) {
					groupList.add(vec(g.id, g.members[0] == a.userID ? 1 : 0, 0, g.name, 0, g.members.length, g.description, 0));
				}
			}
			send(groupList);
			send(vec(107, pagesVersion()));
		}

		private void members(int groupID) {
			Group g = groups.get(groupID);
			Vector<Object> reply = vec(305, groupID);
			for (int i = 0; g != null && i < g.members.length; i++) {
				Account a = accounts.get(g.members[i]);
				reply.add(vec(a.userID, a.nickname, isOnline(a.userID) ? 1 : 0, i == 0 ? 1 : 0));
			}
			send(reply);
		}

		private void leaveGroup(int groupID) {
			Group g = groups.get(groupID);
			if (g == null || !contains(g.members, account.userID)) {
				send(vec(303, groupID, 1, "Not a member"));
				return;
			}
			int[] left = new int[g.members.length - 1];
			for (int i = 0, j = 0; i < g.members.length; i++) {
				if (g.members[i] != account.userID) {
					left[j++] = g.members[i];
				}
			}
			g.members = left;
			send(vec(303, groupID, 0, null));
			send(vec(306, groupID));
			for (int m : g.members) {
				for (Conn c : connsOf(m)) {
					c.send(vec(317, groupID, account.nickname + " left the group"));
				}
			}
		}

		private Logged logged(int to, String text, long time, boolean group) {
			Logged l = new Logged();
			l.from = account.userID;
			l.name = account.nickname;
			l.to = to;
			l.text = text;
			l.time = time;
			l.group = group;
			log.add(l);
			return l;
		}

		private void echo(Vector<Object> v) {
			for (Conn c : connsOf(account.userID)) {
				if (c != this) {
					c.send(v);
				}
			}
		}

		private void relayToUser(int to, String msg, long time) {
			if (blocked(to, account.userID)) {
				return;
			}
			logged(to, msg, time, false);
			for (Conn c : connsOf(to)) {
				c.send(vec(3, account.userID, msg, 0, String.valueOf(time), 0));
			}
			echo(vec(11, -1, to, msg, time));
		}

		private void relayToRoom(int roomID, String msg) {
			Room r = rooms.get(roomID);
			if (r != null && r.members.contains(this)) {
				for (Conn c : r.members) {
					if (c != this) {
						c.send(vec(26, roomID, account.userID, account.nickname, msg, 0, System.currentTimeMillis()));
					}
				}
			}
		}

		private void joinRoom(int roomID) {
			Room r = rooms.get(roomID);
			if (r == null || r.members.contains(this)) {
				return;
			}
			Vector<Object> users = new Vector<Object>();
			r.members.add(this);
			for (Conn c : r.members) {
				users.add(vec(c.account.userID, 0, c.account.nickname, 0, c.sid, 0));
				if (c != this) {
					c.send(vec(25, roomID, vec("login", account.userID, 0, account.nickname, sid, 0)));
				}
			}
			send(vec(27, roomID, users));
		}

		private void leaveRoom(int roomID) {
			Room r = rooms.get(roomID);
			if (r != null && r.members.remove(this)) {
				for (Conn c : r.members) {
					c.send(vec(25, roomID, vec("logout", account.userID, 0, account.nickname, sid, 0)));
				}
			}
		}

		private void relayPrivate(int toSid, String msg, long time) {
			for (Conn c : conns) {
				if (c.sid == toSid && c.account != null) {
					c.send(vec(37, sid, account.userID, account.nickname, vec(-1, msg), 0, time));
				}
			}
		}

		private void relayToGroup(int groupID, String msg, long time) {
			Group g = groups.get(groupID);
			if (g == null || !contains(g.members, account.userID)) {
				return;
			}
			logged(groupID, msg, time, true);
			for (int m : g.members) {
				for (Conn c : connsOf(m)) {
					if (c.account.userID != account.userID) {
						c.send(vec(309, groupID, vec(account.userID, account.nickname, msg, 0, String.valueOf(time))));
					}
				}
			}
			echo(vec(11, -2, groupID, msg, time));
		}

		/**
		 * Up to 20 messages before the given time (any time when it is negative), newest first;
		 * the last field is the oldest row's time, "-1" when there are no rows.
		 */
		private void history(int id, long before, boolean group) {
			Vector<Object> rows = new Vector<Object>();
			long oldest = -1;
			for (int i = log.size() - 1; i >= 0 && rows.size() < 20; i--) {
				Logged l = log.get(i);
				boolean mine = group ? l.group && l.to == id
						: !l.group && ((l.from == id && l.to == account.userID) || (l.from == account.userID && l.to == id));
				if (!mine || (before >= 0 && l.time >= before)) {
					continue;
				}
				rows.add(group ? vec(0, l.from, l.name, l.text, String.valueOf(l.time))
						: vec(l.from == account.userID ? 0 : 1, l.text, String.valueOf(l.time)));
				oldest = l.time;
			}
			String last = String.valueOf(oldest);
			send(group ? vec(802, id, rows, last) : vec(800, id, rows, last, 0));
		}

		private boolean toggleBlock(int userID) {
			synchronized (blocks) {
				String key = account.userID + ">" + userID;
				if (!blocks.remove(key)) {
					blocks.add(key);
					return true;
				}
				return false;
			}
		}

		// ---- game tables ----

		private void joinTable(int id, boolean byTable) {
			leaveTable();
			synchronized (tables) {
				int tableID = byTable ? id : -1;
				if (!byTable) {
					for (java.util.Map.Entry<Integer, List<Conn>> e : tables.entrySet()) {
						if (e.getKey() / 1000 == id && e.getValue().size() < 2) {
							tableID = e.getKey();
						}
					}
					if (tableID < 0) {
						tableID = id * 1000 + nextTable++;
					}
				}
				List<Conn> players = tables.get(tableID);
				if (players == null) {
					players = new ArrayList<Conn>();
					tables.put(tableID, players);
				}
				players.add(this);
				table = tableID;
				send(vec(40, tableID));
				if (players.size() == 2) {
					startGame(tableID / 1000, tableID, players.toArray(new Conn[0]), null);
				}
			}
		}

		private void leaveTable() {
			synchronized (tables) {
				List<Conn> players = tables.get(table);
				if (players != null) {
					players.remove(this);
					if (players.isEmpty()) {
						tables.remove(table);
					}
				}
				table = 0;
			}
		}

		/**
		 * 15 and 73 reach the other players as 22, a unicast score (58) as their foe's score (55);
		 * 68 keeps a best score and ends the single game with it (65), and 72 is answered with the
		 * asked player's best score (79).
		 */
		private void gameTraffic(int cmd, Vector<?> v) {
			gameLog.add(vec(account.userID, v));
			int room = LangUtils.sgetInt(v, 1);
			if (cmd == 68) {
				String key = account.userID + "/" + game;
				int best;
				synchronized (scores) {
					best = Math.max(LangUtils.sgetInt(v, 2), scores.containsKey(key) ? scores.get(key) : 0);
					scores.put(key, best);
				}
				send(vec(65, room, best));
				return;
			}
			if (cmd == 72) {
				room = LangUtils.sgetInt(v, 3);
				Integer best;
				synchronized (scores) {
					best = scores.get(LangUtils.stringValue(v.get(1)) + "/" + LangUtils.sgetInt(v, 2));
				}
				send(vec(79, room, best == null ? 0 : best));
				return;
			}
			Vector<Object> out = cmd == 58 ? vec(55, room, LangUtils.sgetInt(v, 3)) : vec(22, room);
			if (cmd != 58) {
				out.addAll(v.subList(2, v.size()));
			}
			List<Conn> players;
			synchronized (tables) {
				players = tables.get(table);
			}
			for (Conn c : players == null ? new ArrayList<Conn>() : players) {
				if (c != this) {
					c.send(out);
				}
			}
		}

		/** A chat line at this game table reaches every player there as 41. */
		private void tableChat(String msg) {
			List<Conn> players;
			synchronized (tables) {
				players = tables.get(table);
			}
			for (Conn c : players == null ? new ArrayList<Conn>() : players) {
				c.send(vec(41, table, vec(-1, account.nickname + ": " + msg)));
			}
		}
	}

	final java.util.Set<String> blocks = new java.util.HashSet<String>();
	/** best scores by "userID/gameID" */
	final HashMap<String, Integer> scores = new HashMap<String, Integer>();

	boolean blocked(int owner, int userID) {
		synchronized (blocks) {
			return blocks.contains(owner + ">" + userID);
		}
	}

	static boolean contains(int[] a, int v) {
		for (int i : a) {
			if (i == v) {
				return true;
			}
		}
		return false;
	}

	/**
	 * [406, gameID, lang, version, (path, type 0, size)...] for the files under res/GAMEID, which
	 * /a/getgameresource serves.
	 */
	Vector<Object> gameFiles(int gameID, String lang) {
		Game game = games.get(gameID);
		Vector<Object> files = new Vector<Object>();
		File[] list = new File(baseDir(), "server/res/" + gameID).listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			files.add(gameID + "/" + list[i].getName());
			files.add(0);
			files.add((int) list[i].length());
		}
		return vec(406, gameID, lang, game == null ? -1 : game.version, files);
	}

	/**
	 * Sends each player the game-start message 121 with the game's stand-in script.
	 */
	void startGame(int gameID, int room, Conn[] players, String cachedMd5) {
		Game game = games.get(gameID);
		if (game == null) {
			for (Conn c : players) {
				c.send(vec(52, gameID));
			}
			return;
		}
		String[] names = new String[players.length];
		String[] ids = new String[players.length];
		for (int i = 0; i < players.length; i++) {
			names[i] = players[i].account.nickname;
			ids[i] = String.valueOf(players[i].account.userID);
		}
		byte[] script = util.dumps(game.script);
		if (IOUtils.md5(script).equals(cachedMd5)) {
			script = null; // the client's copy is current
		}
		for (Conn c : players) {
			c.game = gameID;
			c.send(vec(121, null, room, c.account.userID, names, ids, script, gameID, null, players.length == 1 ? 2 : 4, 0));
		}
	}
}
