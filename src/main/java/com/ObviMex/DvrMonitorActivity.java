package com.ObviMex;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/** The recorder's monitor output full-screen: the live view in monitor mode, without its buttons. */
public class DvrMonitorActivity extends DvrViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate, which connects at once and sends mMonitor as
		// site.monitor.
		mMonitor = 1;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// The buttons exist only after super.onCreate has set the content view.
		findViewById(R.id.dvr_buttons).setVisibility(View.GONE);
	}
}
