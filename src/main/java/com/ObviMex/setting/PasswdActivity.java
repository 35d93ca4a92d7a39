package com.ObviMex.setting;

import android.app.Activity;

public class PasswdActivity extends Activity {
}
