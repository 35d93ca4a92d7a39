package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraSetup extends Activity {
}
