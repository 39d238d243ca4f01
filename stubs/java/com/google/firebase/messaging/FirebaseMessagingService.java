/*
 * Plain stand-in of Firebase's com.google.firebase.messaging.FirebaseMessagingService for this
 * build: no push service delivers anything. The base of the app's push service: a started service
 * whose subclass receives messages through onMessageReceived and new tokens through onNewToken
 * (both do nothing here). An intent of action com.google.firebase.MESSAGING_EVENT started on the
 * service is handed to onMessageReceived as a RemoteMessage built from its extras, as the SDK does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
