// Stand-in for Firebase Instance ID: com.google.firebase.iid.FirebaseInstanceId. The instance id
// and token are made here once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static FirebaseInstanceId instance;

    /**
     * Held only in memory; Firebase stores the instance id so it survives app restarts.
     */
    private final String id = random(11);
    private final String token = id + ":APA91b" + random(134);

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            public String getId() {
                return id;
            }

            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    private static String random(int n) {
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) out.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return out.toString();
    }
}
