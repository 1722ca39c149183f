// Stand-in for Firebase Cloud Messaging, whose push service needs a Firebase project that can't be had
// here: the messaging host is this machine (a message is handed to the app's service as the host would), and
// the token it gives this app's instance is a random one, which the app registers with its server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
