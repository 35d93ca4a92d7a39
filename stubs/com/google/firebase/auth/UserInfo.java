// Stand-in for Firebase Auth's UserInfo (not served here).
package com.google.firebase.auth;

public interface UserInfo {
	String getUid();

	String getEmail();

	String getPhoneNumber();
}
