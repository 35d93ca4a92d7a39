/*
 * Talks to the cloud server and holds the login session in a process-wide singleton. The
 * two-argument getInstance must run first: it creates the instance, keeps the application context
 * and reloads the auto-connect MAC and DDNS mode from the "rinfra" preferences. The no-argument
 * form only returns what that call made. Each requestX hands its form fields and an empty response
 * object to request(), which POSTs on a new thread, fills the object through parse() and delivers
 * it to the caller's callback on the main thread as message 0. On a success answer some requests
 * also run a Runnable that updates mLoginData, and parseDevice restores the connection type saved
 * by saveConnectType.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ObviMex.Dlog;
import com.ObviMex.RappManager;
import com.ObviMex.site.DvrSite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the RInfra cloud server and keeper of the login state.
 */
public class RInfraCommon {
	/**
	 * Set by the two-argument getInstance; RspDeviceItem.saveConnectType and parseDevice reach
	 * preferences through it.
	 */
	private static RInfraCommon mInstance = null;

	/**
	 * The application context, so the singleton does not hold on to a screen.
	 */
	private Context mContext;
	private FirebaseListener mFirebaseListener;
	/**
	 * Null until setLoginData; isSubscriber and DvrViewActivity treat null as not logged in.
	 */
	private RspLogin mLoginData;
	/**
	 * mLoginID and mLoginPW go out as "id" and "pw" with every request that needs a login; the PW
	 * is the SHA-256 form.
	 */
	private String mLoginID = "";
	private String mLoginPW = "";
	private boolean mDdnsMode;

	public ArrayList<RspShareItem> mShares = new ArrayList<RspShareItem>();
	/**
	 * MAC of the single device to auto-connect, "" for none.
	 */
	public String mPrefAutoConnect = "";

	public interface FirebaseListener {
		void onFirebaseLogin(Activity activity, int requestCode, String logintype);

		Intent onFirebaseResult(int resultCode, Intent idpResponseIntent);
	}

	public static class RspData {
		/** 0 when the server answered; otherwise it could not be reached or answered garbage. */
		public int result = -1;
		/**
		 * The server's outcome word; request() runs onSuccess only when it is "success".
		 */
		public String returnValue = "";
	}

	public static class RspLogin extends RspData {
		public String user_type = "";
		public String user_name = "";
		public String user_email = "";
		public String user_phone = "";
		public String mana_id = "";
		public String mana_name = "";
		public String mana_phone = "";
		public String mana_policy = "";
		public String mana_icon_url = "";
		public Bitmap mana_icon_image;
		public String alert_msg = "";
		public String alert_url = "";
		public ArrayList<RspDeviceItem> devices = new ArrayList<RspDeviceItem>();
		public ArrayList<RspNoticeItem> notice = new ArrayList<RspNoticeItem>();
	}

	public static class RspFindPw extends RspData {
		public String user_id = "";
		public String new_pw = "";
	}

	public static class RspSetMyInfo extends RspData {
		/**
		 * Null when the answer has no new_pw, unlike the other fields, which default to "".
		 */
		public String new_pw;
	}

	public static class RspSetManagerPolicy extends RspData {
	}

	public static class RspModifyDevice extends RspData {
		public String device_name = "";
	}

	public static class RspGetDevKey extends RspData {
		public String devKey = "";
	}

	public static class RspShareItem {
		public String share_url = "";
		/**
		 * 0 when the answer omits it.
		 */
		public long expire_time;
	}

	public static class RspShareList extends RspData {
		public ArrayList<RspShareItem> shares = new ArrayList<RspShareItem>();
	}

	public static class RspAddShare extends RspData {
		public RspShareItem shareItem;
	}

	public static class RspNoticeItem {
		public String notice_name = "";
		public String body_url = "";
		public String btn_url = "";
		public String btn_name = "";
	}

	public static class RspDeviceItem {
		public String mac_address = "";
		public String device_name = "";
		public String public_ip = "";
		public String private_ip = "";
		public String p2p_uid = "";
		public int client_port;
		public int web_port;
		public String https_enable = "";
		public String device_hash = "";
		public String position = "";
		public String dvr_id = "";
		public String dvr_pw = "";
		public int suportConnectCount;
		/**
		 * Filled from index 0 by parseDevice; only the first suportConnectCount entries count.
		 */
		public int[] suportConnectType = new int[3];
		/**
		 * 0 public, 1 private, 2 P2P; toDvrSite picks the address from it.
		 */
		public int selectConnect;

		/** Keeps the chosen connection type (0 public, 1 private, 2 P2P) for this MAC. */
		public void saveConnectType(int type) {
			selectConnect = type;
			// The key is per MAC, and parseDevice reads it back on the next login; commit writes
			// synchronously.
			mInstance.prefs().edit().putInt("connect_" + mac_address, type).commit();
		}

		public DvrSite toDvrSite() {
			DvrSite site = new DvrSite();
			site.m_strName = device_name;
			// For example, selectConnect 2 with p2p_uid "X" gives "X.p2p"; any value other than 1
			// or 2 uses public_ip.
			site.m_strIP = selectConnect == 1 ? private_ip : selectConnect == 2 ? p2p_uid + ".p2p" : public_ip;
			site.m_iPort = client_port;
			site.m_strID = dvr_id;
			site.m_strPW = dvr_pw;
			// Marks dvr_pw as the SHA-256 form, so DvrViewActivity sends is_sha256str 1.
			site.m_sha256pw = true;
			site.m_Mac = mac_address;
			return site;
		}
	}

	public static class LoginRemember {
		public boolean isCheck;
		public String userID = "";
		public String userPW = "";
	}

	/**
	 * A repeated call keeps the session but replaces the context and listener and reloads both
	 * preferences.
	 */
	public static RInfraCommon getInstance(Context context, FirebaseListener listener) {
		if (mInstance == null) {
			mInstance = new RInfraCommon();
		}
		mInstance.mContext = context.getApplicationContext();
		mInstance.mFirebaseListener = listener;
		// Both preferences are read here rather than per use, so code that changes them must go
		// through saveAutoConnect and saveDdnsmode to keep the fields in step.
		SharedPreferences pref = mInstance.prefs();
		mInstance.mPrefAutoConnect = pref.getString("auto_connect", "");
		mInstance.mDdnsMode = pref.getBoolean("ddns_mode", false);
		return mInstance;
	}

	public static RInfraCommon getInstance() {
		return mInstance;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("rinfra", Context.MODE_PRIVATE);
	}

	public FirebaseListener getFirebaseListener() {
		return mFirebaseListener;
	}

	public RspLogin getLoginData() {
		return mLoginData;
	}

	public void setLoginData(String id, String pw, RspLogin loginData) {
		mLoginID = id;
		mLoginPW = pw;
		mLoginData = loginData;
	}

	public String getLoginID() {
		return mLoginID;
	}

	public String getLoginPW() {
		return mLoginPW;
	}

	/** Sets the kept PW (SHA-256 form); a remembered PW follows it so that auto-login still works. */
	public void setLoginPW(String pw) {
		mLoginPW = pw;
		LoginRemember pref = getLoginRemember();
		// The stored PW is replaced only when remember is on, a PW was stored, and the stored ID
		// is the current login; otherwise the stored login stays as it was.
		if (pref.isCheck && pref.userPW.length() > 0 && pref.userID.equals(mLoginID)) {
			setLoginRemember(true, pref.userID, pw);
		}
	}

	public LoginRemember getLoginRemember() {
		SharedPreferences pref = prefs();
		LoginRemember remember = new LoginRemember();
		remember.isCheck = pref.getBoolean("remember_check", false);
		remember.userID = pref.getString("remember_id", "");
		remember.userPW = pref.getString("remember_pw", "");
		return remember;
	}

	/** pw is the SHA-256 form, never the typed text. */
	public void setLoginRemember(boolean isCheck, String id, String pw) {
		prefs().edit().putBoolean("remember_check", isCheck).putString("remember_id", id)
				.putString("remember_pw", pw).commit();
	}

	public void saveAutoConnect(String mac) {
		mPrefAutoConnect = mac;
		// commit writes synchronously, so the value is on disk before the next getInstance reloads
		// it.
		prefs().edit().putString("auto_connect", mac).commit();
	}

	public void saveDdnsmode(boolean ddnsMode) {
		mDdnsMode = ddnsMode;
		prefs().edit().putBoolean("ddns_mode", ddnsMode).commit();
	}

	public boolean getDdnsmode() {
		return mDdnsMode;
	}

	public boolean isSubscriber() {
		// An exact match on "subscriber"; no login counts as false.
		return mLoginData != null && mLoginData.user_type.equals("subscriber");
	}

	/** 8 to 16 characters holding both letters and digits. */
	public boolean isValidPW(String pw) {
		// The lookaheads demand at least one ASCII letter and one digit anywhere, and matches()
		// makes .{8,16} span the whole string: "abcd1234" passes, "abcdefgh" and "a1" fail.
		return pw != null && pw.matches("(?=.*[A-Za-z])(?=.*[0-9]).{8,16}");
	}

	public int requestLogin(String id, String pw, Handler.Callback callback) {
		// The id and pw are sent as given, together with the push token from RInfraPush.
		return request("login", new RspLogin(), callback, null, "id", id, "pw", pw,
				"push_token", RInfraPush.getInstance(mContext).getPushToken());
	}

	public int requestFindPw(String email, String phone, String uid, Handler.Callback callback) {
		return request("findPw", new RspFindPw(), callback, null, "email", email, "phone", phone, "uid", uid);
	}

	/** newPW is the typed text (null keeps the password); it goes hashed. */
	public int requestSetMyInfo(String newPW, final String name, final String phone, final String email, Handler.Callback callback) {
		// The new name, phone and email go into mLoginData only after a success answer.
		return request("setMyInfo", new RspSetMyInfo(), callback, new Runnable() {
			@Override
			public void run() {
				mLoginData.user_name = name;
				mLoginData.user_phone = phone;
				mLoginData.user_email = email;
			}
		}, "id", mLoginID, "pw", mLoginPW, "name", name, "phone", phone, "email", email,
				"new_pw", newPW == null ? null : RappManager.sha256String(newPW));
	}

	public int requestSetManagerPolicy(final String policy, Handler.Callback callback) {
		// Keeps mana_policy in step with the server after a success answer.
		return request("setManagerPolicy", new RspSetManagerPolicy(), callback, new Runnable() {
			@Override
			public void run() {
				mLoginData.mana_policy = policy;
			}
		}, "id", mLoginID, "pw", mLoginPW, "policy", policy);
	}

	public int requestAddDeviceOnMobile(String mac, Handler.Callback callback) {
		return request("addDeviceOnMobile", new RspData(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac);
	}

	public int requestDeviceNameChange(Handler.Callback callback, String mac, String name) {
		return request("deviceNameChange", new RspModifyDevice(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac, "name", name);
	}

	public int requestAsRemoteRegist(Handler.Callback callback, String mac) {
		return request("asRemoteRegist", new RspData(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac);
	}

	public int requestAsRemoteUnregist(Handler.Callback callback, String mac) {
		return request("asRemoteUnregist", new RspData(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac);
	}

	public int requestGetDevKey(String mac, Handler.Callback callback) {
		return request("getDevKey", new RspGetDevKey(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac);
	}

	public int requestSetPosition(final String mac, final String position, Handler.Callback callback) {
		return request("setPosition", new RspData(), callback, new Runnable() {
			@Override
			public void run() {
				// Updates every listed device with that MAC.
				for (RspDeviceItem device : mLoginData.devices) {
					if (device.mac_address.equals(mac)) device.position = position;
				}
			}
		}, "id", mLoginID, "pw", mLoginPW, "mac", mac, "position", position);
	}

	public int requestGetShareList(String mac, Handler.Callback callback) {
		return request("getShareList", new RspShareList(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac);
	}

	public int requestAddShare(String mac, int connect, String name, long expire, String lang, Handler.Callback callback) {
		// The numbers go as decimal strings, and expire in the form the caller gives.
		return request("addShare", new RspAddShare(), callback, null, "id", mLoginID, "pw", mLoginPW, "mac", mac,
				"connect", String.valueOf(connect), "name", name, "expire", String.valueOf(expire), "lang", lang);
	}

	/**
	 * POSTs params (name, value pairs; a null value is left out) to the server off the main thread
	 * and answers rsp on the main thread. onSuccess (may be null) updates the login data there
	 * first when the server answered success.
	 */
	private int request(final String name, final RspData rsp, Handler.Callback callback, final Runnable onSuccess, final String... params) {
		// Built on the main looper, so onSuccess and the callback both run there; onSuccess is
		// posted before the result message, so the callback already sees the updated login data.
		final Handler handler = new Handler(Looper.getMainLooper(), callback);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network errors, HTTP error statuses (getInputStream throws), non-JSON bodies
					// and a missing returnValue all land in the catch with result -1.
					JSONObject json = post(name, params);
					rsp.returnValue = json.getString("returnValue");
					parse(rsp, json);
					// 0 only means the server answered; returnValue can still report a refusal.
					rsp.result = 0;
					// onSuccess is also skipped when nobody is logged in, since it writes into
					// mLoginData.
					if (onSuccess != null && rsp.returnValue.equals("success") && mLoginData != null) {
						handler.post(onSuccess);
					}
				} catch (Exception e) {
					Dlog.d("rinfra", name + ": " + e);
					rsp.result = -1;
				}
				// Sent on both paths, so the callback always gets exactly one message with what 0
				// and obj rsp.
				handler.sendMessage(handler.obtainMessage(0, rsp));
			}
		}).start();
		// Always 0; the outcome comes only through the callback.
		return 0;
	}

	private static JSONObject post(String name, String[] params) throws Exception {
		StringBuilder body = new StringBuilder();
		// params alternate name and value; for example ("id", "a b", "pw", null) gives the body
		// id=a+b, since URLEncoder turns a space into + and the null pair is left out.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				body.append(body.length() > 0 ? "&" : "").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + RappManager.mRinfraServer + "/rinfra/" + name).openConnection();
		// Connect and read each time out after 10 s, and the thread then ends with result -1.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Enabling output turns the request into a POST.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until the stream ends, collecting the whole body before parsing.
		for (int n; (n = in.read(buf)) > 0; ) {
			answer.write(buf, 0, n);
		}
		in.close();
		// The body must be one JSON object; anything else throws a JSONException.
		return new JSONObject(answer.toString("UTF-8"));
	}

	private void parse(RspData rsp, JSONObject o) throws JSONException {
		// Chosen by runtime type; a plain RspData or RspSetManagerPolicy gets only returnValue.
		if (rsp instanceof RspLogin) {
			RspLogin login = (RspLogin) rsp;
			// optString gives "" for a missing key, so the fields are never null.
			login.user_type = o.optString("user_type");
			login.user_name = o.optString("user_name");
			login.user_email = o.optString("user_email");
			login.user_phone = o.optString("user_phone");
			login.mana_id = o.optString("mana_id");
			login.mana_name = o.optString("mana_name");
			login.mana_phone = o.optString("mana_phone");
			login.mana_policy = o.optString("mana_policy");
			login.mana_icon_url = o.optString("mana_icon_url");
			login.alert_msg = o.optString("alert_msg");
			login.alert_url = o.optString("alert_url");
			JSONArray a = o.optJSONArray("devices");
			// A missing array leaves the list empty.
			for (int i = 0; a != null && i < a.length(); i++) {
				login.devices.add(parseDevice(a.getJSONObject(i)));
			}
			a = o.optJSONArray("notice");
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject j = a.getJSONObject(i);
				RspNoticeItem notice = new RspNoticeItem();
				notice.notice_name = j.optString("notice_name");
				notice.body_url = j.optString("body_url");
				notice.btn_url = j.optString("btn_url");
				notice.btn_name = j.optString("btn_name");
				login.notice.add(notice);
			}
		} else if (rsp instanceof RspFindPw) {
			((RspFindPw) rsp).user_id = o.optString("user_id");
			((RspFindPw) rsp).new_pw = o.optString("new_pw");
		} else if (rsp instanceof RspSetMyInfo) {
			((RspSetMyInfo) rsp).new_pw = o.has("new_pw") ? o.getString("new_pw") : null;
		} else if (rsp instanceof RspModifyDevice) {
			((RspModifyDevice) rsp).device_name = o.optString("device_name");
		} else if (rsp instanceof RspGetDevKey) {
			((RspGetDevKey) rsp).devKey = o.optString("devKey");
		} else if (rsp instanceof RspShareList) {
			// A missing shares array leaves the list empty.
			JSONArray a = o.optJSONArray("shares");
			for (int i = 0; a != null && i < a.length(); i++) {
				((RspShareList) rsp).shares.add(parseShare(a.getJSONObject(i)));
			}
		} else if (rsp instanceof RspAddShare) {
			// A missing share object leaves shareItem null.
			JSONObject share = o.optJSONObject("share");
			((RspAddShare) rsp).shareItem = share == null ? null : parseShare(share);
		}
	}

	private static RspShareItem parseShare(JSONObject o) {
		RspShareItem share = new RspShareItem();
		share.share_url = o.optString("share_url");
		share.expire_time = o.optLong("expire_time");
		return share;
	}

	/** Connection types in the order public, private, P2P when given; the kept choice is restored. */
	private RspDeviceItem parseDevice(JSONObject o) {
		RspDeviceItem d = new RspDeviceItem();
		d.mac_address = o.optString("mac_address");
		d.device_name = o.optString("device_name");
		d.public_ip = o.optString("public_ip");
		d.private_ip = o.optString("private_ip");
		d.p2p_uid = o.optString("p2p_uid");
		d.client_port = o.optInt("client_port");
		d.web_port = o.optInt("web_port");
		d.https_enable = o.optString("https_enable");
		d.device_hash = o.optString("device_hash");
		d.position = o.optString("position");
		d.dvr_id = o.optString("dvr_id");
		d.dvr_pw = o.optString("dvr_pw");
		// The index is the type code: 0 public, 1 private, 2 P2P.
		String[] address = {d.public_ip, d.private_ip, d.p2p_uid};
		// For example, an empty public_ip with non-empty private_ip and p2p_uid gives types {1, 2}
		// and a count of 2.
		for (int type = 0; type < address.length; type++) {
			if (address[type].length() > 0) {
				d.suportConnectType[d.suportConnectCount++] = type;
			}
		}
		// -1 when no choice has been saved for this MAC.
		int kept = prefs().getInt("connect_" + d.mac_address, -1);
		// Defaults to the first offered type; with no address at all it is 0, public.
		d.selectConnect = d.suportConnectCount > 0 ? d.suportConnectType[0] : 0;
		// The saved choice wins only while it is still offered: saved 0 with types {1, 2} keeps 1.
		for (int i = 0; i < d.suportConnectCount; i++) {
			if (d.suportConnectType[i] == kept) {
				d.selectConnect = kept;
			}
		}
		return d;
	}
}
