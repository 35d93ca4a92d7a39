package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraLogin extends Activity {
}
