/*
 * Edits the map position of one device from the login data, chosen by the DEVICEMAC extra. The
 * stored position string is split at its comma to fill the latitude and longitude fields. On save,
 * both fields are checked against NUMBER and joined again as "lat,lng" for requestSetPosition. The
 * progress dialog is shown only when the request was sent, and mSetPositionCallback dismisses it
 * and reports the outcome.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraCommon.RspData;
import com.ObviMex.rinfra.RInfraCommon.RspDeviceItem;

/** Edits the map position ("lat,lng") of the device of extra DEVICEMAC. */
public class RInfraMapSetup extends Activity {
	/**
	 * Used with matches, so the whole string must fit: "37.5" and "-122" pass, while "1.", ".5"
	 * and "+3" fail.
	 */
	private static final String NUMBER = "-?[0-9]+(\\.[0-9]+)?";

	private ProgressDialog mProgressDialog = null;
	public RInfraAlert mAlert = new RInfraAlert(this);
	private RInfraCommon mRInfraCommon;
	private RspDeviceItem mDevice;
	private EditText mLat;
	private EditText mLng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_map_setup);
		mRInfraCommon = RInfraCommon.getInstance();

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mLat = (EditText) findViewById(R.id.map_lat);
		mLng = (EditText) findViewById(R.id.map_lng);

		String mac = getIntent().getStringExtra("DEVICEMAC");
		// The loop does not stop early, so when two devices share the MAC the last one wins.
		for (RspDeviceItem dvr : mRInfraCommon.getLoginData().devices) {
			if (dvr.mac_address.equals(mac)) {
				mDevice = dvr;
			}
		}
		String[] pos = mDevice.position.split(",");
		// Only exactly two parts fill the fields: "" splits into one empty part and "1,2,3" into
		// three, and both leave the fields empty.
		if (pos.length == 2) {
			mLat.setText(pos[0].trim());
			mLng.setText(pos[1].trim());
		}

		findViewById(R.id.btn_map_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String lat = mLat.getText().toString().trim();
				String lng = mLng.getText().toString().trim();
				// Trimming comes first, so " 37.56 " is accepted as "37.56".
				if (!lat.matches(NUMBER) || !lng.matches(NUMBER)) {
					mAlert.warningAlert(getString(R.string.rinfra_map_number_warning));
					return;
				}
				// requestSetPosition updates the device's position in the login data on success
				if (mRInfraCommon.requestSetPosition(mDevice.mac_address, lat + "," + lng, mSetPositionCallback) == 0) {
					mProgressDialog = ProgressDialog.show(RInfraMapSetup.this, null, getString(R.string.rinfra_waiting), true, false);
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

	private Handler.Callback mSetPositionCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressDialog.dismiss();
			RspData response = (RspData) msg.obj;
			if (response.result != 0) {
				mAlert.warningAlert(getString(R.string.rinfra_server_warning));
				return false;
			}
			// Success shows the notice alert; any other return value is shown raw below the
			// generic message.
			if (response.returnValue.equals("success")) {
				mAlert.noticeAlertWithFinish(getString(R.string.rinfra_map_success));
			} else {
				mAlert.warningAlert(getString(R.string.rinfra_known) + "\n" + response.returnValue);
			}
			return false;
		}
	};
}
