// Stand-in for FirebaseUI's sign-in flow (not served here): one field (email for google,
// phone number for phone) and OK, which signs that user in with a uid derived from the entry.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.UUID;

public class SignInActivity extends Activity {
	public EditText mEntry;
	public Button mOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String provider = getIntent().getStringExtra(AuthUI.EXTRA_PROVIDER);
		final boolean phone = AuthUI.PHONE_PROVIDER.equals(provider);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mEntry = new EditText(this);
		mEntry.setHint(phone ? "Phone number" : "Email");
		mEntry.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mOk = new Button(this);
		mOk.setText("OK");
		layout.addView(mEntry);
		layout.addView(mOk);
		setContentView(layout);

		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entry = mEntry.getText().toString().trim();
				if (entry.length() == 0) {
					return;
				}
				// Unlike Firebase Auth, which assigns uids on its server after sign-in with the
				// provider, this stub derives one from provider and entry, the same each time.
				String uid = UUID.nameUUIDFromBytes((provider + ":" + entry).getBytes()).toString().replace("-", "");
				FirebaseAuth.getInstance().setCurrentUser(
						new FirebaseUser(uid, phone ? null : entry, phone ? entry : null));
				Intent result = new Intent();
				result.putExtra(AuthUI.EXTRA_PROVIDER, provider);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
