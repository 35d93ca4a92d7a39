package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraMapSetup extends Activity {
}
