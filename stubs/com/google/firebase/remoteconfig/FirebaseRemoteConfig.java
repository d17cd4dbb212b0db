// Stand-in for Firebase Remote Config: com.google.firebase.remoteconfig.FirebaseRemoteConfig.
// There is no server: the console is a local setting (SharedPreferences "stub_remote_config",
// one string a key). fetchAndActivate activates what is set there; unset keys keep the defaults.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance keeps string defaults and an activated map, and getValue prefers activated
 * values. fetchAndActivate copies the app's local preferences into the activated map at once,
 * unlike Remote Config, which fetches from its backend, throttled by a minimum fetch interval that
 * this stub ignores.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
            Object v = e.getValue();
            if (v instanceof byte[]) defaults.put(e.getKey(), new String((byte[]) v));
            else if (v != null) defaults.put(e.getKey(), v.toString());
        }
        return done(null);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return done(null);
    }

    /** Completes with true when the values set in the console differ from those active before. */
    public Task<Boolean> fetchAndActivate() {
        Map<String, ?> console = ActivityThread.currentApplication()
                .getSharedPreferences("stub_remote_config", Context.MODE_PRIVATE).getAll();
        Map<String, String> fetched = new HashMap<>();
        for (Map.Entry<String, ?> e : console.entrySet()) fetched.put(e.getKey(), String.valueOf(e.getValue()));
        synchronized (this) {
            boolean changed = !fetched.equals(activated);
            activated = fetched;
            return done(changed);
        }
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(activated.containsKey(key) ? activated.get(key) : defaults.get(key));
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
