package com.ObviMex.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;
import com.ObviMex.rinfra.RInfraAlert;

/**
 * The app password lock, started by RappManager.activityStart when the app comes to the front.
 */
public class PasswdActivity extends Activity implements View.OnClickListener {
	private EditText mPasswd;
	public RInfraAlert mAlert = new RInfraAlert(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwd);
		mPasswd = (EditText) findViewById(R.id.password);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The entry is compared as plain text with mPrefPasswdChange, the value savePasswd stores.
		if (mPasswd.getText().toString().equals(RappManager.getInstance().mPrefPasswdChange)) {
			// The lock clears only through passwdSuccess. A wrong entry shows a warning and
			// empties the field.
			RappManager.passwdSuccess();
			finish();
		} else {
			mAlert.warningAlert(getString(R.string.passwd_wrong));
			mPasswd.setText("");
		}
	}

	// back does not pass the lock: the app goes to the background
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
}
