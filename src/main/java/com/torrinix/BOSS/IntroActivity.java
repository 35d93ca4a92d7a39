/*
 * Activity that shows the intro layout and then hands work to an RInfraIntro built with this
 * activity.
 */
package com.torrinix.BOSS;

import android.app.Activity;
import android.os.Bundle;

import com.ObviMex.rinfra.RInfraIntro;

public class IntroActivity extends Activity {
    private RInfraIntro mRInfraIntro;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);

        // RInfra를 불러옵니다.
        mRInfraIntro = new RInfraIntro(this);
    }
}
