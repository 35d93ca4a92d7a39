// Stand-in for Firebase's FirebaseInstanceId (not served here): answers a random token, the
// same one for the life of the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	private final String mToken = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult(mToken), null);
	}
}
