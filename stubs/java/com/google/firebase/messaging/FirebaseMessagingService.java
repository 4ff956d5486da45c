// Stands in for firebase-messaging's com.google.firebase.messaging.FirebaseMessagingService
// (the real package is androidx-based and needs an initialised FirebaseApp). Here it is a plain
// android.app.Service: nothing delivers pushes; a test calls onMessageReceived with a
// RemoteMessage it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
