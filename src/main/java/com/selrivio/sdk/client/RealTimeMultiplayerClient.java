/*
 * Builds the Intents that open the SDK's multiplayer screens (select opponent, join room, shared
 * room, invitation inbox, quick match), most tagged with a game variant or room id as an extra,
 * and starts a game manager for a cached room. Overloads without a variant fall back to the
 * Client's defaultGameVariant, so initSDK must have run. The play-again handlers read match_type,
 * opponent_uid and room_owner from an incoming Intent and launch the matching screen for a result
 * with one of the request codes, passing the incoming extras along.
 */
package com.selrivio.sdk.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.GamePlayCallback;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.client.multiplayer.PlayWithFriendsCache;
import com.selrivio.sdk.client.multiplayer.game.GamePlayManager;
import com.selrivio.sdk.client.multiplayer.invitation.inbox.InvitationInboxActivity;
import com.selrivio.sdk.client.multiplayer.invitation.select.SelectOpponentActivity;
import com.selrivio.sdk.client.multiplayer.invitation.select.joiner.JoinRoomActivity;
import com.selrivio.sdk.client.multiplayer.invitation.sharedroom.SharedRoomActivity;
import com.selrivio.sdk.client.multiplayer.quickmatch.QuickMatchActivity;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.RecentPlayerInfo;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.SDKConstants;

public class RealTimeMultiplayerClient {
    /**
     * Request codes passed to startActivityForResult: select-opponent screens use 9001, quick
     * match uses 9002 and the invitation inbox uses 9003, so the host's result handling must match
     * on these.
     */
    public static final int RC_SELECT_PLAYERS = 9001;
    public static final int RC_ACCEPT_INVITATION = 9002;
    public static final int RC_WAITING_ROOM = 9003;
    /**
     * Boolean extra key read by resolvePlayAgainRequest to choose between the select-opponent and
     * inbox screens.
     */
    public static final String ROOM_OWNER = "room_owner";

    private Activity activity;

    public RealTimeMultiplayerClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Uses no extra bundle and the Client's default variant; getClient returns null until initSDK
     * runs.
     */
    public Intent getSelectOpponentsIntent() {
        return getSelectOpponentsIntent(null, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Bundle extras are copied first, so the game_variant put afterwards overrides any value the
     * bundle carried.
     */
    public Intent getSelectOpponentsIntent(Bundle bundle, int gameVariant) {
        Intent intent = new Intent(activity, SelectOpponentActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    public Intent getSelectOpponentsIntent(int gameVariant) {
        return getSelectOpponentsIntent(null, gameVariant);
    }

    public Intent getJoinRoomIntent() {
        return new Intent(activity, JoinRoomActivity.class);
    }

    /**
     * Carries the room id under room_id; no game variant is attached.
     */
    public Intent getSharedRoomIntent(String roomId) {
        Intent intent = new Intent(activity, SharedRoomActivity.class);
        intent.putExtra("room_id", roomId);
        return intent;
    }

    public Intent getInvitationInboxIntent(int gameVariant) {
        Intent intent = new Intent(activity, InvitationInboxActivity.class);
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    public Intent getInvitationInboxIntent(Bundle bundle, int gameVariant) {
        Intent intent = new Intent(activity, InvitationInboxActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    public Intent getInvitationInboxIntent() {
        return getInvitationInboxIntent(SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Returns null when no user is signed in or no cached room matches roomId. Otherwise the
     * manager is already started when returned.
     */
    public GamePlayManager startGame(String roomId, GamePlayCallback gamePlayCallback) {
        User user = SelriVioSDK.getInstance().getUser();
        MatchRoom matchRoom = MultiPlayerDataCache.getInstance().getCurrentMatchRoom(activity, roomId);
        GamePlayManager gamePlayManager = null;
        if (matchRoom != null && user != null) {
            gamePlayManager = new GamePlayManager(activity, user.getUid(), matchRoom, gamePlayCallback);
            gamePlayManager.startGame();
        }
        return gamePlayManager;
    }

    public Intent getQuickMatchRoomIntent(int gameVariant) {
        Intent intent = new Intent(activity, QuickMatchActivity.class);
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    public Intent getQuickMatchRoomIntent() {
        return getQuickMatchRoomIntent(SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Writes null to the current user's invitation record for this variant and room; does nothing
     * when no user resolves.
     */
    public void rejectInvitation(int gameVariant, String roomId) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user != null) {
            SDKRemoteDatabaseHelper.friendsMatchRoomRecord(gameVariant, user.getUid(), roomId).setValue(null);
        }
    }

    public void rejectInvitation(String roomId) {
        rejectInvitation(SelriVioSDK.getInstance().getClient().defaultGameVariant(), roomId);
    }

    /**
     * A missing match_type counts as quick match, which always reopens quick match; any other type
     * goes through the play-again rules.
     */
    public void resolveMatchAgainRequest(Intent intent, int gameVariant) {
        int matchType = intent.getIntExtra("match_type", SDKConstants.ONLINE_QUICK_MATCH);
        if (matchType == SDKConstants.ONLINE_QUICK_MATCH) {
            // start quick match
            activity.startActivityForResult(getQuickMatchRoomIntent(gameVariant), RC_ACCEPT_INVITATION);
        } else {
            resolvePlayAgainRequest(intent, gameVariant);
        }
    }

    public void resolveMatchAgainRequest(Intent intent) {
        resolveMatchAgainRequest(intent, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Falls back to quick match when opponent_uid is null or empty or PlayerDao has no recent info
     * for it. Otherwise the opponent is cached in PlayWithFriendsCache before a screen opens:
     * quick match goes to select-opponent if room_owner is true, else the inbox;
     * play-on-invitation goes to the inbox; any other type goes to select-opponent. Example: quick
     * match, a known opponent and room_owner false opens the inbox with RC_WAITING_ROOM.
     */
    public void resolvePlayAgainRequest(Intent intent, int gameVariant) {
        int matchType = intent.getIntExtra("match_type", SDKConstants.ONLINE_QUICK_MATCH);
        String opponentUid = intent.getStringExtra("opponent_uid");
        if (opponentUid == null || opponentUid.equals("")) {
            activity.startActivityForResult(getQuickMatchRoomIntent(gameVariant), RC_ACCEPT_INVITATION);
        } else {
            RecentPlayerInfo playerInfo = PlayerDao.recentPlayerInfo(opponentUid);
            if (playerInfo == null) {
                activity.startActivityForResult(getQuickMatchRoomIntent(gameVariant), RC_ACCEPT_INVITATION);
            } else {
                PlayWithFriendsCache.getInstance().addPlayerInfo(playerInfo.buildPlayerInfo());

                if (matchType == SDKConstants.ONLINE_QUICK_MATCH) {
                    boolean roomOwner = intent.getBooleanExtra(ROOM_OWNER, false);
                    if (roomOwner) {
                        // The whole incoming extras bundle is forwarded, so match_type,
                        // opponent_uid and room_owner reach the next screen alongside
                        // game_variant; a null bundle is simply skipped by the builder.
                        activity.startActivityForResult(getSelectOpponentsIntent(intent.getExtras(), gameVariant), RC_SELECT_PLAYERS);
                    } else {
                        activity.startActivityForResult(getInvitationInboxIntent(intent.getExtras(), gameVariant), RC_WAITING_ROOM);
                    }
                } else if (matchType == SDKConstants.ONLINE_PLAY_ON_INVITATION) {
                    activity.startActivityForResult(getInvitationInboxIntent(intent.getExtras(), gameVariant), RC_WAITING_ROOM);
                } else {
                    activity.startActivityForResult(getSelectOpponentsIntent(intent.getExtras(), gameVariant), RC_SELECT_PLAYERS);
                }
            }
        }
    }

    public void resolvePlayAgainRequest(Intent intent) {
        resolvePlayAgainRequest(intent, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }
}
