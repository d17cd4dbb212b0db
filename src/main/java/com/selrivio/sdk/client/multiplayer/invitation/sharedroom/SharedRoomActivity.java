/*
 * Joins an existing room as the non-owner. After sign-in, joinRoom stamps and reads the server
 * time, then reads the room once, checks that it is open and not the player's own, writes the
 * player in as joiner and finishes with the owner as opponent. The owner's screen, listening on
 * the same room, sees the joiner field and completes its side. Subclasses call joinRoom with a
 * room id taken from elsewhere.
 */
package com.selrivio.sdk.client.multiplayer.invitation.sharedroom;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKConstants;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Joins the room shared by link (friends_match/sharing_room/{room_id}). A missing or taken room,
 * or one older than shared_match_room_expiry_time, ends with a toast and result 102; a joined room
 * ends with RESULT_OK and the room extras.
 */
public class SharedRoomActivity extends SDKActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                onSignInSuccess();
            } else {
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_SharedRoom", "OnlineInvite", "SV_SharedRoom", "SV_SharedRoom");
    }

    @Override
    public void onSignInSuccess() {
        // The id comes from the "room_id" extra; JoinRoomActivity overrides this method to ask the
        // player for it.
        joinRoom(getIntent().getStringExtra("room_id"));
    }

    /**
     * Reads the server time first, so the room's age is measured on the server clock.
     */
    protected void joinRoom(final String roomId) {
        // ServerValue.TIMESTAMP makes the database fill in its own time, which the single read
        // below returns.
        SDKRemoteDatabaseHelper.serverTimeTable().setValue(ServerValue.TIMESTAMP);
        SDKRemoteDatabaseHelper.serverTimeTable().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any value that is not a Long gives 0, which is not saved; with 0 the age below
                // comes out negative, so the expiry check never fails.
                final long serverTime = dataSnapshot.getValue() instanceof Long ? (Long) dataSnapshot.getValue() : 0;
                if (serverTime > 0) {
                    PrefDao.saveLongVal(SelriVioSDK.getInstance().getAppContext(), "pref_server_time", serverTime);
                }
                SDKRemoteDatabaseHelper.getSharedMatchRoomRef(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MatchRoom matchRoom = dataSnapshot.getValue(MatchRoom.class);
                        // The player info is taken for the room's variant; with no room the
                        // default variant is used only so the failure branch can run.
                        PlayerInfo me = SelriVioSDK.getInstance().userClient(SharedRoomActivity.this).getPlayerInfo(matchRoom == null ? SelriVioSDK.getInstance().getClient().defaultGameVariant() : matchRoom.getGameVariant());
                        // Every one of these counts as not found: no room, already joined, no
                        // owner, or the player's own room.
                        if (matchRoom == null || matchRoom.getJoinerPlayerInfo() != null || matchRoom.getOwnerPlayerInfo() == null
                                || me.getUid().equals(matchRoom.getOwnerPlayerInfo().getUid())) {
                            fail(R.string.sdk_room_not_found);
                        } else if (serverTime - matchRoom.getCreationTimeLong() > SDKRemoteConfigHelper.sharedRoomExpiryTime()) {
                            fail(R.string.sdk_room_expired);
                        } else {
                            matchRoom.setJoinerPlayerInfo(me);
                            // The whole room is written back with the joiner set; that change is
                            // what the owner's listener waits for.
                            SDKRemoteDatabaseHelper.getSharedMatchRoomRef(roomId).setValue(matchRoom);
                            onMatchFound(matchRoom);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        fail(R.string.sdk_room_not_found);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                fail(R.string.sdk_room_not_found);
            }
        });
    }

    private void fail(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(SDKConstants.RESULT_CODE_FAILED);
        finish();
    }

    private void onMatchFound(MatchRoom matchRoom) {
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(this, matchRoom);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("match_type", SDKConstants.ONLINE_PLAY_ON_INVITATION);
        returnIntent.putExtra("match_room_id", matchRoom.getRoomId());
        // The opponent is the owner and room_owner is false, the mirror of the owner's extras.
        returnIntent.putExtra("opponent_uid", matchRoom.getOwnerPlayerInfo().getUid());
        returnIntent.putExtra("room_owner", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // No super call; back finishes with the failed result.
        setResult(SDKConstants.RESULT_CODE_FAILED);
        finish();
    }
}
