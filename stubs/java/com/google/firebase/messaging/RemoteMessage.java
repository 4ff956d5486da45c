// Stands in for firebase-messaging's com.google.firebase.messaging.RemoteMessage (the real
// package is androidx-based and needs an initialised FirebaseApp). Here it is a plain push
// message: the sender (e.g. "/topics/<topic>") and its data pairs, built by a test.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
