/*
 * Lets the user sign in to the cloud service, skip login into DDNS mode, or recover a password
 * through a Firebase sign-in. The password is hashed with RappManager.sha256String before
 * requestLogin is called. A zero return from a request means it was sent, and only then is a modal
 * progress dialog shown; the matching Handler.Callback dismisses it when the reply arrives. On
 * success, the login data and the remember choice go to the RInfraCommon singleton, and
 * RInfraSiteList is started with the nextCode extra this activity received.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.LoginRemember;
import com.ObviMex.rinfra.RInfraCommon.RspFindPw;
import com.ObviMex.rinfra.RInfraCommon.RspLogin;

/**
 * Cloud login: ID and password, remember, "use without login" (DDNS mode) and find password
 * through the Firebase sign-in.
 */
public class RInfraLogin extends Activity implements View.OnClickListener {
	/**
	 * Request code handed to onFirebaseLogin and matched in onActivityResult, so only the sign-in
	 * result reaches requestFindPw.
	 */
	public static final int RINFRA_CALL_FIREBASE = 1;

	private ProgressDialog mProgressDialog = null;
	/**
	 * Built with this during construction, so the alert helper is ready before onCreate runs.
	 */
	public RInfraAlert mAlert = new RInfraAlert(this);
	private RInfraCommon mRInfraCommon;
	private EditText mLoginID;
	private EditText mLoginPW;
	private CheckBox mRemember;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_login);
		RappManager.getInstance().setContext(this);
		mRInfraCommon = RInfraCommon.getInstance();

		mLoginID = (EditText) findViewById(R.id.login_id);
		mLoginPW = (EditText) findViewById(R.id.login_pw);
		mRemember = (CheckBox) findViewById(R.id.login_remember);
		// Only the ID and the check state are restored here; the password field always starts
		// empty.
		LoginRemember pref = mRInfraCommon.getLoginRemember();
		mLoginID.setText(pref.userID);
		mRemember.setChecked(pref.isCheck);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_no_login).setOnClickListener(this);
		findViewById(R.id.btn_find_pw).setOnClickListener(this);
		// mRinfraOtp is a bitset, and the find-password button stays only when its Firebase bit is
		// set.
		if ((RappManager.mRinfraOtp & RappManager.OTP_BITSET_FIREBASE) == 0) {
			findViewById(R.id.btn_find_pw).setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		RappManager.activityStart(this, false);
	}

	@Override
	public void onStop() {
		RappManager.activityStop(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		int ID = v.getId();
		if (ID == R.id.btn_login) {
			if (mLoginID.getText().length() == 0) {
				mAlert.warningAlert(getString(R.string.no_user_name));
				return;
			}
			if (mLoginPW.getText().length() == 0) {
				mAlert.warningAlert(getString(R.string.no_password));
				return;
			}
			// Both fields must be non-empty to get here. The dialog is indeterminate and not
			// cancelable, so the fields cannot change until the callback dismisses it. A non-zero
			// return shows no dialog and does nothing more.
			if (mRInfraCommon.requestLogin(mLoginID.getText().toString(), RappManager.sha256String(mLoginPW.getText().toString()), mLoginCallback) == 0) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
			}
		} else if (ID == R.id.btn_no_login) {
			// DDNS mode is recorded before the DDNS list opens, and finish drops this screen from
			// the back stack.
			mRInfraCommon.saveDdnsmode(true);
			startActivity(new Intent(this, RInfraDdnsList.class));
			finish();
		} else if (ID == R.id.btn_find_pw) {
			// types and menu share indexes, so item 0 sends "google" and item 1 sends "phone" as
			// the provider.
			final String[] types = {"google", "phone"};
			String[] menu = {getString(R.string.rinfra_google), getString(R.string.hint_phone)};
			RappManager.makeAlert(this).setTitle(R.string.rinfra_find_pw).setItems(menu, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRInfraCommon.getFirebaseListener().onFirebaseLogin(RInfraLogin.this, RINFRA_CALL_FIREBASE, types[which]);
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are left to the base class.
		if (requestCode != RINFRA_CALL_FIREBASE) {
			return;
		}
		// null when the sign-in was cancelled or failed
		Intent user = mRInfraCommon.getFirebaseListener().onFirebaseResult(resultCode, data);
		if (user != null && mRInfraCommon.requestFindPw(user.getStringExtra("email"), user.getStringExtra("phone"), user.getStringExtra("uid"), mFindPwCallback) == 0) {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
		}
	}

	private Handler.Callback mLoginCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog exists here because this callback is only given to requestLogin, and the
			// dialog was shown when that call returned 0.
			mProgressDialog.dismiss();
			RspLogin loginData = (RspLogin) msg.obj;
			// A non-zero result is treated as a server failure; otherwise returnValue picks the
			// outcome.
			if (loginData.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (loginData.returnValue.equals("success")) {
				// The fields are unchanged while the progress dialog is up.
				String id = mLoginID.getText().toString();
				// The hash is taken again from the same field text, so it equals the one sent in
				// the request.
				String pw = RappManager.sha256String(mLoginPW.getText().toString());
				mRInfraCommon.setLoginData(id, pw, loginData);
				// The ID is saved either way, but the hash is kept only when remember is checked;
				// otherwise an empty string is stored.
				mRInfraCommon.setLoginRemember(mRemember.isChecked(), id, mRemember.isChecked() ? pw : "");
				startActivity(new Intent(RInfraLogin.this, RInfraSiteList.class)
						.putExtra("nextCode", getIntent().getStringExtra("nextCode")));
				finish();
			} else if (loginData.returnValue.equals("noid")) {
				mAlert.warningAlert(getString(R.string.rinfra_noid));
			} else if (loginData.returnValue.equals("wrongpw")) {
				mAlert.warningAlert(getString(R.string.rinfra_wrongpw));
			} else {
				// Any unrecognised return value is shown raw under the generic message.
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + loginData.returnValue);
			}
			// Returning false from a Handler.Callback lets the Handler's own handleMessage run as
			// well.
			return false;
		}
	};

	private Handler.Callback mFindPwCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspFindPw response = (RspFindPw) msg.obj;
			if (response.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
			} else if (response.returnValue.equals("success")) {
				// On success, the alert shows the account's user ID and the new password sent by
				// the server.
				mAlert.normalAlert(getString(R.string.rinfra_find_pw), getString(R.string.rinfra_find_pw_result, response.user_id, response.new_pw));
			} else if (response.returnValue.equals("nouser")) {
				mAlert.warningAlert(getString(R.string.rinfra_nouser));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
			}
			return false;
		}
	};
}
