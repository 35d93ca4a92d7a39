package com.ObviMex.rinfra;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Push token and the list of received pushes.
 */
public class RInfraPush {
	private static RInfraPush mInstance = null;
	private String mPushToken = "";

	public static class RInfraPushItem {
		public String mac = "";
		public String msg = "";
		public Date time;
		public boolean isCheck;
	}

	public static RInfraPush getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RInfraPush();
		}
		return mInstance;
	}

	public void setPushToken(String token) {
		mPushToken = token;
	}

	public String getPushToken() {
		return mPushToken;
	}

	public boolean enablePush() {
		return false;
	}

	public void pushRecvData(Context context, Map<String, String> data, Intent launchIntent) {
	}

	public void getPushList(ArrayList<RInfraPushItem> list) {
	}

	public void pushCountReset() {
	}

	public void deletePushList(ArrayList<RInfraPushItem> list) {
	}
}
