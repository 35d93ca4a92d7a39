// Stand-in for Firebase Messaging's RemoteMessage (not served here): a push's data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle mBundle;

	public RemoteMessage(Bundle bundle) {
		mBundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		// Keeps every key; Firebase leaves out reserved ones such as "from".
		for (String key : mBundle.keySet()) {
			data.put(key, mBundle.getString(key));
		}
		return data;
	}

	@Override
	public String toString() {
		return "RemoteMessage" + getData();
	}
}
