// Stand-in for Firebase's FirebaseInstanceId (not served here): answers a random token, the
// same one for the life of the process; a test may make the next fetch fail.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();
	/**
	 * New for each process; Firebase keeps the token across app restarts.
	 */
	private final String mToken = UUID.randomUUID().toString().replace("-", "");
	private static boolean sFailNext;

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/** Called by a test only: the next getInstanceId() fails, as with no Play services. */
	public static void failNextFetch() {
		sFailNext = true;
	}

	public Task<InstanceIdResult> getInstanceId() {
		if (sFailNext) {
			sFailNext = false;
			return new Task<InstanceIdResult>(null, new IOException("SERVICE_NOT_AVAILABLE"));
		}
		return new Task<InstanceIdResult>(new InstanceIdResult(mToken), null);
	}
}
