/*
 * Settings screen whose check boxes write the display options and the app password lock through
 * RappManager. When started with DDNSMODE, or without cloud login data, it hides the cloud block
 * and only those options stay. Otherwise it opens the edit-my-info screen and, when the login has
 * a manager, the manager screen, passing fields of the login data as extras. Logout is not done
 * here; it is reported to the caller as RESULT_OK with a logout extra.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;

/**
 * Setup: display options and the app password lock; with a cloud login also my info, manager
 * and logout.
 */
public class RInfraSetup extends Activity implements View.OnClickListener {
	private RappManager mRappManager;
	private RInfraCommon.RspLogin mLoginData;
	public RInfraAlert mAlert = new RInfraAlert(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_setup);
		mRappManager = RappManager.getInstance();

		findViewById(R.id.btn_back).setOnClickListener(this);
		// Each box starts from RappManager's cached value and sends its clicks to this activity's
		// onClick.
		initCheck(R.id.cb_cam_title, mRappManager.mPrefCamTitle);
		initCheck(R.id.cb_dis_icon, mRappManager.mPrefDisIcon);
		initCheck(R.id.cb_dis_time, mRappManager.mPrefDisTime);
		initCheck(R.id.cb_dis_bps, mRappManager.mPrefDisBps);
		initCheck(R.id.cb_passwd, mRappManager.mPrefPasswdEnable);

		// DDNS mode has no login data: only the display options and the lock
		mLoginData = RInfraCommon.getInstance().getLoginData();
		if (getIntent().getBooleanExtra("DDNSMODE", false) || mLoginData == null) {
			findViewById(R.id.ll_rinfra).setVisibility(View.GONE);
			// Returning here leaves the edit-me, logout and manager rows without listeners.
			return;
		}
		findViewById(R.id.setup_edit_me).setOnClickListener(this);
		findViewById(R.id.setup_logout).setOnClickListener(this);
		// An empty mana_id means the login has no manager, so that row is hidden.
		if (mLoginData.mana_id.length() > 0) {
			findViewById(R.id.setup_manager).setOnClickListener(this);
		} else {
			findViewById(R.id.setup_manager).setVisibility(View.GONE);
		}
	}

	private void initCheck(int id, boolean checked) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(checked);
		checkBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The click has already toggled the box by the time onClick runs; for the non-checkbox
		// rows this is false.
		boolean checked = v instanceof CheckBox && ((CheckBox) v).isChecked();
		if (id == R.id.btn_back) {
			onBackPressed();
		} else if (id == R.id.cb_cam_title) {
			mRappManager.savePrefCamTitle(this, checked);
		} else if (id == R.id.cb_dis_icon) {
			mRappManager.savePrefDisIcon(this, checked);
		} else if (id == R.id.cb_dis_time) {
			mRappManager.savePrefDisTime(this, checked);
		} else if (id == R.id.cb_dis_bps) {
			mRappManager.savePrefDisBps(this, checked);
		} else if (id == R.id.cb_passwd) {
			// If the dialog is cancelled or its input is refused, the box stays off and the saved
			// lock settings are unchanged.
			if (checked) {
				// stays off until the new password is given twice
				((CheckBox) v).setChecked(false);
				askPasswd();
			} else {
				// Turning the lock off clears only the enable flag; the stored password is kept.
				savePasswd(false, null);
			}
		} else if (id == R.id.setup_edit_me) {
			Intent i = new Intent(this, RInfraEditMe.class);
			i.putExtra(RInfraEditMe.KEY_USER_NAME, mLoginData.user_name);
			i.putExtra(RInfraEditMe.KEY_USER_EMAIL, mLoginData.user_email);
			i.putExtra(RInfraEditMe.KEY_USER_PHONE, mLoginData.user_phone);
			startActivity(i);
		} else if (id == R.id.setup_manager) {
			Intent i = new Intent(this, RInfraSetupMana.class);
			i.putExtra(RInfraSetupMana.KEY_MANAGER_ID, mLoginData.mana_id);
			i.putExtra(RInfraSetupMana.KEY_MANAGER_NAME, mLoginData.mana_name);
			i.putExtra(RInfraSetupMana.KEY_MANAGER_PHONE, mLoginData.mana_phone);
			i.putExtra(RInfraSetupMana.KEY_MANAGER_POLICY, mLoginData.mana_policy);
			startActivity(i);
		} else if (id == R.id.setup_logout) {
			setResult(RESULT_OK, new Intent().putExtra("logout", true));
			finish();
		}
	}

	private void askPasswd() {
		final View view = getLayoutInflater().inflate(R.layout.rinfra_setup_passwd, null);
		RappManager.makeAlert(this).setTitle(R.string.setup_passwd).setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pw = ((EditText) view.findViewById(R.id.password)).getText().toString();
						String conf = ((EditText) view.findViewById(R.id.passwd_confirm)).getText().toString();
						// For example, "1234" and "1234" save the lock and tick the box, while
						// "1234" and "1243" warn and leave it off.
						if (pw.length() == 0) {
							mAlert.warningAlert(getString(R.string.no_password));
						} else if (!pw.equals(conf)) {
							mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
						} else {
							savePasswd(true, pw);
							((CheckBox) findViewById(R.id.cb_passwd)).setChecked(true);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// the keys RappManager.loadPreferences reads
	private void savePasswd(boolean enable, String passwd) {
		// RappManager's cached fields and the default prefs are updated together, so the running
		// app and the next load agree. commit writes synchronously.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		mRappManager.mPrefPasswdEnable = enable;
		edit.putBoolean("passwd_enalbe", enable);
		if (passwd != null) {
			mRappManager.mPrefPasswdChange = passwd;
			edit.putString("passwd_change", passwd);
		}
		edit.commit();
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
}
