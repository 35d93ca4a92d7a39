package com.ObviMex.rinfra;

import android.app.Activity;

public class RInfraShareList extends Activity {
}
