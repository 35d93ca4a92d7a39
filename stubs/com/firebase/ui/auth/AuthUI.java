// Stand-in for FirebaseUI's AuthUI (not served here): the sign-in intent opens the stand-in
// SignInActivity for the first provider; signOut clears FirebaseAuth's current user.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
	public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
	public static final String EXTRA_PROVIDER = "provider";
	public static final String GOOGLE_PROVIDER = "google";
	public static final String PHONE_PROVIDER = "phone";

	private static final AuthUI sInstance = new AuthUI();

	public static AuthUI getInstance() {
		return sInstance;
	}

	public SignInIntentBuilder createSignInIntentBuilder() {
		return new SignInIntentBuilder();
	}

	public Task<Void> signOut(Context context) {
		FirebaseAuth.getInstance().setCurrentUser(null);
		return new Task<Void>(null, null);
	}

	public static class IdpConfig {
		final String mProvider;

		IdpConfig(String provider) {
			mProvider = provider;
		}

		public static class GoogleBuilder {
			public IdpConfig build() {
				return new IdpConfig(GOOGLE_PROVIDER);
			}
		}

		public static class PhoneBuilder {
			public IdpConfig build() {
				return new IdpConfig(PHONE_PROVIDER);
			}
		}
	}

	public static class SignInIntentBuilder {
		private List<IdpConfig> mProviders;

		public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
			mProviders = providers;
			return this;
		}

		/**
		 * Ignored in this stub, unlike FirebaseUI, where it turns Smart Lock on or off.
		 */
		public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
			return this;
		}

		public Intent build() {
			Intent intent = new Intent(ACTION_SIGN_IN);
			// Only the first provider counts here; FirebaseUI offers every given provider.
			intent.putExtra(EXTRA_PROVIDER, mProviders.get(0).mProvider);
			return intent;
		}
	}
}
