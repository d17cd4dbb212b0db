/*
 * Lets a signed-in player start a friends match as the room owner, by inviting a listed player, by
 * sharing a room link or id, or by handing off to a join-by-id screen. onCreate checks validate
 * and sign-in before showPlayers builds the list. invite and shareRoom each build a MatchRoom, set
 * roomRef, put the waiting view on top and call waitForJoiner, which writes the room, listens to
 * it and arms the timeout. roomRef also marks that a wait is running. leaveRoom, which onDestroy
 * also calls, removes the listener, deletes the room and clears roomRef, so a waiting room and its
 * timeout end with the screen.
 */
package com.selrivio.sdk.client.multiplayer.invitation.select;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.client.multiplayer.PlayWithFriendsCache;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.NotificationData;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKConstants;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the friends and recent players to invite. An invitation is a match room under
 * friends_match/rooms/{invitee}; a room shared by link lives under friends_match/sharing_room.
 * Either way the screen waits until the other player joins the room, then finishes with RESULT_OK
 * and the room extras, or with result 102 without a match.
 */
public class SelectOpponentActivity extends SDKActivity {
    /**
     * Taken from the "game_variant" extra, falling back to the client's default; it selects the
     * player info, the database paths and the client texts.
     */
    private int gameVariant;
    /**
     * Loaded in showPlayers; invite, shareRoom and the waiting view all read it, so they rely on
     * showPlayers having run first.
     */
    private PlayerInfo mPlayerInfo;
    /**
     * Non-null only between invite or shareRoom and leaveRoom; the players callback reads it to
     * tell whether a wait has started.
     */
    private DatabaseReference roomRef;
    private ValueEventListener roomListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ends an unanswered wait after the expiry time; leaveRoom removes it, so it cannot fire once
     * the room is left.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(SelectOpponentActivity.this, R.string.sdk_no_answer, Toast.LENGTH_LONG).show();
            leaveRoom(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        gameVariant = getIntent().getIntExtra("game_variant", SelriVioSDK.getInstance().getClient().defaultGameVariant());
        // validate and the sign-in popup come from SDKActivity; when the player signs in through
        // the popup, onSignInSuccess builds the list instead.
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                showPlayers();
            } else {
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_SelectOpponent", "OnlineInvite", "SV_SelectOpponent", "SV_SelectOpponent");
    }

    @Override
    public void onSignInSuccess() {
        showPlayers();
    }

    private void showPlayers() {
        mPlayerInfo = SelriVioSDK.getInstance().userClient(this).getPlayerInfo(gameVariant);
        ViewGroup rootView = rootView();
        final View view = getLayoutInflater().inflate(R.layout.select_opponent_view, rootView, false);
        view.setBackground(getResources().getDrawable(theme.getBg()));
        ((ImageView) view.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the list also goes through leaveRoom, so it finishes with the failed
                // result code even when no room exists yet.
                leaveRoom(true);
            }
        });
        view.findViewById(R.id.tv_share_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRoom();
            }
        });
        view.findViewById(R.id.tv_join_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joining by id runs as a child screen; its RESULT_OK data is forwarded in
                // onActivityResult.
                startActivityForResult(SelriVioSDK.getInstance().multiplayerClient(SelectOpponentActivity.this).getJoinRoomIntent(), SDKConstants.REQUEST_CODE_JOIN_ROOM_BY_ID);
            }
        });
        rootView.addView(view);

        PlayWithFriendsCache.getInstance().loadPlayers(new PlayWithFriendsCache.PlayersCallback() {
            @Override
            public void onPlayersLoaded(List<PlayerInfo> players) {
                // Players load asynchronously; once an invitation or share has started, the
                // waiting view is already on top and the list under it is not rebuilt.
                if (isFinishing() || roomRef != null) {
                    return;
                }
                view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                view.findViewById(R.id.tv_no_players).setVisibility(players.isEmpty() ? View.VISIBLE : View.GONE);
                LinearLayout playersView = view.findViewById(R.id.ll_players);
                // Cleared first so a second delivery of the callback replaces the rows instead of
                // adding duplicates.
                playersView.removeAllViews();
                for (final PlayerInfo player : players) {
                    View row = getLayoutInflater().inflate(R.layout.select_opponent_row, playersView, false);
                    ((TextView) row.findViewById(R.id.tv_player)).setText(player.getPlayerName());
                    SDKUiUtils.loadPlayerImage((ImageView) row.findViewById(R.id.iv_player), SelectOpponentActivity.this, player.getImgUri());
                    row.findViewById(R.id.tv_invite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invite(player);
                        }
                    });
                    playersView.addView(row);
                }
            }
        });
    }

    /**
     * Writes the match room under the invitee. The push to the invitee is built from the room's
     * notification data: the invitee's token and the invitation as a PushNotification JSON.
     */
    private void invite(PlayerInfo opponent) {
        // push() makes a new unique key under the invitee's room list; that key becomes the room
        // id.
        roomRef = SDKRemoteDatabaseHelper.friendsMatchRoomRecords(gameVariant, opponent.getUid()).push();
        Map<String, Object> extras = new HashMap<>();
        extras.put("my_uid", mPlayerInfo.getUid());
        Map<String, Object> message = new HashMap<>();
        message.put("notificationId", SDKConstants.ONLINE_PLAY_INVITATION_NOTIFICATION_ID);
        message.put("channelId", "ONLINE_INVITE");
        message.put("title", getString(R.string.sdk_invitation_title));
        message.put("body", getString(R.string.sdk_invitation_body, mPlayerInfo.getPlayerName()));
        message.put("path", "onlineinvite");
        message.put("primaryCTA", getString(R.string.sdk_play));
        message.put("extras", extras);
        // The opponent's FCM token travels with the room; the message map is serialised to JSON,
        // with my_uid in its extras naming the inviter.
        NotificationData notificationData = new NotificationData(opponent.getFcmToken(), new Gson().toJson(message));
        MatchRoom matchRoom = new MatchRoom(mPlayerInfo, roomRef.getKey(),
                SDKRemoteDatabaseHelper.gameRoomTable().push().getKey(), gameVariant, notificationData);
        matchRoom.addRequester(mPlayerInfo);
        matchRoom.setToBeJoiner(opponent);
        matchRoom.decideTurn(MatchRoom.NOT_DECIDED);
        showWaitingRoomView(opponent, null);
        // An invitation waits for the normal expiry time from remote config; a shared room uses
        // the separate shared-room expiry.
        waitForJoiner(matchRoom, SDKRemoteConfigHelper.expiryTime());
        SDKAnalyticsCommon.sendCustomEvent(this, "InvitationSent", "OnlineInvite", "InvitationSent", "InvitationSent");
    }

    /**
     * Writes a room under friends_match/sharing_room and shows its link to share.
     */
    private void shareRoom() {
        // The shared room's id is a fresh key from the game room table, so the same id works when
        // typed in on the join screen and when read from the link.
        roomRef = SDKRemoteDatabaseHelper.getSharedMatchRoomRef(SDKRemoteDatabaseHelper.gameRoomTable().push().getKey());
        MatchRoom matchRoom = new MatchRoom(mPlayerInfo, roomRef.getKey(),
                SDKRemoteDatabaseHelper.gameRoomTable().push().getKey(), gameVariant, null);
        matchRoom.decideTurn(MatchRoom.NOT_DECIDED);
        showWaitingRoomView(null, SelriVioSDK.getInstance().getClient().sharableRoomUrl(gameVariant, roomRef.getKey()));
        waitForJoiner(matchRoom, SDKRemoteConfigHelper.sharedRoomExpiryTime());
        SDKAnalyticsCommon.sendCustomEvent(this, "RoomShared", "OnlineInvite", "RoomShared", "RoomShared");
    }

    /**
     * The joiner writes its player info into the room. A room that disappears was rejected.
     */
    private void waitForJoiner(final MatchRoom matchRoom, long waitTime) {
        // The room is written before the listener is attached, so the listener's first snapshot
        // holds the room; an empty snapshot is read as a decline.
        roomRef.setValue(matchRoom);
        roomListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MatchRoom room = dataSnapshot.getValue(MatchRoom.class);
                if (room == null) {
                    Toast.makeText(SelectOpponentActivity.this, R.string.sdk_invitation_declined, Toast.LENGTH_LONG).show();
                    leaveRoom(true);
                } else if (room.getJoinerPlayerInfo() != null) {
                    onMatchFound(room);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                leaveRoom(true);
            }
        };
        roomRef.addValueEventListener(roomListener);
        // postDelayed counts in milliseconds, so a waitTime of 60000 ends the wait after one
        // minute.
        handler.postDelayed(timeout, waitTime);
    }

    private void showWaitingRoomView(PlayerInfo opponent, final String shareLink) {
        ViewGroup rootView = rootView();
        View view = getLayoutInflater().inflate(R.layout.invite_waiting_room, rootView, false);
        view.findViewById(R.id.clWaitingRoom).setBackground(getResources().getDrawable(theme.getBg()));
        ((ImageView) view.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        ((TextView) view.findViewById(R.id.tv_player)).setText(mPlayerInfo.getPlayerName());
        SDKUiUtils.loadPlayerImage((ImageView) view.findViewById(R.id.iv_player), this, mPlayerInfo.getImgUri());
        ((TextView) view.findViewById(R.id.tv_connecting)).setText(R.string.sdk_connecting_text);
        if (opponent != null) {
            ((TextView) view.findViewById(R.id.tv_player_two)).setText(opponent.getPlayerName());
            ((TextView) view.findViewById(R.id.tv_status_two)).setText(R.string.sdk_invitation_sent);
        } else {
            ((TextView) view.findViewById(R.id.tv_player_two)).setText(R.string.sdk_auto_pick);
            ((TextView) view.findViewById(R.id.tv_status_two)).setText(R.string.sdk_searching);
        }
        // An invitation has no link, so the share block is hidden; for a shared room the note ends
        // with the room id for typing in, and the link is shown as it is.
        if (shareLink == null) {
            view.findViewById(R.id.cl_share).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.cl_share).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_share_note)).setText(SelriVioSDK.getInstance().getClient().createRoomNoteText(gameVariant) + " " + roomRef.getKey());
            ((TextView) view.findViewById(R.id.tv_share_link)).setText(shareLink);
            view.findViewById(R.id.tv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, SelriVioSDK.getInstance().getClient().roomShareText(gameVariant) + " " + shareLink);
                    // A null chooser title leaves the title to the system.
                    startActivity(Intent.createChooser(shareIntent, null));
                }
            });
        }
        // The empty listener makes the waiting view take every tap, so taps do not reach the
        // player list beneath it in rootView.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ignore clicks of this view
            }
        });
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveRoom(true);
            }
        });
        rootView.addView(view);
    }

    /**
     * Stops waiting and removes the room, whether it was joined or not: the joiner already holds
     * its copy.
     */
    private void leaveRoom(boolean finishActivity) {
        // Removed first so the timeout cannot run after this call.
        handler.removeCallbacks(timeout);
        if (roomRef != null) {
            // The listener goes before the room is deleted; otherwise the screen's own delete
            // would reach onDataChange as a null room and show the declined toast.
            roomRef.removeEventListener(roomListener);
            roomRef.setValue(null);
            // With roomRef null, later calls such as the one from onDestroy skip the database
            // work.
            roomRef = null;
        }
        if (finishActivity) {
            // The same failed result is set for decline, timeout, cancel, close and back.
            setResult(SDKConstants.RESULT_CODE_FAILED);
            finish();
        }
    }

    private void onMatchFound(MatchRoom matchRoom) {
        // false keeps the screen open here, so it can finish below with RESULT_OK instead of the
        // failed result.
        leaveRoom(false);
        // The matched room is put in the cache before finishing, next to the extras that name it.
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(this, matchRoom);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("match_type", SDKConstants.ONLINE_PLAY_INVITE_FRIENDS);
        returnIntent.putExtra("match_room_id", matchRoom.getRoomId());
        returnIntent.putExtra("opponent_uid", matchRoom.getJoinerPlayerInfo().getUid());
        // room_owner is true on this side; SharedRoomActivity sends false for the joiner.
        returnIntent.putExtra("room_owner", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A room joined by its id is handed on as this screen's result.
        if (requestCode == SDKConstants.REQUEST_CODE_JOIN_ROOM_BY_ID && resultCode == RESULT_OK) {
            // The child's data is passed through unchanged, so the caller gets the joiner's
            // extras.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // No super call: back always leaves the room and finishes with the failed result.
        leaveRoom(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // false because the screen is already going away; this only cleans up a room still
        // waiting, and does nothing if leaveRoom has already run.
        leaveRoom(false);
    }
}
