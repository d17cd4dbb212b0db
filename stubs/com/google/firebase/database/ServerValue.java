// Stand-in for Firebase Realtime Database: com.google.firebase.database.ServerValue. A TIMESTAMP
// placeholder is replaced by this machine's time in ms when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
