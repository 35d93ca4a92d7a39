// Stand-in for the recorder SDK's Rfnet (the vendor SDK is not to be had here): the SDK's data
// types, the app key, the P2P registration and the P2P relay table.
package com.rifatron.sdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Rfnet {
	private static final Rfnet sInstance = new Rfnet();

	public static final int FLAG_REC = 1, FLAG_MOTION = 2, FLAG_SENSOR = 4, FLAG_AUDIO = 8,
			FLAG_PCD = 16, FLAG_TEXT = 32, FLAG_PTZ = 64;

	// The P2P relay: uid -> loopback port where that peer takes calls (0: registered, takes none).
	private static final Map<String, Integer> sRelay = new ConcurrentHashMap<>();

	public static Rfnet getInstance() {
		return sInstance;
	}

	public static class DvrSite {
		public String dvr_url = "";
		public int dvr_port;
		public String dvr_id = "";
		public String dvr_pw = "";
		public int is_sha256str;
		/** Playback start, ms since epoch; 0 = live. */
		public long play_time;
		/** 1 = monitor mode. */
		public int monitor;
	}

	public static class DvrStatus {
		public String mac_addr = "";
		public int net_protocol;
		public String net_version = "";
		public int channels;
	}

	public static class DvrStream {
		public int channel;
		public long time;
		public int flags;
		public byte[] data;
	}

	public static class NtilP2pUid {
		public String p2p_server = "";
		public String p2p_suffix = "";
		public String str_uid;
		public String str_pass;
	}

	public static class NtilP2pInit {
		public int p2p_max;
		public String p2p_server = "";
		public String p2p_uid = "";
		public String p2p_pw = "";
	}

	/** Fills the app's AES key and IV; a fixed derivation, so stored data reads back later. */
	public void getAppKey(byte[] key, byte[] iv) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] k = digest.digest("standin-app-key".getBytes("UTF-8"));
			byte[] v = digest.digest("standin-app-iv".getBytes("UTF-8"));
			System.arraycopy(k, 0, key, 0, Math.min(key.length, k.length));
			System.arraycopy(v, 0, iv, 0, Math.min(iv.length, v.length));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes a new uid on the P2P server (suffix + "." + server) and a random password. */
	public void ntilp2pGetUidPw(NtilP2pUid uid) {
		byte[] pw = new byte[8];
		new SecureRandom().nextBytes(pw);
		StringBuilder sb = new StringBuilder();
		for (byte b : pw)
			sb.append(String.format("%02x", b));
		uid.str_uid = uid.p2p_suffix + "." + uid.p2p_server;
		uid.str_pass = sb.toString();
	}

	/** Registers this app with the relay; -1 when the uid is not one of p2p_server. */
	public int ntilp2pInitialize(NtilP2pInit init, int flags) {
		if (init.p2p_uid.indexOf(init.p2p_server) < 0 || init.p2p_pw.length() == 0)
			return -1;
		p2pRegister(init.p2p_uid, 0);
		return 0;
	}

	/** Registers a peer with the relay (a stand-in DvrDevice registers its uid and port here). */
	public static void p2pRegister(String uid, int port) {
		sRelay.put(uid, port);
	}

	/** The port registered for uid, 0 when it takes no calls, -1 when the relay does not know it. */
	public static int p2pLookup(String uid) {
		Integer port = sRelay.get(uid);
		return port == null ? -1 : port;
	}
}
