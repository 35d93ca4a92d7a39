package com.ObviMex;

import android.app.Activity;

public class DvrViewActivity extends Activity {
}
