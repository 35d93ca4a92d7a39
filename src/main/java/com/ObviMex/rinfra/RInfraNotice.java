/*
 * Shows the web page from the noti_url extra. When a non-empty btn_url extra is given, it also
 * shows a button labelled with btn_name that opens btn_url through ACTION_VIEW.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ObviMex.R;
import com.ObviMex.RappManager;

/** A notice page (extras noti_url, btn_url, btn_name); the button shows only when btn_url is set. */
public class RInfraNotice extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rinfra_notice);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((WebView) findViewById(R.id.notice_web)).loadUrl(getIntent().getStringExtra("noti_url"));

		// Declared final so the click listener below can capture it.
		final String btnUrl = getIntent().getStringExtra("btn_url");
		if (btnUrl != null && btnUrl.length() > 0) {
			Button btn = (Button) findViewById(R.id.notice_btn);
			btn.setText(getIntent().getStringExtra("btn_name"));
			// The button is made visible only on this path; otherwise it keeps its state from the
			// layout.
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(btnUrl)));
				}
			});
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
}
