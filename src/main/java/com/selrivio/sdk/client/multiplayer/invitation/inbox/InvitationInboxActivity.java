package com.selrivio.sdk.client.multiplayer.invitation.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKConstants;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * The invitations to this player: the match rooms under friends_match/rooms/{myUid} that nobody
 * joined yet. Accepting joins the room and finishes with RESULT_OK and the room extras; rejecting
 * removes the room. Closing finishes with result 102.
 */
public class InvitationInboxActivity extends SDKActivity {
    private int gameVariant;
    private PlayerInfo mPlayerInfo;
    private DatabaseReference invitationsRef;
    private ValueEventListener invitationsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        gameVariant = getIntent().getIntExtra("game_variant", SelriVioSDK.getInstance().getClient().defaultGameVariant());
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                showInvitations();
            } else {
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_InvitationInbox", "OnlineInvite", "SV_InvitationInbox", "SV_InvitationInbox");
    }

    @Override
    public void onSignInSuccess() {
        showInvitations();
    }

    private void showInvitations() {
        mPlayerInfo = SelriVioSDK.getInstance().userClient(this).getPlayerInfo(gameVariant);
        ViewGroup rootView = rootView();
        final View view = getLayoutInflater().inflate(R.layout.invitation_inbox_view, rootView, false);
        view.setBackground(getResources().getDrawable(theme.getBg()));
        ((ImageView) view.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        rootView.addView(view);

        invitationsRef = SDKRemoteDatabaseHelper.friendsMatchRoomRecords(gameVariant, mPlayerInfo.getUid());
        invitationsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LinearLayout invitationsView = view.findViewById(R.id.ll_invitations);
                invitationsView.removeAllViews();
                for (DataSnapshot invitation : dataSnapshot.getChildren()) {
                    final MatchRoom matchRoom = invitation.getValue(MatchRoom.class);
                    if (matchRoom == null || matchRoom.getOwnerPlayerInfo() == null || matchRoom.getJoinerPlayerInfo() != null) {
                        continue;
                    }
                    View row = getLayoutInflater().inflate(R.layout.invitation_row, invitationsView, false);
                    ((TextView) row.findViewById(R.id.tv_player)).setText(matchRoom.getOwnerPlayerInfo().getPlayerName());
                    SDKUiUtils.loadPlayerImage((ImageView) row.findViewById(R.id.iv_player), InvitationInboxActivity.this, matchRoom.getOwnerPlayerInfo().getImgUri());
                    row.findViewById(R.id.tv_accept).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accept(matchRoom);
                        }
                    });
                    row.findViewById(R.id.tv_reject).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SelriVioSDK.getInstance().multiplayerClient(InvitationInboxActivity.this).rejectInvitation(gameVariant, matchRoom.getRoomId());
                        }
                    });
                    invitationsView.addView(row);
                }
                view.findViewById(R.id.tv_no_invitations).setVisibility(invitationsView.getChildCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                close();
            }
        };
        invitationsRef.addValueEventListener(invitationsListener);
    }

    /**
     * Joining is writing this player's info into the room; the inviter starts the game when it
     * sees it.
     */
    private void accept(MatchRoom matchRoom) {
        stopListening();
        matchRoom.setJoinerPlayerInfo(mPlayerInfo);
        SDKRemoteDatabaseHelper.friendsMatchRoomRecord(gameVariant, mPlayerInfo.getUid(), matchRoom.getRoomId()).setValue(matchRoom);
        SDKAnalyticsCommon.sendCustomEvent(this, "InvitationAccepted", "OnlineInvite", "InvitationAccepted", "InvitationAccepted");
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(this, matchRoom);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("match_type", SDKConstants.ONLINE_PLAY_ON_INVITATION);
        returnIntent.putExtra("match_room_id", matchRoom.getRoomId());
        returnIntent.putExtra("opponent_uid", matchRoom.getOwnerPlayerInfo().getUid());
        returnIntent.putExtra("room_owner", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void stopListening() {
        if (invitationsRef != null) {
            invitationsRef.removeEventListener(invitationsListener);
            invitationsRef = null;
        }
    }

    private void close() {
        stopListening();
        setResult(SDKConstants.RESULT_CODE_FAILED);
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopListening();
    }
}
