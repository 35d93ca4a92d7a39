/*
 * Process-wide singleton holding the push token and the received pushes, newest first. It saves
 * the push list as a JSON array under the key list in a private SharedPreferences file.
 * pushRecvData prepends each push, rewrites the whole list, raises an unread count and posts a
 * notification; tapping it opens the given launch intent with nextCode goPushlist. Screens read
 * the items with getPushList and remove the checked ones with deletePushList, while pushCountReset
 * sets the count back to zero.
 */
package com.ObviMex.rinfra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ObviMex.Dlog;
import com.ObviMex.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Push token and the list of received pushes (newest first), kept as JSON in private prefs.
 */
public class RInfraPush {
	/**
	 * Created on the first getInstance call with the application context, so the singleton does
	 * not hold on to an Activity.
	 */
	private static RInfraPush mInstance = null;
	private static final String PREF_NAME = "rinfra_push";
	private static final String CHANNEL_ID = "push";
	/**
	 * One fixed ID, so each new push replaces the shown notification instead of adding another;
	 * setNumber carries the count.
	 */
	private static final int NOTIFY_ID = 1;
	private String mPushToken = "";
	private Context mContext;
	private ArrayList<RInfraPushItem> mItems = new ArrayList<RInfraPushItem>();

	public static class RInfraPushItem {
		public String mac = "";
		public String msg = "";
		public Date time;
		/**
		 * Not written to JSON, so every item loads with isCheck false.
		 */
		public boolean isCheck;
	}

	public static RInfraPush getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RInfraPush(context.getApplicationContext());
		}
		return mInstance;
	}

	private RInfraPush(Context context) {
		mContext = context;
		try {
			// The "[]" default gives an empty list on first use. An error partway through keeps
			// the items read before it.
			JSONArray array = new JSONArray(prefs().getString("list", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				RInfraPushItem item = new RInfraPushItem();
				item.mac = obj.getString("mac");
				item.msg = obj.getString("msg");
				item.time = new Date(obj.getLong("time"));
				mItems.add(item);
			}
		} catch (Exception e) {
			Dlog.d("bcwtest", "push list load error = " + e);
		}
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private void saveList() {
		JSONArray array = new JSONArray();
		try {
			for (RInfraPushItem item : mItems) {
				JSONObject obj = new JSONObject();
				obj.put("mac", item.mac);
				obj.put("msg", item.msg);
				// Stored as epoch milliseconds, the same unit the constructor reads back.
				obj.put("time", item.time.getTime());
				array.put(obj);
			}
		} catch (Exception e) {
			Dlog.d("bcwtest", "push list save error = " + e);
		}
		// Written even after a failure, and then it holds the items converted before the error.
		prefs().edit().putString("list", array.toString()).apply();
	}

	public void setPushToken(String token) {
		mPushToken = token;
	}

	public String getPushToken() {
		return mPushToken;
	}

	/**
	 * A null or empty token means push is unavailable.
	 */
	public boolean enablePush() {
		return mPushToken != null && mPushToken.length() > 0;
	}

	public void pushRecvData(Context context, Map<String, String> data, Intent launchIntent) {
		RInfraPushItem item = new RInfraPushItem();
		item.mac = data.get("mac");
		item.msg = data.get("title") + "\n" + data.get("body");
		// The time field is in epoch seconds, so "1700000000" becomes 1700000000000 ms. A missing
		// or non-numeric value throws NumberFormatException before the item is added.
		item.time = new Date(Long.parseLong(data.get("time")) * 1000);
		mItems.add(0, item);
		saveList();

		// The count shares this prefs file with the list, and pushCountReset sets it back to 0.
		int count = prefs().getInt("count", 0) + 1;
		prefs().edit().putInt("count", count).apply();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android O and later need a channel. Creating the same channel ID again on each push
		// leaves the existing one in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.btn_push), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		launchIntent.putExtra("nextCode", "goPushlist");
		// Request code 0 with FLAG_UPDATE_CURRENT means a later push updates the extras of the
		// same pending intent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(data.get("title"))
				.setContentText(data.get("body"))
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(pi);
		nm.notify(NOTIFY_ID, builder.build());
	}

	/** Fills list with the kept items themselves, so their isCheck marks reach deletePushList. */
	public void getPushList(ArrayList<RInfraPushItem> list) {
		list.addAll(mItems);
	}

	public void pushCountReset() {
		prefs().edit().putInt("count", 0).apply();
	}

	public void deletePushList(ArrayList<RInfraPushItem> list) {
		// RInfraPushItem does not override equals, so remove matches by identity, and only objects
		// handed out by getPushList are found.
		for (RInfraPushItem item : list) {
			if (item.isCheck)
				mItems.remove(item);
		}
		saveList();
	}
}
