// Stand-in for Firebase Auth's FirebaseUser (not served here): the user that the stand-in
// sign-in screen made, with itself as its one provider entry.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
	private final String mUid;
	private final String mEmail;
	private final String mPhone;

	public FirebaseUser(String uid, String email, String phone) {
		mUid = uid;
		mEmail = email;
		mPhone = phone;
	}

	public String getUid() {
		return mUid;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPhoneNumber() {
		return mPhone;
	}

	public List<? extends UserInfo> getProviderData() {
		// The user itself, not one entry per linked provider.
		return Collections.singletonList(this);
	}
}
