package com.ObviMex;

import android.app.Activity;

public class DvrMonitorActivity extends Activity {
}
