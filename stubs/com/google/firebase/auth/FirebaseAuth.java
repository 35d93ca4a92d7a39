// Stand-in for Firebase Auth (not served here): holds the user signed in through the stand-in
// sign-in screen until AuthUI.signOut.
package com.google.firebase.auth;

public class FirebaseAuth {
	private static final FirebaseAuth sInstance = new FirebaseAuth();
	/**
	 * Kept in memory only; Firebase Auth keeps the user across app restarts.
	 */
	private FirebaseUser mCurrentUser;

	public static FirebaseAuth getInstance() {
		return sInstance;
	}

	public FirebaseUser getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(FirebaseUser user) {
		mCurrentUser = user;
	}
}
