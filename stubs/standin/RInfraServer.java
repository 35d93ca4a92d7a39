// Stand-in for the RInfra cloud server (the vendor's service is not to be had here): HTTPS
// (com.sun.net.httpserver, key store localhost.p12) on a loopback port picked at run time. It
// serves the RInfra API of DESIGN.md (POST /rinfra/{name}, form-encoded, JSON answers) over state
// kept in memory, loaded from a JSON data file (rinfra-data.json: accounts with SHA-256
// passwords, user and manager info, devices with their owner or none, notices), and the manager
// icons of that directory under /icon/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RInfraServer {
	public static final String DIR = "stubs/standin/";
	public static final String DATA = DIR + "rinfra-data.json";
	private static final String[] USER_KEYS = {"user_type", "user_name", "user_email", "user_phone",
			"mana_id", "mana_name", "mana_phone", "mana_policy", "alert_msg", "alert_url"};
	private static final String[] DEVICE_KEYS = {"device_name", "public_ip", "private_ip", "p2p_uid",
			"client_port", "web_port", "https_enable", "device_hash", "position", "dvr_id", "dvr_pw"};

	private final SecureRandom mRandom = new SecureRandom();
	private final JSONObject mAccounts; // id -> account
	private final JSONObject mDevices; // MAC (aa:bb:..) -> device; owner "" when none
	private final JSONArray mNotices;
	private HttpsServer mServer;

	public RInfraServer(String dataFile) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()), "UTF-8"));
		mAccounts = data.getJSONObject("accounts");
		mDevices = data.getJSONObject("devices");
		mNotices = data.getJSONArray("notice");
	}

	/** Listens on a free loopback port; getPort() tells which. */
	public RInfraServer start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/rinfra/", this::api);
		mServer.createContext("/icon/", this::icon);
		mServer.start();
		return this;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Points a device of the data file at a recorder listening on this port. */
	public synchronized void setDevicePort(String mac, int port) throws JSONException {
		mDevices.getJSONObject(mac).put("client_port", port);
	}

	public synchronized JSONObject account(String id) {
		return mAccounts.optJSONObject(id);
	}

	public synchronized JSONObject device(String mac) {
		return mDevices.optJSONObject(mac);
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		try {
			send(ex, "application/json; charset=utf-8", answer(ex.getRequestURI().getPath().substring(8), p).toString().getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void icon(HttpExchange ex) throws IOException {
		File file = new File(DIR + new File(ex.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		// Not image/png: the JVM's URLConnection.getContent() (the host here) turns image types
		// into AWT image producers, while Android hands every type back as a stream.
		send(ex, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private synchronized JSONObject answer(String name, Map<String, String> p) throws Exception {
		JSONObject out = new JSONObject().put("returnValue", "success");
		String id = p.get("id");
		if (name.equals("findPw")) {
			return findPw(p.get("email"), p.get("phone"), out);
		}
		JSONObject acc = id == null ? null : mAccounts.optJSONObject(id);
		if (acc == null && name.equals("login")) {
			return out.put("returnValue", "noid");
		}
		if (acc == null || !acc.getString("pw").equals(p.get("pw"))) {
			return out.put("returnValue", "wrongpw");
		}
		JSONObject dev = p.get("mac") == null ? null : mDevices.optJSONObject(p.get("mac"));
		switch (name) {
		case "login":
			acc.put("push_token", p.containsKey("push_token") ? p.get("push_token") : "");
			for (String key : USER_KEYS) {
				out.put(key, acc.optString(key));
			}
			String icon = acc.optString("mana_icon_url");
			out.put("mana_icon_url", icon.startsWith("/") ? "https://localhost:" + getPort() + icon : icon);
			JSONArray devices = new JSONArray();
			for (Iterator<String> it = mDevices.keys(); it.hasNext(); ) {
				String mac = it.next();
				JSONObject d = mDevices.getJSONObject(mac);
				if (d.getString("owner").equals(id)) {
					JSONObject item = new JSONObject().put("mac_address", mac);
					for (String key : DEVICE_KEYS) {
						item.put(key, d.opt(key));
					}
					devices.put(item);
				}
			}
			return out.put("devices", devices).put("notice", mNotices);
		case "setMyInfo":
			acc.put("user_name", p.get("name")).put("user_email", p.get("email")).put("user_phone", p.get("phone"));
			if (p.containsKey("new_pw")) {
				acc.put("pw", p.get("new_pw"));
				out.put("new_pw", p.get("new_pw"));
			}
			return out;
		case "setManagerPolicy":
			acc.put("mana_policy", p.get("policy"));
			return out;
		case "addDeviceOnMobile":
			if (dev == null) {
				return out.put("returnValue", "noregist");
			}
			if (dev.getString("owner").length() > 0) {
				return out.put("returnValue", "existmac");
			}
			dev.put("owner", id);
			return out;
		}
		if (dev == null || !dev.getString("owner").equals(id)) {
			return out.put("returnValue", "nodevice");
		}
		switch (name) {
		case "deviceNameChange":
			dev.put("device_name", p.get("name"));
			return out.put("device_name", p.get("name"));
		case "asRemoteRegist":
		case "asRemoteUnregist":
			dev.put("as_remote", name.equals("asRemoteRegist"));
			return out;
		case "getDevKey":
			dev.put("dev_key", token());
			return out.put("devKey", dev.get("dev_key"));
		case "setPosition":
			dev.put("position", p.get("position"));
			return out;
		case "getShareList":
			// expired shares are dropped
			JSONArray live = new JSONArray();
			JSONArray shares = dev.optJSONArray("shares");
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; shares != null && i < shares.length(); i++) {
				if (shares.getJSONObject(i).getLong("expire_time") > now) {
					live.put(shares.getJSONObject(i));
				}
			}
			dev.put("shares", live);
			return out.put("shares", live);
		case "addShare":
			JSONObject share = new JSONObject().put("share_url", "https://localhost:" + getPort() + "/share/" + token())
					.put("expire_time", Long.parseLong(p.get("expire")));
			if (!dev.has("shares")) {
				dev.put("shares", new JSONArray());
			}
			dev.getJSONArray("shares").put(share);
			return out.put("share", share);
		default:
			return out.put("returnValue", "unknown");
		}
	}

	/** The account of this email or phone gets a new temporary password (letters and digits). */
	private JSONObject findPw(String email, String phone, JSONObject out) throws Exception {
		for (Iterator<String> it = mAccounts.keys(); it.hasNext(); ) {
			String id = it.next();
			JSONObject acc = mAccounts.getJSONObject(id);
			if (email != null && email.length() > 0 && email.equalsIgnoreCase(acc.optString("user_email"))
					|| phone != null && phone.length() > 0 && phone.equals(acc.optString("user_phone"))) {
				StringBuilder pw = new StringBuilder();
				for (int i = 0; i < 10; i++) {
					pw.append(i < 6 ? (char) ('a' + mRandom.nextInt(26)) : (char) ('0' + mRandom.nextInt(10)));
				}
				acc.put("pw", sha256(pw.toString()));
				return out.put("user_id", id).put("new_pw", pw.toString());
			}
		}
		return out.put("returnValue", "nouser");
	}

	private String token() {
		byte[] b = new byte[16];
		mRandom.nextBytes(b);
		return hex(b);
	}

	static String sha256(String s) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}
}
