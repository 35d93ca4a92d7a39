// Stand-in for Firebase's InstanceIdResult (not served here).
package com.google.firebase.iid;

public class InstanceIdResult {
	private final String mToken;

	public InstanceIdResult(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
