package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ObviMex.rinfra.RInfraCommon.LoginRemember;
import com.ObviMex.rinfra.RInfraCommon.RspLogin;

/**
 * Routes the launcher screen to the login, the cloud site list or the DDNS site list.
 */
public class RInfraIntro {
	private Activity mActivity;

	public RInfraIntro(Activity activity) {
		mActivity = activity;
		final RInfraCommon common = RInfraCommon.getInstance();
		final LoginRemember pref = common.getLoginRemember();
		// DDNS mode skips the cloud login entirely.
		if (common.getDdnsmode()) {
			next(RInfraDdnsList.class);
		} else if (pref.isCheck && pref.userPW.length() > 0) {
			// The intro stays shown while it logs in by itself with the kept ID and PW.
			common.requestLogin(pref.userID, pref.userPW, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					RspLogin loginData = (RspLogin) msg.obj;
					if (loginData.result == 0 && loginData.returnValue.equals("success")) {
						// The remembered PW is already the SHA-256 form, so it is kept as the
						// login PW unchanged.
						common.setLoginData(pref.userID, pref.userPW, loginData);
						next(RInfraSiteList.class);
					} else {
						// Any failure, unreachable server included, falls back to the login
						// screen.
						next(RInfraLogin.class);
					}
					return false;
				}
			});
		} else {
			next(RInfraLogin.class);
		}
	}

	private void next(Class<? extends Activity> screen) {
		Intent intent = new Intent(mActivity, screen);
		// the login screen hands it on to the site list after a good login
		intent.putExtra("nextCode", mActivity.getIntent().getStringExtra("nextCode"));
		mActivity.startActivity(intent);
		// The intro finishes, so Back does not return to it.
		mActivity.finish();
	}
}
