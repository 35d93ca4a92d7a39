/*
 * Application subclass that, when the process starts, registers this app with the RappManager
 * singleton under the BOSS package constant. It then creates the RInfraCommon singleton with a
 * listener that runs Firebase UI sign-in, and starts loading the push token. RInfraCommon calls
 * onFirebaseLogin to open the sign-in screen for a request code, then passes that activity result
 * to onFirebaseResult. onFirebaseResult turns a successful sign-in into an Intent holding email,
 * phone and uid, and signs the Firebase user out again.
 */
package com.torrinix.BOSS;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import java.util.Arrays;
import java.util.List;

public class DvrApp extends Application {
    RappManager mRappManager;
    RInfraCommon mRInfraCommon;

    @Override
    public void onCreate() {
        super.onCreate();

        mRappManager = RappManager.getInstance();
        mRappManager.setPackage(RappManager.PACKAGE_BOSS, this);

        mRInfraCommon = RInfraCommon.getInstance(this, new AppFirebaseListener());

        MyFirebaseMessagingService.loadPushToken(this);
    }

    // Firebase 로그인/로그아웃 처리를 RInfraCommon에 제공
    class AppFirebaseListener implements RInfraCommon.FirebaseListener {
        /**
         * Builds a one-provider list from logintype: "google" gives Google sign-in and "phone"
         * gives phone sign-in. Any other value returns without starting an activity, so no result
         * comes back for requestCode. logintype must be non-null, because equals is called on it.
         * Smart Lock is turned off.
         */
        void startFirebaseLogin(Activity activity, int requestCode, String logintype){
            Log.d("bcwtest","Login");
            List<AuthUI.IdpConfig> providers;
            if(logintype.equals("google"))
                providers = Arrays.asList(new AuthUI.IdpConfig.GoogleBuilder().build());
            else if(logintype.equals("phone"))
                providers = Arrays.asList(new AuthUI.IdpConfig.PhoneBuilder().build());
            else
                return;

            activity.startActivityForResult(
                    AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .setIsSmartLockEnabled(false)
                    .build(), requestCode);
        }

        @Override
        public void onFirebaseLogin(Activity activity, int requestCode, String logintype) {
            // An existing Firebase user is signed out first, and login starts only in the
            // completion callback. The task's success is not checked, so login still starts if
            // sign-out fails.
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                AuthUI.getInstance()
                        .signOut(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d("bcwtest", "Logout");
                                startFirebaseLogin(activity, requestCode, logintype);
                            }
                        });
            }
            else
                startFirebaseLogin(activity, requestCode, logintype);
        }

        @Override
        public Intent onFirebaseResult(int resultCode, Intent idpResponseIntent) {
            IdpResponse.fromResultIntent(idpResponseIntent);
            // Any result code other than RESULT_OK, such as a cancelled sign-in, returns null and
            // reads no user data.
            if (resultCode == Activity.RESULT_OK) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                UserInfo info = user.getProviderData().get(0);

                Intent intent = new Intent();
                // A missing email or phone number becomes "", so a Google sign-in with no phone
                // number gives phone "".
                intent.putExtra("email", user.getEmail() == null ? "" : user.getEmail());
                intent.putExtra("phone", user.getPhoneNumber() == null ? "" : user.getPhoneNumber());
                intent.putExtra("uid", user.getUid());

                // The Firebase session is ended right after its fields are copied, using the
                // application context. The Intent is returned without waiting for sign-out to
                // finish.
                AuthUI.getInstance()
                        .signOut(DvrApp.this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d("bcwtest", "Logout");
                            }
                        });
                return intent;
            }
            return null;
        }
    }
}
