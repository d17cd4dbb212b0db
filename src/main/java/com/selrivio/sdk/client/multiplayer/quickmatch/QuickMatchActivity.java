/*
 * Runs a quick-match search for an online opponent and returns the outcome to the calling
 * activity. Once the user is signed in, it shows a themed waiting room, writes a server timestamp
 * and reads it back, then passes that time to a room joiner that queries existing rooms. When the
 * joiner finds none, the activity switches to a room creator. The creator can switch back to
 * joining when an empty room exists, and two counters passed into every new joiner or creator
 * record how often each path has started. Either path ends in onMatchFound, which caches the room
 * and returns RESULT_OK with opponent details; fail, timeout, close and back all leave the active
 * room and finish with a failure code.
 */
package com.selrivio.sdk.client.multiplayer.quickmatch;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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
import com.selrivio.sdk.client.multiplayer.quickmatch.creator.QuickMatchRoomCreator;
import com.selrivio.sdk.client.multiplayer.quickmatch.creator.QuickMatchRoomCreatorCallback;
import com.selrivio.sdk.client.multiplayer.quickmatch.joiner.QuickMatchRoomJoiner;
import com.selrivio.sdk.client.multiplayer.quickmatch.joiner.QuickMatchRoomJoinerCallback;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKConstants;
import com.selrivio.sdk.utils.SDKGoogleAdManager;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class QuickMatchActivity extends SDKActivity {

    /**
     * Counts join attempts. It starts at 1, so the joiner built by the first startRoomFinding
     * already counts as attempt one; queryAgain and emptyRoomExist increment it before each new
     * joiner.
     */
    private int roomJoinIteration = 1;
    /**
     * Counts room creations. noRoomsAvailable increments it before each creator is built, so the
     * first creator receives 1.
     */
    private int roomCreateIteration = 0;
    /**
     * Comes from the intent extra, or the client's default when the extra is absent. It selects
     * the player info, the joiner and creator queries, and the variant title and image.
     */
    private int gameVariant;
    public static final String EXTRA_GAME_VARIANT = "game_variant";
    private AdView adView;
    private User user;
    /**
     * Set in startQuickMatch before any search starts; its uid decides in onMatchFound which side
     * of the room is the opponent.
     */
    private PlayerInfo mPlayerInfo;
    /**
     * Only one of mMatcher and roomCreator is kept at a time: each callback that hands over to the
     * other path nulls its own reference first. leaveRoom relies on this to reach whichever one is
     * live.
     */
    private QuickMatchRoomJoiner mMatcher;
    private QuickMatchRoomCreator roomCreator;
    /**
     * Both callbacks are built lazily and cached, so every creator or joiner made by the switching
     * below shares one instance.
     */
    private QuickMatchRoomCreatorCallback roomCreatorCallback;
    private QuickMatchRoomJoinerCallback roomJoinerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        gameVariant = getIntent().getIntExtra(EXTRA_GAME_VARIANT, SelriVioSDK.getInstance().getClient().defaultGameVariant());
        // Matching starts only when validate passes; the analytics event below is sent either way.
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                startQuickMatch();
            } else {
                // If sign-in completes, onSignInSuccess starts the quick match.
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_QuickMatch", "OnlineQuickMatch", "SV_QuickMatch", "SV_QuickMatch");

    }

    /**
     * The creator takes precedence over the joiner. If neither exists yet, for example while the
     * server time is still being fetched, there is no room to leave and only the optional finish
     * happens.
     */
    private void leaveRoom(boolean finishActivity) {
        if (roomCreator != null) {
            roomCreator.leaveRoom();
        } else if (mMatcher != null) {
            mMatcher.leaveRoom();
        }
        // onDestroy passes false because the activity is already going away, so no result or
        // finish is needed there.
        if (finishActivity) {
            setResult(SDKConstants.RESULT_CODE_FAILED);
            finish();
        }
    }

    /**
     * Caches the room, then fills the result from the point of view of the local player.
     */
    private void onMatchFound(MatchRoom matchRoom) {
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(this, matchRoom);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("match_type", SDKConstants.ONLINE_QUICK_MATCH);
        returnIntent.putExtra("match_room_id", matchRoom.getRoomId());
        // Compares the owner's uid with the local uid. With owner "A", joiner "B" and local "A",
        // opponent_uid is "B" and room_owner is true; with local "B", opponent_uid is "A" and
        // room_owner is false.
        if (matchRoom.getOwnerPlayerInfo().getUid().equals(mPlayerInfo.getUid())) {
            returnIntent.putExtra("opponent_uid", matchRoom.getJoinerPlayerInfo().getUid());
            returnIntent.putExtra("room_owner", true);
        } else {
            returnIntent.putExtra("opponent_uid", matchRoom.getOwnerPlayerInfo().getUid());
            returnIntent.putExtra("room_owner", false);
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private QuickMatchRoomCreatorCallback roomCreatorCallback() {
        if (roomCreatorCallback != null) {
            return roomCreatorCallback;
        }
        return roomCreatorCallback = new QuickMatchRoomCreatorCallback() {
            @Override
            public void onFail() {
                leaveRoom(true);
            }

            @Override
            public void emptyRoomExist() {
                // Drops the creator so that leaveRoom and the next search act on the new joiner,
                // then bumps the join count before searching again.
                roomCreator = null;
                ++roomJoinIteration;
                startRoomFinding();
            }

            // No opponent arrived in time: the user is told there are not enough players, and the
            // screen ends as a failure.
            @Override
            public void timeout() {
                SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                        "QuickMatchNoPlayers", "OnlineQuickMatch", "NoPlayers", "NoPlayers");
                Toast.makeText(QuickMatchActivity.this, R.string.sdk_not_enough_players, Toast.LENGTH_LONG).show();
                leaveRoom(true);
            }

            @Override
            public void onMatchFound(MatchRoom matchRoom) {
                QuickMatchActivity.this.onMatchFound(matchRoom);
            }
        };
    }

    private QuickMatchRoomJoinerCallback roomJoinerCallback() {
        if (roomJoinerCallback != null) {
            return roomJoinerCallback;
        }
        return roomJoinerCallback = new QuickMatchRoomJoinerCallback() {

            @Override
            public void noRoomsAvailable() {
                // Nulled so that the guard in startRoomFinding can build a fresh joiner later, and
                // so that leaveRoom targets the creator instead.
                mMatcher = null;
                // The player-two slot is reset to its searching state, with the view updates
                // posted through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.tv_player_two)).setText(R.string.sdk_auto_pick);
                        ((TextView) findViewById(R.id.tv_status_two)).setText(R.string.sdk_searching);
                    }
                });
                // Incremented before the creator is built so the creator receives the new count.
                ++roomCreateIteration;
                startRoomCreation();
            }

            // Shows the owner's name in the opponent slot while the connection completes.
            @Override
            public void onPlayerFound(MatchRoom matchRoom) {
                ((TextView) findViewById(R.id.tv_player_two)).setText(matchRoom.getOwnerPlayerInfo().getPlayerName());
                ((TextView) findViewById(R.id.tv_status_two)).setText(R.string.sdk_connecting_text);
            }

            @Override
            public void onMatchFound(MatchRoom matchRoom) {
                QuickMatchActivity.this.onMatchFound(matchRoom);
            }

            @Override
            public void onFail() {
                leaveRoom(true);
            }

            @Override
            public void queryAgain() {
                // Same reset as noRoomsAvailable, but it goes back to finding with a higher join
                // count instead of creating a room.
                mMatcher = null;
                ++roomJoinIteration;
                startRoomFinding();
            }
        };
    }

    /**
     * Inflates the waiting-room layout, applies theme backgrounds, fonts and colors, wires the
     * close button, ad and variant display, then adds it to the root view. user must be set first,
     * because the local player's name is read from it.
     */
    private void showWaitingRoomView() {
        ViewGroup rootView = rootView();
        View view = getLayoutInflater().inflate(R.layout.invite_waiting_room, rootView(), false);
        view.findViewById(R.id.clWaitingRoom)
                .setBackground(getResources().getDrawable(theme.getBg()));
        view.findViewById(R.id.cl_top)
                .setBackgroundColor(getResources().getColor(theme.getPrimaryColor()));
        view.findViewById(R.id.clTopBorder)
                .setBackgroundColor(getResources().getColor(theme.getCardBorderColor()));

        ((TextView) view.findViewById(R.id.tv_player_two))
                .setText(getResources().getString(R.string.sdk_auto_pick));

        ((ImageView) view.findViewById(R.id.iv_close))
                .setImageDrawable(getResources().getDrawable(theme.getCloseBG()));

        ((TextView) view.findViewById(R.id.tv_connecting)).setText(getResources().getString(R.string.sdk_connecting_text));
        ((TextView) view.findViewById(R.id.tv_connecting)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_connecting)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        ((TextView) view.findViewById(R.id.tv_game_variant)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_game_variant)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        view.findViewById(R.id.clPlayerOne)
                .setBackground(getResources().getDrawable(theme.getPopupBG()));

        view.findViewById(R.id.bgPlayerOne)
                .setBackground(getResources().getDrawable(theme.getPopupFG()));

        ((TextView) view.findViewById(R.id.tv_player)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_player)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        ((TextView) view.findViewById(R.id.tv_vs)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_vs)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        // Reuses the drawable already set on vs_bg and restyles it with a border in the text color
        // and a fill in the primary color.
        GradientDrawable vsShape = (GradientDrawable) view.findViewById(R.id.vs_bg).getBackground();
        vsShape.setStroke(getResources().getDimensionPixelOffset(R.dimen.border_05),
                getResources().getColor(theme.getPrimaryTextColor())); // set stroke width and stroke color
        vsShape.setColor(getResources().getColor(theme.getPrimaryColor())); // set interior color
        view.findViewById(R.id.vs_bg)
                .setBackground(vsShape);

        view.findViewById(R.id.clPlayerTwo)
                .setBackground(getResources().getDrawable(theme.getPopupBG()));

        view.findViewById(R.id.bgPlayerTwo)
                .setBackground(getResources().getDrawable(theme.getPopupFG()));

        ((TextView) view.findViewById(R.id.tv_player_two)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_player_two)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        ((TextView) view.findViewById(R.id.tv_status_two)).setTypeface(theme.getTypeface());
        ((TextView) view.findViewById(R.id.tv_status_two)).setTextColor(getResources().getColor(theme.getSecondaryTextColor()));

        // The share section is hidden in this view.
        view.findViewById(R.id.cl_share).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_player)).setText(user.getPlayerName());

        // Consumes clicks on the overlay so they do not reach the views beneath it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Ignore clicks of this view
            }
        });
        // Closing sends an analytics event and ends the screen as a failure.
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                        "QuickMatchClosed", "OnlineQuickMatch", "Closed", "Closed");
                leaveRoom(true);
            }
        });

        // An ad is loaded only when the layout leaves its ad container visible; adView stays null
        // otherwise, which the pause, resume and destroy checks handle.
        if (view.findViewById(R.id.adView).getVisibility() == View.VISIBLE) {
            adView = SDKGoogleAdManager.initAdView(this);
            ((LinearLayout) view.findViewById(R.id.adView)).addView(adView);
            SDKGoogleAdManager.refreshAd(adView, this);
        }
        // The variant title and image come from the client callback and are shown only when the
        // client asks for it.
        if (SelriVioSDK.getInstance().getClient().showGameVariant()) {
            view.findViewById(R.id.tv_game_variant).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tv_game_variant)).setText(SelriVioSDK.getInstance().getClientCallback().gameVariantTitle(gameVariant));
            view.findViewById(R.id.iv_game_variant).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.iv_game_variant)).setImageDrawable(getResources().getDrawable(SelriVioSDK.getInstance().getClientCallback().gameVariantImage(gameVariant)));
        }

        rootView.addView(view);
    }

    /**
     * Order matters: user is read before the view is built, the view is built before iv_player is
     * looked up, and mPlayerInfo is set before startRoomFinding hands it to the joiner.
     */
    private void startQuickMatch() {
        user = SelriVioSDK.getInstance().getUser();
        showWaitingRoomView();
        mPlayerInfo = SelriVioSDK.getInstance().userClient(this).getPlayerInfo(gameVariant);
        SDKUiUtils.loadPlayerImage((ImageView) findViewById(R.id.iv_player), this, mPlayerInfo.getImgUri());
        startRoomFinding();
    }

    /**
     * The creator receives both counters, so it can tell how many join and create rounds came
     * before it.
     */
    private void startRoomCreation() {
        roomCreator = new QuickMatchRoomCreator(this, gameVariant,
                mPlayerInfo, roomCreatorCallback(), roomJoinIteration, roomCreateIteration);
        roomCreator.createRoom();
    }

    private void startRoomFinding() {
        SDKLoggingHelper.log("QuickMatchMaker", "findMatch");

        // Writes Firebase's server-timestamp placeholder, then reads the same node once to get the
        // server's time.
        SDKRemoteDatabaseHelper.serverTimeTable().setValue(ServerValue.TIMESTAMP);
        SDKRemoteDatabaseHelper.serverTimeTable().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SDKLoggingHelper.log("QuickMatchMaker", "serverTimeTable time fetched");
                // Only a positive time is saved to preferences, but the joiner below receives the
                // value whether or not it was saved.
                if ((long) dataSnapshot.getValue() > 0) {
                    PrefDao.saveLongVal(SelriVioSDK.getInstance().getAppContext(),
                            "pref_server_time",
                            (long) dataSnapshot.getValue());
                }
                // Guards against building a second joiner while one is active; the callbacks null
                // mMatcher before asking for a new search.
                if (mMatcher == null) {
                    mMatcher = new QuickMatchRoomJoiner(QuickMatchActivity.this,
                            gameVariant, mPlayerInfo,
                            (long) dataSnapshot.getValue(), roomJoinerCallback(),
                            roomJoinIteration, roomCreateIteration);
                    SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                            "ServerTimeSeccess", "OnlineQuickMatch", "Success", "Success");

                    mMatcher.queryRooms();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure no joiner is created; the event is sent and the screen ends as a
                // failure.
                SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                        "ServerTimeFailed", "OnlineQuickMatch", "Failed", "Failed");
                leaveRoom(true);
            }
        });
    }

    /**
     * Back is treated like closing: an event is sent and the screen ends with a failure result.
     */
    @Override
    public void onBackPressed() {
        SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                "QuickMatchBackpressed", "OnlineQuickMatch", "BackPressed", "BackPressed");
        leaveRoom(true);
    }

    @Override
    public void onDestroy() {
        // Frees the ad and leaves any active room without setting a result, since the activity is
        // already being destroyed.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        SDKAnalyticsCommon.sendCustomEvent(QuickMatchActivity.this,
                "QuickMatchDestroyed", "OnlineQuickMatch", "Destroyed", "Destroyed");
        leaveRoom(false);
    }

    /**
     * Completes the flow begun when sign-in was offered in onCreate.
     */
    @Override
    public void onSignInSuccess() {
        startQuickMatch();
    }

    /**
     * Pauses the ad, if one was created, while the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Resumes the ad, if one was created, when the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
