/*
 * Reads tunable SDK settings from Firebase Remote Config, falling back to the built-in defaults in
 * SDKRemoteConfigKeys. Numeric and boolean getters share getIntValue, getLongValue and
 * getBooleanValue; the numeric ones replace a non-positive remote number with its default.
 * JSON-valued settings (in-app notifications, their rotation order and the leaderboard tab order)
 * are parsed with Gson. They fall back to strings from the SDK client or to fixed lists, and
 * return empty results instead of throwing. nextNotificationToSchedule combines the notification
 * map and the order list to pick the next in-app notification in a repeating cycle.
 */
package com.selrivio.sdk.firebase.remotecofnig;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.entity.LeaderboardType;
import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDKRemoteConfigHelper {
    /**
     * Cached lazily by getFirebaseRemoteConfig; every read in this class goes through that
     * accessor.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Copies the caller's map, then overlays every SDK default, so a key present in both maps
     * takes the SDK value; the argument itself is left unchanged.
     */
    public static Map<String, Object> appendRemoteConfigValues(Map<String,Object> defaults) {
        Map<String, Object> defaultsCopy = new HashMap<>(defaults);
        defaultsCopy.putAll(SDKRemoteConfigKeys.getRemoteConfigValues());
        return defaultsCopy;
    }

    public static boolean canRescanForRooms() {
        return getBooleanValue(SDKRemoteConfigKeys.KEY_CAN_RESCAN_FOR_ROOMS);
    }

    public static boolean canShowFBFriends() {
        return getBooleanValue(SDKRemoteConfigKeys.SHOW_FACEBOOK_FRIENDS);
    }

    /**
     * The default is used only when the accessor returns null; otherwise the remote boolean is
     * taken as is, with no fallback check like the numeric getters have.
     */
    private static boolean getBooleanValue(String key) {
        if (getFirebaseRemoteConfig() == null)
            return SDKRemoteConfigKeys.getBooleanDefaultValue(key);
        return getFirebaseRemoteConfig().getValue(key).asBoolean();
    }

    private static FirebaseRemoteConfig getFirebaseRemoteConfig() {
        if (mFirebaseRemoteConfig == null) mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return mFirebaseRemoteConfig;
    }

    private static int getIntValue(String key) {
        if (getFirebaseRemoteConfig() == null)
            return SDKRemoteConfigKeys.getIntDefaultValue(key);
        // The long is narrowed with a plain int cast. A result of 0 or less counts as unset: for
        // example, a remote leaderboard_page_size of 0 returns the default 25. No setting read
        // through this method can therefore be configured to zero or below.
        int value = (int) getFirebaseRemoteConfig().getValue(key).asLong();
        if(value <= 0) {
            return SDKRemoteConfigKeys.getIntDefaultValue(key);
        }
        return value;
    }

    private static long getLongValue(String key) {
        if (getFirebaseRemoteConfig() == null)
            return SDKRemoteConfigKeys.getLongDefaultValue(key);
        // Same rule as getIntValue without the narrowing: a remote online_match_wait_time of -1
        // yields the default 20 * 1000 = 20000.
        long value = getFirebaseRemoteConfig().getValue(key).asLong();
        if(value <= 0L) {
            return SDKRemoteConfigKeys.getLongDefaultValue(key);
        }
        return value;
    }

    public static int googleLoginPoints() {
        return getIntValue(SDKRemoteConfigKeys.GOOGLE_LOGIN_POINTS);
    }

    public static long gameFriendsCacheExpiryTime() {
        return getLongValue(SDKRemoteConfigKeys.GAME_FRIENDS_CACHE_EXPIRY_TIME);
    }

    public static boolean guestLoginEnabled() {
        return getBooleanValue(SDKRemoteConfigKeys.GUEST_LOGIN_ENABLED);
    }

    /**
     * Parses the full notification map again on every call and returns null when the id is absent.
     */
    public static PushNotification inAppNotification(int notificationId) {
        return inAppNotifications().get(notificationId);
    }

    public static Map<Integer, PushNotification> inAppNotifications() {
        try {
            // An empty remote string, which is also the SDK default for this key, sends the lookup
            // to the client's own JSON. If that is empty too, or parsing throws, an empty map is
            // returned.
            String notificationsJson = getFirebaseRemoteConfig().getValue(SDKRemoteConfigKeys.KEY_NOTIFICATIONS).asString();
            if (notificationsJson.isEmpty())
                notificationsJson = SelriVioSDK.getInstance().getClient().inAppNotifications();
            if (!notificationsJson.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<Integer, PushNotification>>() {
                }.getType();
                return gson.fromJson(notificationsJson, type);
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKRemoteConfigHelper.class.getSimpleName(), e);
        }
        return new HashMap<>();
    }

    public static List<Integer> inAppNotificationsOrder() {
        try {
            // Follows the same remote-then-client fallback as inAppNotifications, with an empty
            // list as the last resort.
            String notificationsJson = getFirebaseRemoteConfig().getValue(SDKRemoteConfigKeys.KEY_NOTIFICATIONS_ORDER).asString();
            if (notificationsJson.isEmpty())
                notificationsJson = SelriVioSDK.getInstance().getClient().inAppNotificationsOrder();
            if (!notificationsJson.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Integer>>() {
                }.getType();
                return gson.fromJson(notificationsJson, type);
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKRemoteConfigHelper.class.getSimpleName(), e);
        }
        return new ArrayList<>();
    }

    public static int leaderboardMaxPages() {
        return getIntValue(SDKRemoteConfigKeys.KEY_LEADERBOARD_MAX_PAGES);
    }

    public static int leaderboardPageSize() {
        return getIntValue(SDKRemoteConfigKeys.KEY_LEADERBOARD_PAGE_SIZE);
    }

    /**
     * @return order of leaderboard tabs
     */
    public static List<LeaderboardType> leaderboardTabsOrder() {
        List<Integer> tabsList = null;
        try {
            // Unlike the notification lookups, there is no client fallback here; an empty remote
            // string leaves tabsList null.
            String leaderboardTabsJson = getFirebaseRemoteConfig().getValue(SDKRemoteConfigKeys.KEY_LEADERBOARD_TABS).asString();
            if (!leaderboardTabsJson.isEmpty()) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Integer>>() {
                }.getType();
                tabsList = gson.fromJson(leaderboardTabsJson, type);
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKRemoteConfigHelper.class.getSimpleName(), e);
        }
        // Exactly three ids are required; a missing, unparsable or wrongly sized list yields
        // lifetime, monthly, weekly. Otherwise each id is mapped through
        // LeaderboardType.valueOf(int) in the order given.
        if (tabsList == null || tabsList.size() != 3)
            return Arrays.asList(LeaderboardType.LIFETIME_LEADERBOARD, LeaderboardType.MONTHLY_LEADERBOARD, LeaderboardType.WEEKLY_LEADERBOARD);
        List<LeaderboardType> leaderboardTypes = new ArrayList<>();
        for (Integer typeId : tabsList) {
            leaderboardTypes.add(LeaderboardType.valueOf(typeId.intValue()));
        }
        return leaderboardTypes;
    }

    /**
     * Walks the configured order cyclically: with order [4, 7, 9], a current id of 7 gives
     * notification 9, a current id of 9 wraps to 4, and any negative id starts at 4. An empty
     * notification map returns null.
     */
    public static PushNotification nextNotificationToSchedule(int currentNotificationId) {
        Map<Integer, PushNotification> inAppNotifications = inAppNotifications();
        if(inAppNotifications.size() == 0) return null;
        List<Integer> inAppNotificationsOrder = inAppNotificationsOrder();
        if(inAppNotificationsOrder.size() == 0) {
            // With no order configured, the first entry the map's iterator yields is returned,
            // whatever currentNotificationId is.
            Map.Entry<Integer, PushNotification> entry = inAppNotifications.entrySet().iterator().next();
            return entry.getValue();
        }
        if(currentNotificationId < 0) return inAppNotifications.get(inAppNotificationsOrder.get(0));
        for (int i = 0; i < inAppNotificationsOrder.size(); i++) {
            if(currentNotificationId == inAppNotificationsOrder.get(i)) {
                if(i == inAppNotificationsOrder.size() - 1) {
                    // The last id in the order wraps back to the first.
                    return inAppNotifications.get(inAppNotificationsOrder.get(0));
                } else {
                    i++;
                    // The map lookup returns null if the order names an id the map lacks.
                    return inAppNotifications.get(inAppNotificationsOrder.get(i));
                }
            }
        }
        // Reached when a non-negative currentNotificationId does not appear in the order list,
        // e.g. 5 for [4, 7, 9].
        return null;
    }

    public static long opponentMoveWaitingTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_OPPONENT_MOVE_WAITING_TIME);
    }

    public static long ownMoveAckWaitingTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_OWN_MOVE_ACK_WAITING_TIME);
    }

    public static long ownMoveWaitingTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_OWN_MOVE_WAITING_TIME);
    }

    public static int playerNameGenerateMaxAttempts() {
        return getIntValue(SDKRemoteConfigKeys.PLAYER_NAME_GENERATE_MAX_ATTEMPTS);
    }

    public static int playerNameMaxLength() {
        return getIntValue(SDKRemoteConfigKeys.PLAYER_NAME_MAX_LENGTH);
    }

    public static int playerNameMinLength() {
        return getIntValue(SDKRemoteConfigKeys.PLAYER_NAME_MIN_LENGTH);
    }

    public static long recentPlayersExpiryTime() {
        return getLongValue(SDKRemoteConfigKeys.RECENT_PLAYERS_EXPIRY_TIME);
    }

    public static int recentPlayersMaxLimit() {
        return getIntValue(SDKRemoteConfigKeys.RECENT_PLAYERS_MAX_LIMIT);
    }

    public static long rescanTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_ONLINE_MATCH_RESCAN_TIME);
    }

    public static int searchPageSize() {
        return getIntValue(SDKRemoteConfigKeys.KEY_PLAYER_SEARCH_PAGE_SIZE);
    }

    public static long sharedRoomExpiryTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_SHARED_MATCH_ROOM_EXPIRY_TIME);
    }

    public static long waitingTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_ONLINE_MATCH_WAIT_TIME);
    }

    /**
     * Falls back to 90 * 1000 = 90000 when the remote value is non-positive.
     */
    public static long expiryTime() {
        return getLongValue(SDKRemoteConfigKeys.KEY_ONLINE_MATCH_ROOM_EXPIRY_TIME);
    }
}
