package com.ObviMex.site;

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

	public QrcodeData qrcodeDecryption(String qrcode) {
		return null;
	}
}
