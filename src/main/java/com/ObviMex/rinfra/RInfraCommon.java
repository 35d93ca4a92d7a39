package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.ObviMex.site.DvrSite;

import java.util.ArrayList;

/**
 * Client of the RInfra cloud server and keeper of the login state.
 */
public class RInfraCommon {
	private static RInfraCommon mInstance = null;

	private Context mContext;
	private FirebaseListener mFirebaseListener;
	private RspLogin mLoginData;
	private String mLoginID = "";
	private String mLoginPW = "";

	public ArrayList<RspShareItem> mShares = new ArrayList<RspShareItem>();
	public String mPrefAutoConnect = "";

	public interface FirebaseListener {
		void onFirebaseLogin(Activity activity, int requestCode, String logintype);

		Intent onFirebaseResult(int resultCode, Intent idpResponseIntent);
	}

	public static class RspData {
		/** 0 when the server answered; otherwise it could not be reached or answered garbage. */
		public int result = -1;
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

	public static class RspSetMyInfo extends RspData {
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
		public int[] suportConnectType = new int[3];
		public int selectConnect;

		public void saveConnectType(int type) {
		}

		public DvrSite toDvrSite() {
			return null;
		}
	}

	public static class LoginRemember {
		public boolean isCheck;
		public String userID = "";
		public String userPW = "";
	}

	public static RInfraCommon getInstance(Context context, FirebaseListener listener) {
		if (mInstance == null) {
			mInstance = new RInfraCommon();
		}
		mInstance.mContext = context.getApplicationContext();
		mInstance.mFirebaseListener = listener;
		return mInstance;
	}

	public static RInfraCommon getInstance() {
		return mInstance;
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

	public void setLoginPW(String pw) {
		mLoginPW = pw;
	}

	public LoginRemember getLoginRemember() {
		return new LoginRemember();
	}

	public void setLoginRemember(boolean isCheck, String id, String pw) {
	}

	public void saveAutoConnect(String mac) {
	}

	public void saveDdnsmode(boolean ddnsMode) {
	}

	public boolean isSubscriber() {
		return false;
	}

	public boolean isValidPW(String pw) {
		return false;
	}

	public int requestLogin(String id, String pw, Handler.Callback callback) {
		return -1;
	}

	public int requestSetMyInfo(String newPW, String name, String phone, String email, Handler.Callback callback) {
		return -1;
	}

	public int requestSetManagerPolicy(String policy, Handler.Callback callback) {
		return -1;
	}

	public int requestAddDeviceOnMobile(String mac, Handler.Callback callback) {
		return -1;
	}

	public int requestDeviceNameChange(Handler.Callback callback, String mac, String name) {
		return -1;
	}

	public int requestAsRemoteRegist(Handler.Callback callback, String mac) {
		return -1;
	}

	public int requestAsRemoteUnregist(Handler.Callback callback, String mac) {
		return -1;
	}

	public int requestGetDevKey(String mac, Handler.Callback callback) {
		return -1;
	}

	public int requestGetShareList(String mac, Handler.Callback callback) {
		return -1;
	}

	public int requestAddShare(String mac, int connect, String name, long expire, String lang, Handler.Callback callback) {
		return -1;
	}
}
