// Stand-in for zxing's camera scanner activity (the Android scanner is not served here; zxing
// core is). There is no camera: it returns RESULT_CANCELED at once. A run hands a scan back as
// the scanner would, with the text in the "SCAN_RESULT" extra.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
