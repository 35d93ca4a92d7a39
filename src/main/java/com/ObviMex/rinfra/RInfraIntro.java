package com.ObviMex.rinfra;

import android.app.Activity;

/**
 * Routes the launcher screen to the login, the cloud site list or the DDNS site list.
 */
public class RInfraIntro {
	private Activity mActivity;

	public RInfraIntro(Activity activity) {
		mActivity = activity;
	}
}
