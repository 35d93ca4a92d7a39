package com.ObviMex.site;

import android.util.Base64;

import com.ObviMex.RappManager;

import org.json.JSONObject;

/**
 * Reads the site QR code: Base64 of RappManager.cipherStringEnc over a JSON object.
 */
public class QrcodeManager {
	public static class QrcodeData {
		public String domainUrl = "";
		public String publicIP = "";
		public String privateIP = "";
		public String p2pUrl = "";
		public String port = "";
		public String userID = "";
	}

	/** Null when the text is not such a code. */
	public QrcodeData qrcodeDecryption(String qrcode) {
		try {
			byte[] data = Base64.decode(qrcode, Base64.DEFAULT);
			// This decrypts in place over the whole array, so data then holds the JSON bytes.
			RappManager.cipherStringDec(data, 0, data.length);
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			QrcodeData qr = new QrcodeData();
			// optString returns "" for a missing key, so every QrcodeData field is non-null.
			qr.domainUrl = json.optString("domain");
			qr.publicIP = json.optString("public_ip");
			qr.privateIP = json.optString("private_ip");
			qr.p2pUrl = json.optString("p2p");
			qr.port = json.optString("port");
			qr.userID = json.optString("id");
			return qr;
		} catch (Exception e) {
			return null;
		}
	}
}
