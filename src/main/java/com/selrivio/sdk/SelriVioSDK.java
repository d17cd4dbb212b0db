/*
 * Holds one process-wide SDK object that keeps the host app's settings, callback, context and
 * Client after initSDK, and hands out feature clients built around a given Context or Activity.
 * initSDK must run before most other calls, since getUser, clearNotifications, rescheduleAlarms,
 * deleteExpiredRooms and serverTime all read the stored context. The signed-in user is cached in a
 * field and resolved through SignInHelper, favouring a permanent Google or Facebook login over a
 * guest. Leaderboard, achievements, multiplayer, match-result and user clients are created fresh
 * on every call, while the invitation receiver and FirebaseAuth instance are created once and
 * reused.
 */
package com.selrivio.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.selrivio.sdk.callback.ClientCallback;
import com.selrivio.sdk.callback.LeaderboardCallback;
import com.selrivio.sdk.client.AchievementsClient;
import com.selrivio.sdk.client.LeaderboardClient;
import com.selrivio.sdk.client.OnlineMatchResultClient;
import com.selrivio.sdk.client.RealTimeMultiplayerClient;
import com.selrivio.sdk.client.UserClient;
import com.selrivio.sdk.client.multiplayer.invitation.inbox.InvitationReceiver;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.CachedRoom;
import com.selrivio.sdk.entity.Client;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.fcm.FcmHelper;
import com.selrivio.sdk.notification.AlarmScheduler;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

public class SelriVioSDK {
    private static SelriVioSDK mInstance = null;
    private ClientCallback clientCallback;
    private Context appContext;
    private FirebaseAuth mAuth;
    private String webClientId;
    private String bannerAdUnitId;

    private Client client;
    private User user;
    private InvitationReceiver invitationReceiver;

    private SelriVioSDK() {
        invitationReceiver = null;
    }

    /**
     * Double-checked creation under the class lock: the outer null test skips locking once the
     * instance exists, and the inner one stops two threads that both saw null from each creating
     * an instance.
     */
    public static SelriVioSDK getInstance() {
        if (mInstance == null) {
            synchronized (SelriVioSDK.class) {
                if (mInstance == null) {
                    mInstance = new SelriVioSDK();
                }
            }
        }
        return mInstance;
    }

    /**
     * Stores the arguments before any server work, because userClient and getUser below rely on
     * the saved context. A stored user whose SDK version is not 47 gets its server values updated
     * and its FCM token refreshed; with no stored user or a matching version, the token is
     * refreshed only when the cached one is empty.
     */
    private void init(String webClientId, String bannerAdUnitId, ClientCallback clientCallback, Context context, Client client) {
        this.webClientId = webClientId;
        this.bannerAdUnitId = bannerAdUnitId;
        this.clientCallback = clientCallback;
        this.appContext = context;
        this.client = client;

        // update server time
        userClient(context).updateServerTime();

        // listen for connection state
        SDKRemoteDatabaseHelper.connectionListener();

        User user = getUser();
        if (user != null && user.getSdkVersion() != 47) {
            // update server values
            userClient(context).handleSDKUpdate();
            // refresh fcm token
            FcmHelper.refreshFCMToken(context);
        } else {
            // refresh fcm token if empty
            String fcmToken = FcmHelper.fcmToken(context);
            if (SDKUiUtils.isEmpty(fcmToken)) {
                FcmHelper.refreshFCMToken(context);
            }
        }
    }

    public static void initSDK(String webClientId, String bannerAdUnitId, ClientCallback clientCallback, Context context, Client client) {
        SelriVioSDK.getInstance().init(webClientId, bannerAdUnitId, clientCallback, context, client);
    }

    /**
     * Re-resolves the cached user when none is cached, or when it is a guest (current or
     * deprecated type) while a permanent login exists; the Google user is loaded if Google is
     * logged in, otherwise the Facebook user. If that still yields null, the guest and then the
     * deprecated guest records are tried in turn. Example: a cached guest after a Google sign-in
     * is replaced by the Google user, while a cached non-guest user is returned as is without
     * rereading storage.
     */
    public User getUser() {
        if (user == null || ((user.getPlayerType() == User.GUEST_PLAYER || user.getPlayerType() == User.GUEST_PLAYER_DEPRECATED) && GameServiceUtils.isPermanentLoggedIn(this.appContext))) {
            if (GameServiceUtils.isGoogleLoggedIn(this.appContext)) {
                user = SignInHelper.getUser(this.appContext, User.GOOGLE_PLAYER);
            } else {
                user = SignInHelper.getUser(this.appContext, User.FACEBOOK_PLAYER);
            }
        }

        // fall back to the other stored users
        if (user == null) {
            user = SignInHelper.getUser(this.appContext, User.GUEST_PLAYER);
        }

        if (user == null) {
            user = SignInHelper.getUser(this.appContext, User.GUEST_PLAYER_DEPRECATED);
        }
        return user;
    }

    public LeaderboardClient leaderboardClient(Context context) {
        return new LeaderboardClient(context);
    }

    public LeaderboardClient leaderboardClient(Context context, LeaderboardCallback leaderboardCallback) {
        return new LeaderboardClient(context, leaderboardCallback);
    }

    public AchievementsClient achievementsClient(Context context) {
        return new AchievementsClient(context);
    }

    public RealTimeMultiplayerClient multiplayerClient(Activity activity) {
        return new RealTimeMultiplayerClient(activity);
    }

    /**
     * Created on first call and reused, unlike the other clients, so every caller shares one
     * receiver.
     */
    public InvitationReceiver invitationReceiver() {
        if (invitationReceiver == null) {
            invitationReceiver = new InvitationReceiver();
        }
        return invitationReceiver;
    }

    public OnlineMatchResultClient onlineMatchResultClient(Context context) {
        return new OnlineMatchResultClient(context);
    }

    public UserClient userClient(Context context) {
        return new UserClient(context);
    }

    public void setPlayerImage(Activity activity, String uri, ImageView image, boolean rounded) {
        SDKUiUtils.loadPlayerImage(image, activity, uri, rounded);
    }

    public ClientCallback getClientCallback() {
        return clientCallback;
    }

    public Client getClient() {
        return client;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getWebClientId() {
        return webClientId;
    }

    public FirebaseAuth mAuth() {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }
        return mAuth;
    }

    public String getBannerAdUnitId() {
        return bannerAdUnitId;
    }

    /**
     * Exceptions are passed to the host's ClientCallback, so this needs both appContext and
     * clientCallback set by initSDK.
     */
    public void clearNotifications() {
        // clear notifications
        try {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {
            getClientCallback().logException(SelriVioSDK.class.getSimpleName(), ex);
        }
    }

    public void rescheduleAlarms() {
        AlarmScheduler.setOneTimeAlarm(appContext, -1);
    }

    /**
     * The game-id pref is cleared before the remote write, so a later call will not delete the
     * same room again; the quick-match pref is read but left in place. Any exception, including
     * malformed JSON, is only logged.
     */
    public void deleteExpiredRooms() {
        try {
            // delete last saved game
            String gameId = PrefDao.getStringVal(appContext, "pref_last_saved_game_id");
            if (gameId != null && !gameId.isEmpty()) {
                // reset game id
                PrefDao.saveStringVal(appContext, "pref_last_saved_game_id", null);

                // delete any started game
                SDKRemoteDatabaseHelper.gameRoomRecord(gameId).setValue(null);
            }

            // delete quick match room
            String quickMatchJson = PrefDao.getStringVal(appContext, "pref_last_saved_quick_match_room");
            if (!SDKUiUtils.isEmpty(quickMatchJson)) {
                Gson gson = new Gson();
                CachedRoom cachedRoom = gson.fromJson(quickMatchJson, CachedRoom.class);
                if (cachedRoom != null) {
                    SDKRemoteDatabaseHelper.quickMatchRoomRecord(cachedRoom.getRoomId(), cachedRoom.getGameVariant()).setValue(null);
                }
            }
        } catch (Exception ex) {
            SDKLoggingHelper.logException(SelriVioSDK.class.getSimpleName(), ex);
        }
    }

    /**
     * Reads the locally stored value only; no server request happens here.
     */
    public long serverTime() {
        return PrefDao.getLongValue(appContext, "pref_server_time");
    }
}
