package com.selrivio.sdk.client.multiplayer;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.Friend;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.entity.RecentPlayerInfo;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The players one can invite: the player of a rematch (addPlayerInfo), the recent players and the
 * game friends (player_db/friends_list/{uid}, kept for game_friends_cache_expiry_time).
 */
public class PlayWithFriendsCache {
    private static PlayWithFriendsCache mInstance;
    private final List<PlayerInfo> addedPlayers = new ArrayList<>();
    private List<PlayerInfo> friends;
    private long friendsCacheTime;

    public interface PlayersCallback {
        void onPlayersLoaded(List<PlayerInfo> players);
    }

    public static synchronized PlayWithFriendsCache getInstance() {
        if (mInstance == null) {
            mInstance = new PlayWithFriendsCache();
        }
        return mInstance;
    }

    public synchronized void addPlayerInfo(PlayerInfo playerInfo) {
        addedPlayers.remove(playerInfo);
        addedPlayers.add(0, playerInfo);
    }

    /**
     * The Facebook friends changed, so the friends are read again on the next load.
     */
    public synchronized void refreshFBFriends() {
        friends = null;
    }

    public synchronized void clearCache() {
        addedPlayers.clear();
        friends = null;
    }

    /**
     * Rematch players first, then recent players, then friends; each player once.
     */
    public void loadPlayers(final PlayersCallback callback) {
        synchronized (this) {
            if (friends != null && System.currentTimeMillis() - friendsCacheTime < SDKRemoteConfigHelper.gameFriendsCacheExpiryTime()) {
                callback.onPlayersLoaded(players());
                return;
            }
        }
        User user = SelriVioSDK.getInstance().getUser();
        SDKRemoteDatabaseHelper.friendsListRecord(user.getUid())
                .orderBy("lastModificationTime", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        final List<String> friendIds = new ArrayList<>();
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                Friend friend = document.toObject(Friend.class);
                                if (friend != null && friend.getId() != null) {
                                    friendIds.add(friend.getId());
                                }
                            }
                        } else {
                            SDKLoggingHelper.logException(PlayWithFriendsCache.class.getSimpleName(), task.getException());
                        }
                        loadFriendRecords(friendIds, new ArrayList<PlayerInfo>(), callback);
                    }
                });
    }

    /**
     * Reads the player records one after another, so the friends keep the list's order.
     */
    private void loadFriendRecords(final List<String> friendIds, final List<PlayerInfo> loaded, final PlayersCallback callback) {
        if (friendIds.isEmpty()) {
            synchronized (this) {
                friends = loaded;
                friendsCacheTime = System.currentTimeMillis();
            }
            callback.onPlayersLoaded(players());
            return;
        }
        final String friendId = friendIds.remove(0);
        SDKRemoteDatabaseHelper.playerRecord(friendId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                    User friend = task.getResult().toObject(User.class);
                    if (friend != null) {
                        loaded.add(friend.buildPlayer());
                    }
                }
                loadFriendRecords(friendIds, loaded, callback);
            }
        });
    }

    private synchronized List<PlayerInfo> players() {
        List<PlayerInfo> players = new ArrayList<>(addedPlayers);
        for (RecentPlayerInfo recentPlayer : PlayerDao.recentPlayerInfoList()) {
            PlayerInfo playerInfo = recentPlayer.buildPlayerInfo();
            if (!players.contains(playerInfo)) {
                players.add(playerInfo);
            }
        }
        if (friends != null) {
            for (PlayerInfo friend : friends) {
                if (!players.contains(friend)) {
                    players.add(friend);
                }
            }
        }
        return players;
    }
}
