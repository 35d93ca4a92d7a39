/*
 * Shows a manager's id, name and phone from intent extras, dials the phone on tap, and lets the
 * user change the manager policy through a server request. A checkbox click asks for confirmation
 * first. The confirm listener sends the request through RInfraCommon and shows a progress dialog.
 * The callback then dismisses that dialog and sets the checkbox to the new state only when the
 * server returns "success". Until then the checkbox keeps its old state.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ObviMex.Dlog;
import com.ObviMex.R;
import com.ObviMex.RappManager;

public class RInfraSetupMana extends Activity {

	private RInfraCommon mRInfraCommon;

	/**
	 * Intent extra keys the caller must supply, all read in onCreate.
	 */
	public static final String KEY_MANAGER_ID = "KEY_MANAGER_ID";
	public static final String KEY_MANAGER_NAME = "KEY_MANAGER_NAME";
	public static final String KEY_MANAGER_PHONE = "KEY_MANAGER_PHONE";
	public static final String KEY_MANAGER_POLICY = "KEY_MANAGER_POLICY";



	/* 프로그래스바 */
	private ProgressDialog mProgressDialog = null;


	public RInfraAlert mAlert = new RInfraAlert(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_setup_mana);
        mRInfraCommon = RInfraCommon.getInstance();

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView)findViewById(R.id.manager_id)).setText(getIntent().getStringExtra(KEY_MANAGER_ID));
		((TextView)findViewById(R.id.manager_name)).setText(getIntent().getStringExtra(KEY_MANAGER_NAME));
		((TextView)findViewById(R.id.manager_phone)).setText(getIntent().getStringExtra(KEY_MANAGER_PHONE));

		findViewById(R.id.manager_phone).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty phone does nothing; otherwise ACTION_DIAL opens the dialer with the
				// number filled in, without placing the call, and any failure is only logged.
				if(getIntent().getStringExtra(KEY_MANAGER_PHONE).length() <= 0) return;
				try {
					Intent i = new Intent( Intent.ACTION_DIAL );
					i.setData(Uri.parse("tel:" + getIntent().getStringExtra(KEY_MANAGER_PHONE)));
					startActivity( i );
				}
				catch(Exception e) {
					Dlog.d("bcwtest", "Intent.ACTION_DIAL - " + e);
				}
			}
		});

		final CheckBox checkBox = (CheckBox)findViewById(R.id.cb_manager_policy);
		// The policy value "a" means enabled; any other value shows the box unchecked.
		checkBox.setChecked(getIntent().getStringExtra(KEY_MANAGER_POLICY).equals("a"));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isOn is the state the user asked for, read before the box is flipped back.
				boolean isOn = checkBox.isChecked();

				// keep the old state until the server confirms the change
				checkBox.setChecked(!checkBox.isChecked());

				if (isOn) {
					mAlert.askAlert(getString(R.string.notice), getString(R.string.rinfra_mana_access_is_enable), new ManagerPolicyListener(true));
				} else {
					mAlert.askAlert( getString(R.string.notice), getString(R.string.rinfra_mana_access_is_disable), new ManagerPolicyListener(false));
				}
			}
		});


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










	/**
	 * Sends "a" to enable and an empty value to disable, matching how onCreate reads the extra.
	 * The progress dialog opens only when the request call returns 0.
	 */
	class ManagerPolicyListener implements DialogInterface.OnClickListener {

		boolean mManagerPolicy = false;

		public ManagerPolicyListener(boolean managerPolicy) {
			mManagerPolicy = managerPolicy;
		}

		public void onClick(DialogInterface dialog, int whichButton) {

			if(mRInfraCommon.requestSetManagerPolicy(
					mManagerPolicy ? "a" : "", new ManagerPolicyCallback(mManagerPolicy)) == 0)
				mProgressDialog = ProgressDialog.show(RInfraSetupMana.this, null, getString(R.string.rinfra_waiting), true, false);
		}
	}

	/**
	 * Handles the server reply. A nonzero result shows the server warning, "success" applies
	 * mManagerPolicy to the checkbox, and any other returnValue is shown in a warning.
	 */
	private class ManagerPolicyCallback implements Handler.Callback {

		boolean mManagerPolicy = false;

		public ManagerPolicyCallback(boolean managerPolicy) {
			mManagerPolicy = managerPolicy;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Dismissed first so that every reply path closes the waiting dialog.
			mProgressDialog.dismiss();
			RInfraCommon.RspSetManagerPolicy rsp = (RInfraCommon.RspSetManagerPolicy)msg.obj;
			if(rsp.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			if(rsp.returnValue.equals("success")) {
				final CheckBox checkBox = (CheckBox)findViewById(R.id.cb_manager_policy);
				mAlert.noticeAlert(getString(R.string.rinfra_user_set_success));
				checkBox.setChecked(mManagerPolicy);
			} else
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
			return false;
		}
	};

}
