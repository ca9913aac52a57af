package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and project config: topics
 * are subscribed to nowhere.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns nothing here; Firebase's returns a Task.
     */
    public void subscribeToTopic(String topic) {
    }
}
