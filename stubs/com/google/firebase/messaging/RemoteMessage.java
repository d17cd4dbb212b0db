// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.RemoteMessage. As in FCM,
// it is made from the message Bundle: "from" is the sender; every other key that is not reserved
// ("google."/"gcm." prefixes, "collapse_key", "message_type") is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** Shortcut for tests: a message from the sender with these data entries. */
    public RemoteMessage(String from, Map<String, String> data) {
        this(new Bundle());
        bundle.putString("from", from);
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String) || key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                    || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            data.put(key, (String) value);
        }
        return Collections.unmodifiableMap(data);
    }
}
