// Stand-in for Firebase Realtime Database: com.google.firebase.database.FirebaseDatabase. One
// in-memory JSON tree per process; value listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.internal.CustomClassMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Children ordered as Firebase orders keys: integer keys numerically first, then the rest. */
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        // Firebase sorts first only the keys that parse as 32-bit integers, while asInt accepts up
        // to ten digits, so a key like "3000000000" sorts numerically here but as a string in
        // Firebase.
        Long la = asInt(a), lb = asInt(b);
        if (la != null && lb != null) return la.compareTo(lb);
        if (la != null) return -1;
        if (lb != null) return 1;
        return a.compareTo(b);
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The whole tree lives only in this field, with nothing sent to a server or kept on disk, so
     * every new process starts with an empty database and no other device sees these writes.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;

        Registration(DatabaseReference ref, ValueEventListener listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // ---- tree operations used by DatabaseReference ----

    synchronized Object read(List<String> path) {
        return copy(at(root, path));
    }

    synchronized void write(List<String> path, Object value) {
        // Keys inside the value are not checked here, whereas Firebase rejects any key that holds
        // '.', '#', '$', '/', '[' or ']', and the server timestamp is taken from this device's
        // clock at the moment of writing.
        Object plain = normalize(CustomClassMapper.serialize(value), System.currentTimeMillis());
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) before.add(at(root, r.ref.path()));
        root = put(root, path, 0, plain);
        for (int i = 0; i < registrations.size(); i++) {
            Registration r = registrations.get(i);
            Object now = at(root, r.ref.path());
            if (!Objects.equals(before.get(i), now)) deliver(r, copy(now), false);
        }
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration r = new Registration(ref, listener);
        if (!once) registrations.add(r);
        deliver(r, copy(at(root, ref.path())), once);
    }

    synchronized void removeListener(DatabaseReference ref, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.ref.path().equals(ref.path())) {
                registrations.remove(i);
                return;
            }
        }
    }

    private synchronized boolean registered(Registration r) {
        return registrations.contains(r);
    }

    private void deliver(Registration r, Object value, boolean once) {
        main.post(() -> {
            if (once || registered(r)) r.listener.onDataChange(new DataSnapshot(r.ref, value));
        });
    }

    // ---- plain-value helpers ----

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        // Copy on write: nodes already handed out (or kept to compare) never change.
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) map.remove(path.get(depth));
        else map.put(path.get(depth), child);
        return map.isEmpty() ? null : map;
    }

    /** Sorted maps, Longs for whole numbers, server timestamps resolved, empty nodes dropped. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value, long now) {
        if (value instanceof Double) {
            double d = (Double) value;
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) return (long) d;
            return value;
        }
        if (value instanceof List) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object item = normalize(list.get(i), now);
                if (item != null) map.put(String.valueOf(i), item);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Map) {
            Map<String, Object> in = (Map<String, Object>) value;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return now;
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : in.entrySet()) {
                Object item = normalize(e.getValue(), now);
                if (item != null) map.put(e.getKey(), item);
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** The value as Firebase hands it out: a node whose keys are mostly 0..n becomes a List. */
    @SuppressWarnings("unchecked")
    static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = (Map<String, Object>) value;
        long max = -1;
        for (String key : map.keySet()) {
            Long index = asInt(key);
            if (index == null || index < 0) {
                max = -2;
                break;
            }
            max = Math.max(max, index);
        }
        if (max >= 0 && max < 2L * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    private static Long asInt(String s) {
        if (s.isEmpty() || s.length() > 10) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isDigit(c) || (i == 0 && c == '-' && s.length() > 1))) return null;
        }
        if (s.length() > 1 && (s.startsWith("0") || s.startsWith("-0"))) return null;
        return Long.parseLong(s);
    }

    static List<String> join(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }
}
