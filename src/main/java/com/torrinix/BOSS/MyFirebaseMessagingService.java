/*
 * Firebase messaging service that passes each received message's data map to RInfraPush, together
 * with an Intent that relaunches this app. It keeps RInfraPush's push token current in two ways.
 * onNewToken runs when Firebase issues a token, and loadPushToken is called by DvrApp at startup
 * to fetch the current one.
 */
package com.torrinix.BOSS;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ObviMex.rinfra.RInfraPush;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("bcwtest", "onMessageReceived: "+remoteMessage);
        Intent aIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP with SINGLE_TOP means that if the launch activity is already running,
        // activities above it are cleared and it receives the intent instead of being created
        // again.
        aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        RInfraPush.getInstance(this).pushRecvData(this, remoteMessage.getData(), aIntent);
    }

    // Firebase의 토큰
    @Override
    public void onNewToken(String token) {
        // 토큰을 RInfraPush에 등록
        RInfraPush.getInstance(this).setPushToken(token);
        Log.d("devtag", "FCM Token received");
    }

    /**
     * Asynchronous: the token arrives later in the completion callback, which holds the passed
     * context.
     */
    public static void loadPushToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            // A failed lookup stores an empty token, and a later onNewToken can
                            // still replace it.
                            RInfraPush.getInstance(context).setPushToken("");
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        RInfraPush.getInstance(context).setPushToken(token);
                        Log.d("devtag", "FCM Token loaded");
                    }
                });
    }
}
