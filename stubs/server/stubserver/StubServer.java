/*
 * Stand-in for the app's own server, which cannot be had here. Written from the app's callers
 * (the request fields they send and the reply fields their parse code reads), JDK only.
 * It keeps users, events, memberships with location sharing, positions, chats, reports and
 * uploaded files in memory while it runs, and answers the place text search from a data file.
 *
 * Start: java -cp <classes> stubserver.StubServer [port]   (default port 8085, 127.0.0.1 only)
 * In tests: StubServer s = StubServer.start(0); ... s.port() ... s.stop();  (a fresh state per start)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	static final String OK = "SUCCESS", FAIL = "FAILURE";
	static final long MINUTE = 60_000L;
	static final double REACH_METRES = 100;
	static final List<String[]> PLACES = load("places.txt"), FAQS = load("faqs.txt");

	public static class User {
		public final String id;
		public String name = "", phone = "", email = "", image = "", token, deviceToken = "", deviceType = "";
		public Double lat, lng;
		User(String id) { this.id = id; }
	}
	/** One member's location sharing in one event: "30", "45", "reach", "on", "off" or "" (never set). */
	public static class Share {
		public String duration = "";
		public long setAt;
		public boolean reached;
	}
	public static class Event {
		public final String id;
		public String userId, code, name, venue, latitude, longitude, date, time, setreminder, chatStatus, timezone, syn,
				image = "", createdOn;
		/** Organiser first, then guests. */
		public final Map<String, Share> members = new LinkedHashMap<>();
		Event(String id) { this.id = id; }
	}
	static class Upload {
		final String filename; final byte[] data;
		Upload(String filename, byte[] data) { this.filename = filename; this.data = data; }
	}
	static class Form {
		final Map<String, String> text = new HashMap<>();
		final Map<String, Upload> files = new HashMap<>();
		String get(String k) { return text.getOrDefault(k, "").trim(); }
		/** A repeated field keeps its first non-empty value. */
		void put(String k, String v) { if (text.getOrDefault(k, "").isEmpty()) text.put(k, v); }
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Event> events = new LinkedHashMap<>();
	/** Chat messages and reports, each a map of the fields stored (chats: eventId, userId, name, message, time). */
	public final List<Map<String, String>> chats = new ArrayList<>(), reports = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>();
	/** Tests may replace the clock to step past sharing durations. */
	public volatile LongSupplier clock = System::currentTimeMillis;
	HttpServer http;
	int nextUser = 1, nextEvent = 1, nextFile = 1;

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("StubServer listening on http://localhost:" + s.port() + "/");
	}

	/** Starts a server with fresh state on 127.0.0.1; port 0 picks a free port. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public void stop() { http.stop(0); }

	public int port() { return http.getAddress().getPort(); }

	synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Form form = new Form();
			parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
			if (path.startsWith("/api/")) {
				parseBody(ex, form);
				Map<String, Object> reply = api(path.substring(5), form);
				send(ex, reply == null ? 404 : 200, json(reply == null ? fail("Unknown method") : reply));
			} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				byte[] data = files.get(path.substring(7));
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
			} else if (path.equals("/place/textsearch/json")) {
				send(ex, 200, json(placeSearch(form.get("query"), form.get("location"))));
			} else {
				send(ex, 404, json(fail("Not found")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, json(fail("Server error: " + e)));
		} finally {
			ex.close();
		}
	}

	/** Returns null for an unknown method. */
	Map<String, Object> api(String method, Form f) {
		if (method.equals("login")) return login(f);
		if (!Arrays.asList("invitation", "addfriend", "deleteEvent", "createEvent", "editEvent", "friendlist",
				"addUserInevent", "removeUserfromevent", "visibleUser", "editProfile", "faqs", "bugReport",
				"updateLocation", "eventLocations", "sendMessage").contains(method)) return null;
		User me = null;
		for (User u : users.values()) if (u.token.equals(f.get("token"))) me = u;
		// The FAQ is offered to logged-out users too.
		if (me == null && !method.equals("faqs")) return fail("Your session has expired. Please log in again.");
		switch (method) {
		case "invitation": {
			List<Object> sent = new ArrayList<>(), received = new ArrayList<>();
			for (Event e : events.values()) {
				// Events 7 hours or more past their time are over: the app keeps them as drafts.
				if (Long.parseLong(e.timezone) + 7 * 60 * MINUTE <= now()) continue;
				if (e.userId.equals(me.id)) sent.add(eventJson(e, me));
				else if (e.members.containsKey(me.id)) received.add(eventJson(e, me));
			}
			return ok("Invites", "Invites", List.of(map("Sentinvite", sent), map("Recieveinvite", received)));
		}
		case "addfriend": {
			Event e = byCode(f.get("code"));
			if (e == null) return fail("No event found for this code.");
			if (e.userId.equals(me.id)) return fail("This is your own event.");
			e.members.putIfAbsent(me.id, new Share());
			return ok("You have joined the event.", "Invites", eventJson(e, me));
		}
		case "createEvent": {
			String code = f.get("code");
			if (f.get("name").isEmpty()) return fail("Please enter the event name.");
			if (code.isEmpty()) return fail("Please enter an invite code.");
			if (byCode(code) != null) return fail("This invite code is already in use. Please choose another one.");
			Event e = new Event(String.valueOf(nextEvent++));
			e.userId = me.id;
			e.code = code;
			e.createdOn = gmt(now());
			e.members.put(me.id, new Share());
			fill(e, f);
			events.put(e.id, e);
			addMembers(e, f.get("friend"));
			return ok("Event created.", "eventInfo", eventJson(e, me));
		}
		case "editEvent": {
			Event e = events.get(f.get("eventId"));
			if (e == null) return fail("This event no longer exists.");
			if (!e.userId.equals(me.id)) return fail("Only the organiser can edit this event.");
			fill(e, f);
			addMembers(e, f.get("friend"));
			return ok("Event updated.", "eventInfo", eventJson(e, me));
		}
		case "addUserInevent": {
			Event e = events.get(f.get("eventid"));
			if (e == null) return fail("This event no longer exists.");
			if (!e.userId.equals(me.id)) return fail("Only the organiser can invite to this event.");
			if (f.get("friend").isEmpty()) return fail("No friends were chosen.");
			return ok(addMembers(e, f.get("friend")) + " friend(s) invited.");
		}
		case "removeUserfromevent": {
			Event e = events.get(f.get("eventId"));
			String id = f.get("friendId");
			if (e == null) return fail("This event no longer exists.");
			if (!e.userId.equals(me.id)) return fail("Only the organiser can remove people.");
			if (id.equals(me.id)) return fail("The organiser cannot be removed.");
			if (e.members.remove(id) == null) return fail("This person is not in the event.");
			return ok("Removed from the event.");
		}
		case "deleteEvent": {
			// Deleting an event that is already gone succeeds, so the app can drop its stale copy.
			Event e = events.get(f.get("eventId"));
			if (e != null && e.userId.equals(me.id)) {
				events.remove(e.id);
				chats.removeIf(c -> c.get("eventId").equals(e.id));
			} else if (e != null) {
				e.members.remove(me.id);
			}
			return ok("Event removed.");
		}
		case "friendlist": {
			Set<String> ids = new LinkedHashSet<>();
			for (Event e : events.values()) if (e.members.containsKey(me.id)) ids.addAll(e.members.keySet());
			ids.remove(me.id);
			if (!f.get("eventid").isEmpty()) {
				Event e = events.get(f.get("eventid"));
				if (e == null) return fail("This event no longer exists.");
				ids.removeAll(e.members.keySet());
			}
			List<Object> list = new ArrayList<>();
			for (String id : ids) list.add(userJson(users.get(id)));
			return ok("Friends", "Friend", list);
		}
		case "visibleUser": {
			String d = f.get("duration");
			if (!Arrays.asList("30", "45", "reach", "on", "off").contains(d)) return fail("Unknown sharing duration.");
			Share s = share(f.get("eventId"), me);
			if (s == null) return fail("You are not in this event.");
			s.duration = d;
			s.setAt = now();
			s.reached = false;
			updateReached(me);
			return ok("Location sharing updated.");
		}
		case "updateLocation": {
			try {
				double lat = Double.parseDouble(f.get("latitude")), lng = Double.parseDouble(f.get("longitude"));
				if (!Double.isFinite(lat) || !Double.isFinite(lng)) throw new NumberFormatException();
				me.lat = lat;
				me.lng = lng;
			} catch (NumberFormatException e) {
				return fail("Invalid location.");
			}
			updateReached(me);
			return ok("Location updated.");
		}
		case "eventLocations": {
			Event e = events.get(f.get("eventId"));
			if (e == null || !e.members.containsKey(me.id)) return fail("You are not in this event.");
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Share> m : e.members.entrySet()) {
				User u = users.get(m.getKey());
				if (u != me && u.lat != null && sharingNow(m.getValue()))
					list.add(map("userId", u.id, "name", u.name, "image", u.image, "latitude", u.lat, "longitude", u.lng));
			}
			return ok("Locations", "users", list);
		}
		case "sendMessage": {
			Event e = events.get(f.get("eventId"));
			String text = f.text.getOrDefault("message", "");
			if (e == null || !e.members.containsKey(me.id)) return fail("You are not in this event.");
			if ("off".equals(e.chatStatus)) return fail("Chat is off for this event.");
			if (text.trim().isEmpty()) return fail("Please write a message.");
			String time = gmt(now());
			chats.add(map("eventId", e.id, "userId", me.id, "name", me.name, "message", text, "time", time));
			return ok("Message sent.", "time", time);
		}
		case "editProfile": {
			String name = f.get("name"), phone = f.get("phone").replaceFirst("^\\+", "");
			if (name.isEmpty()) return fail("Please enter your name.");
			for (User u : users.values())
				if (u != me && !phone.isEmpty() && digits(u.phone).equals(digits(phone)))
					return fail("This mobile number is used by another account.");
			me.name = name;
			me.phone = phone;
			if (f.files.containsKey("imageUrl")) me.image = save(f.files.get("imageUrl"), "user" + me.id);
			else if (f.get("type").equals("remove")) me.image = "";
			return ok("Profile updated.", "userInfo", userInfo(me));
		}
		case "faqs": {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < FAQS.size(); i++)
				list.add(map("id", String.valueOf(i + 1), "question", FAQS.get(i)[0], "answer", FAQS.get(i)[1]));
			return ok("FAQs", "Faq", list);
		}
		default: { // bugReport
			if (f.get("reportMessage").isEmpty()) return fail("Please write a message.");
			reports.add(map("userId", me.id, "reportType", f.get("reportType"), "reportFor", f.get("reportFor"),
					"reportMessage", f.text.get("reportMessage"), "time", gmt(now())));
			return ok("Thank you, your report has been sent.");
		}
		}
	}

	Map<String, Object> login(Form f) {
		String phone = f.get("phone").replaceFirst("^\\+", ""), email = f.get("email");
		if (phone.isEmpty() && email.isEmpty()) return fail("Please enter your mobile number or e-mail.");
		if (!phone.isEmpty() && digits(phone).isEmpty()) return fail("Please enter a valid mobile number.");
		User u = login(f.get("name"), phone, email);
		if (u == null) return fail("Please enter your name.");
		u.deviceToken = f.get("deviceToken");
		u.deviceType = f.get("deviceType");
		return ok("Logged in.", "userInfo", userInfo(u));
	}

	/** Finds the user by mobile number (digits compared) or else by e-mail, or makes one; null if neither is given or a new user has no name. */
	public synchronized User login(String name, String phone, String email) {
		if (phone.isEmpty() && email.isEmpty()) return null;
		for (User u : users.values()) {
			boolean same = !phone.isEmpty() ? digits(u.phone).equals(digits(phone)) : email.equalsIgnoreCase(u.email);
			if (same) {
				if (!name.isEmpty()) u.name = name;
				if (u.email.isEmpty()) u.email = email;
				return u;
			}
		}
		if (name.isEmpty()) return null;
		User u = new User(String.valueOf(nextUser++));
		u.name = name;
		u.phone = phone;
		u.email = email;
		u.token = UUID.randomUUID().toString();
		users.put(u.id, u);
		return u;
	}

	void fill(Event e, Form f) {
		e.name = f.get("name");
		e.venue = f.get("venue");
		e.latitude = f.get("latitude");
		e.longitude = f.get("longitude");
		e.date = f.get("date");
		e.time = f.get("time");
		e.setreminder = f.get("setreminder");
		e.chatStatus = f.get("chatStatus");
		e.timezone = f.get("timezone").isEmpty() ? "0" : f.get("timezone");
		e.syn = f.get("syn");
		// Without a file part the picture stays: the app sends an empty imageUrl text every time.
		if (f.files.containsKey("imageUrl")) e.image = save(f.files.get("imageUrl"), "event" + e.id);
	}

	/** Adds the known users of a comma list (a group's ids may come joined) and returns how many joined. */
	int addMembers(Event e, String ids) {
		int n = 0;
		for (String id : ids.split(",")) {
			id = id.trim();
			if (users.containsKey(id) && !e.members.containsKey(id)) {
				e.members.put(id, new Share());
				n++;
			}
		}
		return n;
	}

	Event byCode(String code) {
		for (Event e : events.values()) if (e.code.equals(code)) return e;
		return null;
	}

	Share share(String eventId, User u) {
		Event e = events.get(eventId);
		return e == null ? null : e.members.get(u.id);
	}

	boolean sharingNow(Share s) {
		switch (s.duration) {
		case "on": return true;
		case "30": return now() < s.setAt + 30 * MINUTE;
		case "45": return now() < s.setAt + 45 * MINUTE;
		case "reach": return !s.reached;
		default: return false;
		}
	}

	/** "reach" sharing ends once the user is within REACH_METRES of the venue. */
	void updateReached(User u) {
		if (u.lat == null) return;
		for (Event e : events.values()) {
			Share s = e.members.get(u.id);
			if (s == null || !s.duration.equals("reach")) continue;
			try {
				if (metres(u.lat, u.lng, Double.parseDouble(e.latitude), Double.parseDouble(e.longitude)) <= REACH_METRES)
					s.reached = true;
			} catch (NumberFormatException ignored) { // venue without coordinates: never reached
			}
		}
	}

	Map<String, Object> eventJson(Event e, User viewer) {
		List<Object> people = new ArrayList<>();
		for (String id : e.members.keySet()) people.add(userJson(users.get(id)));
		Share mine = e.members.get(viewer.id);
		return map("id", e.id, "code", e.code, "user_id", e.userId, "username", users.get(e.userId).name,
				"name", e.name, "date", e.date, "time", e.time, "venue", e.venue, "latitude", e.latitude,
				"longitude", e.longitude, "chatstatus", e.chatStatus, "chat_status", e.chatStatus, "imageUrl", e.image,
				"setreminder", e.setreminder, "timezone", e.timezone, "syn", e.syn, "createdOn", e.createdOn,
				"duration", mine == null ? "" : mine.duration, "InviteUser", people, "inviteFriends", people);
	}

	static Map<String, Object> userJson(User u) {
		return map("id", u.id, "name", u.name, "phone", u.phone, "email", u.email, "type", "app", "image", u.image,
				"imageUrl", u.image);
	}

	static Map<String, Object> userInfo(User u) {
		return map("userId", u.id, "Name", u.name, "Phone", u.phone, "Email", u.email, "Token", u.token, "image", u.image);
	}

	/** Keeps the upload and returns the URL it is served at. */
	String save(Upload up, String prefix) {
		String ext = up.filename.contains(".") ? up.filename.substring(up.filename.lastIndexOf('.') + 1) : "";
		String name = prefix + "_" + (nextFile++) + "." + (ext.matches("[A-Za-z0-9]{1,5}") ? ext.toLowerCase() : "jpg");
		files.put(name, up.data);
		return "http://localhost:" + port() + "/files/" + name;
	}

	/** Places whose name or address holds every word of the query, nearest to location first. */
	static Map<String, Object> placeSearch(String query, String location) {
		// Answers come only from the local places file. A place matches when its lowercased name
		// plus address contains every whitespace-separated word of the query, while the real
		// Places text search ranks matches from its own data. No key parameter is read, so
		// requests the real service would refuse with REQUEST_DENIED still get results.
		List<String[]> hits = new ArrayList<>();
		String q = query.toLowerCase(Locale.ROOT).trim();
		for (String[] p : PLACES) {
			String text = (p[0] + " " + p[1]).toLowerCase(Locale.ROOT);
			// An empty or blank query matches nothing and ends as ZERO_RESULTS, where the real
			// service answers INVALID_REQUEST.
			if (!q.isEmpty() && Arrays.stream(q.split("\\s+")).allMatch(text::contains)) hits.add(p);
		}
		String[] loc = location.split(",");
		if (loc.length == 2) {
			try {
				double lat = Double.parseDouble(loc[0].trim()), lng = Double.parseDouble(loc[1].trim());
				// With a parsable "lat,lng" location, hits are sorted purely by great-circle
				// distance. For example, a place 500 m away comes before one 2 km away whatever
				// their names. The real service only biases its ranking towards the location.
				hits.sort(Comparator.comparingDouble(p -> metres(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3]))));
			} catch (NumberFormatException ignored) {
			}
		}
		List<Object> results = new ArrayList<>();
		for (String[] p : hits) {
			String n = String.valueOf(PLACES.indexOf(p) + 1);
			results.add(map("id", "stub-place-" + n, "name", p[0], "formatted_address", p[1], "place_id", "place-" + n,
					"reference", "ref-" + n, "geometry", map("location", map("lat", Double.parseDouble(p[2]),
							"lng", Double.parseDouble(p[3]))), "types", Arrays.asList(p[4].split(","))));
		}
		// All hits come back in one reply with no next_page_token, while the real service returns
		// at most 20 results per page.
		return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
	}

	// ---- helpers ----

	long now() { return clock.getAsLong(); }

	static String gmt(long millis) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date(millis));
	}

	static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	@SuppressWarnings("unchecked")
	static <V> Map<String, V> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return (Map<String, V>) m;
	}

	static Map<String, Object> ok(String message, Object... more) {
		Map<String, Object> m = map("status", OK, "message", message);
		m.putAll(map(more));
		return m;
	}

	static Map<String, Object> fail(String message) { return map("status", FAIL, "message", message); }

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Double d) return java.math.BigDecimal.valueOf(d).toPlainString();
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder b = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			for (Map.Entry<?, ?> e : m.entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			for (Object x : c) b.append(b.length() == 0 ? "[" : ",").append(json(x));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') b.append('\\').append(ch);
			else if (ch == '\n') b.append("\\n");
			else if (ch == '\r') b.append("\\r");
			else if (ch == '\t') b.append("\\t");
			else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return b.append('"').toString();
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	static void parseUrlEncoded(String raw, Form form) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\""),
			FILENAME = Pattern.compile("(?i)[;\\s]filename=\"([^\"]*)\""),
			BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");

	/** Reads a multipart/form-data body (or a url-encoded one) into the form. */
	static void parseBody(HttpExchange ex, Form form) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		Matcher bm = BOUNDARY.matcher(type);
		if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/") || !bm.find()) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
			return;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start), headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher n = NAME.matcher(head), fn = FILENAME.matcher(head);
			if (n.find()) {
				if (fn.find()) {
					if (!fn.group(1).isEmpty() || content.length > 0) form.files.put(n.group(1), new Upload(fn.group(1), content));
				} else {
					form.put(n.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** Lines "a|b|..." of a data file next to this class (a classpath resource, else stubs/server/stubserver/data/). */
	static List<String[]> load(String name) {
		List<String[]> rows = new ArrayList<>();
		try (InputStream res = StubServer.class.getResourceAsStream("data/" + name);
			 InputStream in = res != null ? res : new FileInputStream("stubs/server/stubserver/data/" + name);
			 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; )
				if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|"));
		} catch (IOException e) {
			System.err.println("StubServer: cannot read data file " + name + ": " + e);
		}
		return rows;
	}
}
