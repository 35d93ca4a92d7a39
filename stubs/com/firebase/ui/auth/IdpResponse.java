// Stand-in for FirebaseUI's IdpResponse (not served here): the provider that the stand-in
// sign-in screen used.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
	private final String mProvider;

	private IdpResponse(String provider) {
		mProvider = provider;
	}

	public static IdpResponse fromResultIntent(Intent resultIntent) {
		if (resultIntent == null) {
			return null;
		}
		return new IdpResponse(resultIntent.getStringExtra(AuthUI.EXTRA_PROVIDER));
	}

	public String getProviderType() {
		return mProvider;
	}
}
