package com.telrenor.gisagri.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telrenor.gisagri.DTO.FireBaseData;
import com.telrenor.gisagri.services.UpdateCheckService;
import com.telrenor.gisagri.utils.PreferenceManager;

public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (checkTopic(remoteMessage)) {
            FireBaseData data = FireBaseData.parse(remoteMessage.getData());

            // Only AUTO_SYNC messages start work; other types are ignored.
            switch (data.getType()) {
                case AUTO_SYNC:
                    Intent i = new Intent(this, UpdateCheckService.class);
                    i.putExtra("FireBaseData",data);
                    startService(i);
                    break;
            }
        }
        // Logged whether or not the message was accepted.
        Log.i(TAG, "From: " + remoteMessage.getFrom());
    }

    /**
     * Check whether the message came from the configured topic; if not,
     * unsubscribe from the sender's topic and subscribe to the configured one.
     *
     * @param remoteMessage Message sent by the service.
     * @return true if the message belongs to the configured topic
     */
    private boolean checkTopic(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String topic = PreferenceManager.getInstance().getEnvironmentPreference("FIREBASE_TOPIC");


        boolean isR = false;
        // An empty configured topic never matches, so every message is rejected and its sender's
        // topic is dropped without subscribing to anything.
        if (!"".equals(topic) && from.substring(from.lastIndexOf("/") + 1).equals(topic)) {
            isR = true;
        } else {
            // The topic name is the text after the last "/", e.g. "/topics/news" gives "news";
            // with no "/", the index -1 + 1 = 0 keeps the whole sender string.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(from.substring(from.lastIndexOf("/") + 1));

            if (!"".equals(topic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
            isR = false;
        }
        return isR;
    }
}
