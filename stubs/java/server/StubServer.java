/* Stand-in for the app's REST server (RestClientV1's api/v1 under its base URL), the geoplugin country
 * lookup, the storage of uploaded files and the host of the Dropbox stand-in's share links. A small
 * working server on JDK's com.sun.net.httpserver: accounts, devices, contacts and transfers in memory,
 * files in a folder; the SMS with the activation code and the GCM pushes are kept for tests and runs.
 * Start alone: java -cp <classes> server.StubServer PORT [DATA_DIR]; in-process: StubServer.start(0, dir). */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	/** Monthly transfer allowance of an account: 2 GiB. */
	public static final long QUOTA = 2L << 30;

	static class User {
		int id;
		String phone; // digits: calling code + national number
		List<Device> devices = new ArrayList<Device>();
		List<Contact> contacts = new ArrayList<Contact>();
		List<long[]> sent = new ArrayList<long[]>(); // {time, bytes}
	}

	static class Device {
		int id;
		User user;
		String name, model, systemVersion, osType, push, code, accessToken;
		boolean pub, main, confirmed;
	}

	static class Contact {
		int id, internalId;
		User owner;
		String first, last, middle, org, email;
		List<String> phones = new ArrayList<String>();
		long updated;
	}

	static class Transfer {
		int id;
		Device sender, receiver;
		String status = "pending";
		List<Object> files;
		long created;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dir;
	private final List<String[]> countries = new ArrayList<String[]>();
	private final Random random = new Random();
	private int userIds, deviceIds, contactIds, transferIds, fileIds;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();
	private final Map<String, Device> tokens = new HashMap<String, Device>();
	private final List<Transfer> transfers = new ArrayList<Transfer>();
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Map<String, List<Map<String, String>>> outbox = new HashMap<String, List<Map<String, String>>>();

	/** Starts on 127.0.0.1:port (0 = a free port), keeping uploaded files under dir/files. */
	public static StubServer start(int port, File dir) throws IOException {
		return new StubServer(port, dir);
	}

	private StubServer(int port, File dir) throws IOException {
		this.dir = dir;
		new File(dir, "files").mkdirs();
		for (String line : Files.readAllLines(new File(System.getProperty("norrezo.countries", "stubs/server/countries.tsv")).toPath())) {
			String[] f = line.split("\t");
			if (!line.startsWith("#") && f.length == 3)
				countries.add(f);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("norrezo-server").toFile();
		StubServer s = start(port, dir);
		System.out.println("NorreZo stub server at " + s.url() + " (files in " + dir + ")");
		System.out.println("App settings: -Dnorrezo.api=" + s.url() + "api/v1/ -Dnorrezo.geo=" + s.url()
				+ "json.gp -Dnorrezo.dropbox.url=" + s.url() + "dropbox/");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Points the app at this server: norrezo.api, norrezo.geo and norrezo.dropbox.url. */
	public void setAppProperties() {
		System.setProperty("norrezo.api", url() + "api/v1/");
		System.setProperty("norrezo.geo", url() + "json.gp");
		System.setProperty("norrezo.dropbox.url", url() + "dropbox/");
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last activation code "sent by SMS" to a number, e.g. "+40721234567"; null if none. */
	public synchronized String lastSmsCode(String fullPhone) {
		return sms.get(number(fullPhone));
	}

	/** Returns and clears the pushes queued for a push token, each the extras of one GCM message. */
	public synchronized List<Map<String, String>> outbox(String deviceToken) {
		List<Map<String, String>> l = outbox.remove(deviceToken);
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}

	/** Every transfer, as GET transfers shows it. */
	public synchronized List<Object> transfers() {
		List<Object> l = new ArrayList<Object>();
		for (Transfer t : transfers)
			l.add(json(t));
		return l;
	}

	/** The stored file behind a URL that POST files returned, or null. */
	public File file(String url) {
		return url.startsWith(url() + "files/") ? inside(new File(dir, "files"), decode(url.substring(url().length() + 6))) : null;
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/v1/")) {
				api(ex, path.substring(8));
			} else if (path.startsWith("/files/")) {
				serve(ex, inside(new File(dir, "files"), path.substring(7)));
			} else if (path.startsWith("/dropbox/")) {
				String d = System.getProperty("norrezo.dropbox.dir");
				serve(ex, d == null ? null : inside(new File(d), path.substring(9)));
			} else if (path.equals("/json.gp")) {
				reply(ex, 200, geo(ex));
			} else {
				reply(ex, 404, error(404, "Not found"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, error(500, String.valueOf(e)));
			} catch (Exception ignored) {
				// the reply had already begun
			}
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String route) throws IOException {
		String method = ex.getRequestMethod();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String[] p = route.split("/");
		Object out;
		synchronized (this) {
			if (method.equals("POST") && route.equals("files")) {
				out = upload(q, body);
			} else {
				Map<String, Object> b;
				try {
					b = body.length == 0 ? new HashMap<String, Object>() : map(Json.parse(new String(body, StandardCharsets.UTF_8)));
				} catch (IllegalArgumentException e) {
					b = null;
				}
				out = b == null ? error(400, "Invalid JSON") : route(method, p, q, b);
			}
		}
		// Errors travel in the body with status 200: the callers read "error_code"/"message" from it.
		reply(ex, 200, out);
	}

	private Object route(String m, String[] p, Map<String, String> q, Map<String, Object> b) {
		String r = m + " " + p[0];
		if (p.length > 1)
			r += "/" + (p[1].matches("\\d+") ? "#" : p[1]);
		if (p.length > 2)
			r += "/" + p[2];
		switch (r) {
		case "POST users": return register(b, false);
		case "POST devices": return register(b, true);
		case "PUT devices/#/activate": return activate(num(p[1]), b);
		case "PUT devices/#": return updateDevice(num(p[1]), b);
		case "DELETE devices/#": return deleteDevice(num(p[1]), q);
		case "GET devices": return listDevices(q);
		case "POST contacts/sync": return syncContacts(b);
		case "GET contacts": return listContacts(q);
		case "GET contacts/#/devices": return contactDevices(num(p[1]), q);
		case "POST transfers": return createTransfer(b);
		case "GET transfers": return listTransfers(q);
		case "GET transfers/quota": return quota(q);
		case "PUT transfers/#": return updateTransfer(num(p[1]), b);
		}
		return error(404, "Not found");
	}

	private static void reply(HttpExchange ex, int code, Object json) throws IOException {
		byte[] out = Json.write(json).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
	}

	/** Sends a file, or the part that "Range: bytes=a-b" asks for (206, the end clamped to the file). */
	private static void serve(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			reply(ex, 404, error(404, "Not found"));
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty())
				to = Math.min(to, Long.parseLong(m.group(2)));
			if (from >= len || from > to) {
				// As file stores do, the refusal carries an error body.
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				reply(ex, 416, error(416, "Requested range not satisfiable"));
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		long n = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, n > 0 ? n : -1);
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(from);
			byte[] buf = new byte[65536];
			for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k)
				out.write(buf, 0, k);
		}
	}

	/** geoplugin's answer for the caller's address (or ?ip=), from the longest matching prefix of the table. */
	private Map<String, Object> geo(HttpExchange ex) {
		String ip = query(ex.getRequestURI().getRawQuery()).get("ip");
		if (ip == null)
			ip = ex.getRemoteAddress().getAddress().getHostAddress();
		String[] best = {"", "", ""};
		for (String[] c : countries)
			if (ip.startsWith(c[0]) && c[0].length() > best[0].length())
				best = c;
		// Only the request, country code and country name are given, and both are empty when no
		// prefix matches; geoplugin's own json.gp also answers with fields such as geoplugin_city,
		// geoplugin_region, geoplugin_latitude and geoplugin_currencyCode.
		return obj("geoplugin_request", ip, "geoplugin_countryCode", best[1], "geoplugin_countryName", best[2]);
	}

	// Devices and accounts

	private Object register(Map<String, Object> b, boolean needPrefix) {
		String national = number(str(b, "phone"));
		String prefix = digits(str(b, "prefix"));
		if (national.isEmpty())
			return error(422, "Phone number can't be blank");
		if (needPrefix && prefix.isEmpty())
			return error(422, "Country prefix can't be blank");
		String phone = prefix + national;
		User u = users.get(phone);
		if (u == null) {
			u = new User();
			u.id = ++userIds;
			u.phone = phone;
			users.put(phone, u);
		}
		Map<String, Object> dv = map(b.get("device"));
		Device d = new Device();
		d.id = ++deviceIds;
		d.user = u;
		d.name = str(dv, "name");
		d.model = str(dv, "model");
		d.systemVersion = str(dv, "system_version");
		d.osType = dv.containsKey("os_type") ? str(dv, "os_type") : "android";
		d.push = pushToken(str(dv, "token"));
		d.pub = !Boolean.FALSE.equals(dv.get("public"));
		d.code = String.format("%04d", random.nextInt(10000));
		u.devices.add(d);
		devices.put(d.id, d);
		sms.put(phone, d.code);
		System.out.println("[stub server] SMS to +" + phone + ": your NorreZo activation code is " + d.code);
		return obj("id", d.id);
	}

	private Object activate(int id, Map<String, Object> b) {
		Device d = devices.get(id);
		if (d == null)
			return error(404, "Device not found");
		if (!str(b, "activation_code").trim().equals(d.code))
			return error(401, "Invalid activation code");
		if (!d.confirmed) {
			// The first activated device of a number is its account's main device.
			boolean joined = confirmed(d.user).isEmpty();
			d.main = joined;
			d.confirmed = true;
			d.accessToken = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			tokens.put(d.accessToken, d);
			for (Device o : confirmed(d.user))
				if (o != d)
					push(o, "update_devices", d.name + " was added to your devices");
			contactsChanged(d.user, joined ? " joined NorreZo" : " has a new device");
		}
		Map<String, Object> j = json(d);
		j.put("access_token", d.accessToken);
		j.put("user", obj("id", d.user.id, "phone", "+" + d.user.phone));
		return j;
	}

	/** PUT devices/{id}: the push token and/or the public flag; the access token comes under "phone". */
	private Object updateDevice(int id, Map<String, Object> b) {
		Device me = tokens.get(b.containsKey("phone") ? str(b, "phone") : str(b, "access_token"));
		if (me == null)
			return invalidToken();
		Device d = devices.get(id);
		if (d == null || d.user != me.user)
			return error(404, "Device not found");
		Map<String, Object> dv = map(b.get("device"));
		if (dv.containsKey("token"))
			d.push = pushToken(str(dv, "token"));
		if (dv.get("public") instanceof Boolean && d.pub != (Boolean) dv.get("public")) {
			d.pub = (Boolean) dv.get("public");
			for (Device o : confirmed(d.user))
				if (o != d)
					push(o, "update_devices", d.name + " is now " + (d.pub ? "public" : "private"));
			contactsChanged(d.user, " changed a device");
		}
		return json(d);
	}

	private Object deleteDevice(int id, Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		if (me == null)
			return invalidToken();
		Device d = devices.get(id);
		if (d == null || d.user != me.user)
			return error(404, "Device not found");
		push(d, "deactivate", d.name + " was deactivated");
		devices.remove(id);
		d.user.devices.remove(d);
		if (d.accessToken != null)
			tokens.remove(d.accessToken);
		for (Device o : confirmed(d.user))
			push(o, "update_devices", d.name + " was removed from your devices");
		// An account without devices is closed; its number can register anew.
		if (d.user.devices.isEmpty())
			users.remove(d.user.phone);
		if (d.confirmed)
			contactsChanged(d.user, " removed a device");
		return json(d);
	}

	private Object listDevices(Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		if (me == null)
			return invalidToken();
		List<Object> l = new ArrayList<Object>();
		for (Device d : confirmed(me.user))
			l.add(json(d));
		return page(l, q);
	}

	// Contacts

	private Object syncContacts(Map<String, Object> b) {
		Device me = tokens.get(str(b, "access_token"));
		if (me == null)
			return invalidToken();
		User u = me.user;
		List<Object> out = new ArrayList<Object>();
		for (Object v : values(b.get("contacts"))) {
			Map<String, Object> c = map(v);
			int internal = num(c.get("internal_contact_id")), id = num(c.get("id"));
			Contact k = null;
			for (Contact x : u.contacts)
				if (id > 0 ? x.id == id : x.internalId == internal)
					k = x;
			if (Boolean.TRUE.equals(c.get("_destroy"))) {
				u.contacts.remove(k);
				continue;
			}
			if (k == null) {
				k = new Contact();
				k.id = ++contactIds;
				k.owner = u;
				u.contacts.add(k);
			}
			k.internalId = internal;
			k.first = str(c, "first_name");
			k.last = str(c, "last_name");
			k.middle = str(c, "middle_name");
			k.org = str(c, "organization");
			k.email = str(c, "email");
			k.phones.clear();
			for (Object ph : values(c.get("phone_numbers_attributes")))
				if (!str(map(ph), "phone").isEmpty())
					k.phones.add(str(map(ph), "phone"));
			k.updated = System.currentTimeMillis();
			out.add(json(k));
		}
		return out;
	}

	/** GET contacts/: the account's contacts changed since "timestamp" (UTC, yyyy-MM-ddTHH:mm:ss), paged from 1. */
	private Object listContacts(Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		if (me == null)
			return invalidToken();
		long since = time(q.get("timestamp"));
		List<Object> l = new ArrayList<Object>();
		for (Contact c : me.user.contacts)
			if (c.updated >= since)
				l.add(json(c));
		return page(l, q);
	}

	private Object contactDevices(int id, Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		if (me == null)
			return invalidToken();
		for (Contact c : me.user.contacts)
			if (c.id == id)
				return devicesOf(c);
		return error(404, "Contact not found");
	}

	/** The public activated devices of the other accounts whose number is one of the contact's. */
	private List<Object> devicesOf(Contact c) {
		List<Object> l = new ArrayList<Object>();
		for (User u : users.values())
			if (u != c.owner && matches(c, u))
				for (Device d : confirmed(u))
					if (d.pub)
						l.add(json(d));
		return l;
	}

	/** Marks the contacts that hold u's number as changed and tells their owners' devices. */
	private void contactsChanged(User u, String what) {
		for (User o : users.values()) {
			if (o == u)
				continue;
			Contact hit = null;
			for (Contact c : o.contacts)
				if (matches(c, u)) {
					c.updated = System.currentTimeMillis();
					hit = c;
				}
			if (hit != null)
				for (Device d : confirmed(o))
					push(d, "update", name(hit, u) + what);
		}
	}

	private static boolean matches(Contact c, User u) {
		for (String p : c.phones) {
			String n = number(p);
			if (n.length() >= 6 && u.phone.endsWith(n))
				return true;
		}
		return false;
	}

	// Transfers and files

	/** POST transfers: files_attributes {"0": {metadata "name;size", size, url}} and recipients {"0": {device_id}}
	 * (arrays and bare ids also do); one transfer per recipient device. */
	private Object createTransfer(Map<String, Object> b) {
		Device me = tokens.get(str(b, "access_token"));
		if (me == null)
			return invalidToken();
		Map<String, Object> t = map(b.get("transfer"));
		List<Object> files = new ArrayList<Object>();
		long bytes = 0;
		for (Object v : values(t.get("files_attributes"))) {
			Map<String, Object> f = map(v);
			String url = str(f, "url"), meta = str(f, "metadata");
			String[] parts = meta.split(";");
			String name = f.containsKey("name") ? str(f, "name") : parts[0];
			long size = f.containsKey("size") ? lnum(f.get("size")) : parts.length > 1 ? lnum(parts[1]) : -1;
			if (size < 0)
				size = file(url) != null ? file(url).length() : 0;
			if (url.isEmpty() || name.isEmpty())
				return error(422, "Every file needs a name and a url");
			files.add(obj("metadata", parts.length > 1 ? meta : name + ";" + size, "url", url, "size", size));
			bytes += size;
		}
		List<Device> to = new ArrayList<Device>();
		List<Object> rs = values(t.get("recipients"));
		for (int k = 0; k < rs.size(); k++) {
			Object v = rs.get(k);
			if (v instanceof List) {
				rs.addAll((List<?>) v);
				continue;
			}
			Map<String, Object> r = v instanceof Map ? map(v) : obj("device_id", v);
			Device d = devices.get(num(r.containsKey("device_id") ? r.get("device_id") : r.containsKey("receiver_device_id") ? r.get("receiver_device_id") : r.get("id")));
			if (d != null && d.confirmed && !to.contains(d))
				to.add(d);
		}
		if (files.isEmpty())
			return error(422, "No files to send");
		if (to.isEmpty())
			return error(422, "No valid recipients");
		if (bytes > quotaLeft(me.user))
			return error(403, "Transfer quota exceeded");
		me.user.sent.add(new long[] {System.currentTimeMillis(), bytes});
		List<Object> made = new ArrayList<Object>();
		for (Device d : to) {
			Transfer tr = new Transfer();
			tr.id = ++transferIds;
			tr.sender = me;
			tr.receiver = d;
			tr.files = files;
			tr.created = System.currentTimeMillis();
			transfers.add(tr);
			made.add(json(tr));
			String from = d.user == me.user ? "Your device " + me.name : null;
			for (Contact c : d.user.contacts)
				if (from == null && matches(c, me.user))
					from = name(c, me.user);
			push(d, "new_transfer", (from == null ? "+" + me.user.phone : from) + " wants to send you " + files.size() + " file(s)");
		}
		// "id" is the first transfer's; "transfers" holds one per recipient device.
		return obj("id", ((Map<?, ?>) made.get(0)).get("id"), "transfers", made);
	}

	/** GET transfers: those to the asking device created since "timestamp" (all without one). */
	private Object listTransfers(Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		if (me == null)
			return invalidToken();
		long since = time(q.get("timestamp"));
		List<Object> l = new ArrayList<Object>();
		for (Transfer t : transfers)
			if (t.receiver == me && t.created >= since)
				l.add(json(t));
		return l;
	}

	private Object updateTransfer(int id, Map<String, Object> b) {
		Device me = tokens.get(str(b, "access_token"));
		if (me == null)
			return invalidToken();
		String status = str(map(b.get("transfer")), "status");
		for (Transfer t : transfers)
			if (t.id == id && (t.receiver.user == me.user || t.sender.user == me.user)) {
				if (status.isEmpty())
					return error(422, "Status can't be blank");
				t.status = status;
				return json(t);
			}
		return error(404, "Transfer not found");
	}

	private Object quota(Map<String, String> q) {
		Device me = tokens.get(q.get("access_token"));
		return me == null ? invalidToken() : obj("quota", quotaLeft(me.user));
	}

	/** The allowance less the bytes the account sent since the start of this month (UTC). */
	private static long quotaLeft(User u) {
		long month = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		long used = 0;
		for (long[] s : u.sent)
			if (s[0] >= month)
				used += s[1];
		return Math.max(0, QUOTA - used);
	}

	/** POST files?access_token=&name= with the raw bytes; replies {"url":…} where GET serves them. */
	private Object upload(Map<String, String> q, byte[] body) {
		if (tokens.get(q.get("access_token")) == null)
			return invalidToken();
		String name = new File(q.containsKey("name") ? q.get("name") : "").getName();
		if (name.isEmpty() || name.equals(".."))
			return error(422, "Name can't be blank");
		File f = new File(dir, "files/" + ++fileIds + "/" + name);
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), body);
		} catch (IOException e) {
			return error(500, "Could not store the file");
		}
		return obj("url", url() + "files/" + fileIds + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"), "size", (long) body.length);
	}

	// Pushes

	private void push(Device d, String op, String message) {
		System.out.println("[stub server] push to device " + d.id + " (" + (d.push.isEmpty() ? "no push token, dropped" : d.push) + "): " + op + ": " + message);
		if (d.push.isEmpty())
			return;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("op_type", op);
		m.put("message", message);
		outbox.computeIfAbsent(d.push, k -> new ArrayList<Map<String, String>>()).add(m);
	}

	// JSON shapes

	private static Map<String, Object> json(Device d) {
		return obj("id", d.id, "user_id", d.user.id, "name", d.name, "model", d.model, "system_version", d.systemVersion,
				"os_type", d.osType, "main", d.main, "confirmed", d.confirmed, "public", d.pub);
	}

	private Map<String, Object> json(Contact c) {
		List<Object> phones = new ArrayList<Object>();
		for (String p : c.phones)
			phones.add(obj("phone", p));
		return obj("id", c.id, "first_name", c.first, "last_name", c.last, "middle_name", c.middle, "organization", c.org,
				"email", c.email, "internal_contact_id", c.internalId, "phone_numbers", phones, "devices", devicesOf(c));
	}

	private static Map<String, Object> json(Transfer t) {
		return obj("id", t.id, "sender_device_id", t.sender.id, "receiver_device_id", t.receiver.id,
				"sender_phone_number", "+" + t.sender.user.phone, "status", t.status, "transfer_files", t.files,
				"created_at", LocalDateTime.ofEpochSecond(t.created / 1000, 0, ZoneOffset.UTC).toString());
	}

	private static Map<String, Object> error(int code, String message) {
		return obj("error_code", code, "message", message);
	}

	private static Map<String, Object> invalidToken() {
		return error(401, "Invalid token");
	}

	// Helpers

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object v) {
		return v instanceof Map ? (Map<String, Object>) v : new HashMap<String, Object>();
	}

	/** The values of a JSON object keyed "0", "1", … or of an array. */
	private static List<Object> values(Object v) {
		if (v instanceof Map)
			return new ArrayList<Object>(((Map<?, ?>) v).values());
		return v instanceof List ? new ArrayList<Object>((List<?>) v) : new ArrayList<Object>();
	}

	private static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	private static int num(Object v) {
		return (int) lnum(v);
	}

	private static long lnum(Object v) {
		try {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	/** A number as digits without leading zeros: "+40 721 234 567", "0040721234567" -> "40721234567". */
	private static String number(String s) {
		return digits(s).replaceFirst("^0+", "");
	}

	private static String pushToken(String s) {
		return s.equals("null") ? "" : s;
	}

	private static String name(Contact c, User u) {
		String n = (c.first + " " + c.last).trim();
		return n.isEmpty() ? "+" + u.phone : n;
	}

	private List<Device> confirmed(User u) {
		List<Device> l = new ArrayList<Device>();
		for (Device d : u.devices)
			if (d.confirmed)
				l.add(d);
		return l;
	}

	/** page (from 1) of per_page (30 when absent) items. */
	private static List<Object> page(List<Object> all, Map<String, String> q) {
		int page = Math.max(1, num(q.get("page"))), per = num(q.get("per_page"));
		if (per <= 0)
			per = 30;
		int from = (int) Math.min(all.size(), (long) (page - 1) * per);
		return new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + per)));
	}

	private static long time(String ts) {
		try {
			return LocalDateTime.parse(ts.trim()).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (Exception e) {
			return 0;
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (e > 0)
					q.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
			}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** A file under root, or null when the path leaves it. */
	private static File inside(File root, String rel) {
		try {
			File f = new File(root, rel).getCanonicalFile();
			return f.toPath().startsWith(root.getCanonicalFile().toPath()) ? f : null;
		} catch (IOException e) {
			return null;
		}
	}
}
