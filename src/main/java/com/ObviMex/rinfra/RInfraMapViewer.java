package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraMapViewer extends Activity {
}
