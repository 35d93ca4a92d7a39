// Stand-in for the recorder SDK's Rfnet (the vendor SDK is not to be had here): the SDK's data
// types, the app key, and the P2P registration.
package com.rifatron.sdk;

import java.security.MessageDigest;

public class Rfnet {
	private static final Rfnet sInstance = new Rfnet();

	public static Rfnet getInstance() {
		return sInstance;
	}

	public static class DvrSite {
		public String dvr_url = "";
		public int dvr_port;
		public String dvr_id = "";
		public String dvr_pw = "";
		public int is_sha256str;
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

	public void ntilp2pGetUidPw(NtilP2pUid uid) {
	}

	public int ntilp2pInitialize(NtilP2pInit init, int flags) {
		return 0;
	}
}
