package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraNotice extends Activity {
}
