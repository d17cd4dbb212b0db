/*
 * Runs one side of a two-player turn-based match over a single Firebase Realtime Database record,
 * keyed by the match's game id. The constructor attaches this object as a value listener.
 * startGame writes the opening room and arms a handshake timer. Each onDataChange then either
 * finishes the handshake, where each side fills in its own player info, or, once the opponent is
 * ready, passes moves, acknowledgements and chat to the GamePlayCallback. Turn CountDownTimers and
 * a connectivity receiver can tear the room down; each teardown path first clears mCallback, so
 * later handlers find it null and report nothing.
 */
package com.selrivio.sdk.client.multiplayer.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.PopupWindow;

import com.selrivio.sdk.callback.GamePlayCallback;
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache;
import com.selrivio.sdk.client.multiplayer.quickmatch.joiner.QuickMatchRoomJoiner;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.EmojiChat;
import com.selrivio.sdk.entity.GameRoom;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.entity.RecentPlayerInfo;
import com.selrivio.sdk.entity.SDKGameResultMethod;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.CustomThreadPoolExecutor;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKNetworkHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class GamePlayManager implements ValueEventListener, GamePlayManagerInterface {

    /**
     * Set only by onOpponentReady. Until then onDataChange runs the handshake branch; afterwards
     * it handles moves and chat.
     */
    private boolean isOpponentReady;
    /**
     * Set by the host. When true, it suppresses the opponentLeft, onError and quitGame callbacks,
     * and it stops onDestroy from marking the room as left.
     */
    private boolean isGameFinished = false;
    /**
     * Last room state this side accepted. onDataChange compares it with each incoming snapshot to
     * spot the acknowledgement change, and sendMove and sendChatMessage change it in place and
     * write it back.
     */
    private GameRoom mGameRoom;
    /**
     * Becomes null after leaveGame on an active room or after destroyRoomImmediately. The writers
     * check it, so later sends do nothing.
     */
    private DatabaseReference gameRef;
    /**
     * Keeps the reference that leaveGame detached, so destroyRoomImmediately can still delete the
     * record.
     */
    private DatabaseReference expiredGameRef;
    private String mPlayerId;
    private MatchRoom mMatchRoom;
    private Activity mActivity;
    private GamePlayCallback mCallback;

    private Timer waitingTimer;
    /**
     * Each start method stops all three CountDownTimers before creating its own, so at most one of
     * them runs at a time.
     */
    private CountDownTimer myMoveWaitingTimer, opponentMoveWaitingTimer;
    private CountDownTimer myMoveAckTimer;

    private NetworkChangeReceiver networkChangeReceiver;

    public GamePlayManager(Activity activity, String playerId, MatchRoom matchRoom,
                           GamePlayCallback callback) {
        mPlayerId = playerId;
        mMatchRoom = matchRoom;
        mCallback = callback;
        mActivity = activity;
        gameRef = SDKRemoteDatabaseHelper.gameRoomRecord(matchRoom.getGameId());
        // Listening starts before startGame, so the first snapshots may arrive while mGameRoom is
        // still null.
        gameRef.addValueEventListener(this);
        // Created here but registered only in onStart.
        networkChangeReceiver = new NetworkChangeReceiver();
    }

    /**
     * When the system reports no connection, it runs the slower isGoogleAvailable probe on the
     * worker pool and returns to the main thread with the result. The game ends as a network loss
     * only if that probe also fails; every other case only sends an analytics event.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (!SDKNetworkHelper.isConnected(context)) {
                    SDKAnalyticsCommon.sendEvent(context,
                            "SDK_ConnectionLost",
                            "NetworkChange_NotConnected",
                            "NetworkChange_NotConnected");
                    CustomThreadPoolExecutor.threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final boolean isGoogleAvailable = SDKNetworkHelper.isGoogleAvailable();
                                CustomThreadPoolExecutor.mainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isGoogleAvailable) {
                                            SDKAnalyticsCommon.sendEvent(context,
                                                    "SDK_ConnectionLost",
                                                    "NetworkChange_GoogleNotAvailable",
                                                    "NetworkChange_GoogleNotAvailable");
                                            handleNetworkLost();
                                        } else {
                                            SDKAnalyticsCommon.sendEvent(context,
                                                    "SDK_ConnectionLost",
                                                    "NetworkChange_GoogleAvailable",
                                                    "NetworkChange_GoogleAvailable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
                            }
                        }
                    });
                } else {
                    SDKAnalyticsCommon.sendEvent(context,
                            "SDK_ConnectionLost",
                            "NetworkChange_Connected",
                            "NetworkChange_Connected");
                }
            } catch (Exception e) {
                SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
            }

        }
    }

    /**
     * Called when the opponent has gone silent. If the reachability probe succeeds, the fault is
     * taken to be the opponent's and handleOpponentLeft runs; otherwise handleNetworkLost runs.
     * The prefix tags the analytics label, e.g. "Ack" gives "Ack_checkNetwork_Connected".
     */
    private void checkNetworkForOpponentLeft(final String prefix) {
        try {
            CustomThreadPoolExecutor.threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final boolean isConnected = SDKNetworkHelper.isGoogleAvailable();
                    CustomThreadPoolExecutor.mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isConnected) {
                                SDKAnalyticsCommon.sendEvent(mActivity,
                                        "SDK_ConnectionLost",
                                        prefix + "_checkNetwork_Connected",
                                        "checkNetwork_Connected");
                                handleOpponentLeft();
                            } else {
                                SDKAnalyticsCommon.sendEvent(mActivity,
                                        "SDK_ConnectionLost",
                                        prefix + "_checkNetwork_NotConnected",
                                        "checkNetwork_NotConnected");
                                handleNetworkLost();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    // Public Methods
    @Override
    public boolean isOwner() {
        // Needs the match room's owner info to be non-null.
        return (mPlayerId.equals(mMatchRoom.getOwnerPlayerInfo().getUid()));
    }

    @Override
    public boolean isTossWon() {
        // Compares the first-turn value with this side's constant; e.g. the joiner with
        // FIRST_TURN_JOINER gets true.
        if (isOwner()) {
            return (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_OWNER);
        } else {
            return (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_JOINER);
        }
    }

    @Override
    public void leaveGame() {
        // Passes this player's id with the inactive flag. The opponent's onDataChange then sees an
        // inactive room, and a quitter id other than its own makes it call handleOpponentLeft.
        if (gameRef != null) {
            // Removing the listener before the write stops this side from reacting to its own
            // inactive update.
            gameRef.removeEventListener(this);
            if (mGameRoom != null && mGameRoom.isActive()) {
                mGameRoom.setActive(false, mPlayerId);
                gameRef.setValue(mGameRoom);
                // The record stays reachable for deletion in destroyRoomImmediately, while the
                // null gameRef makes sendMove and sendChatMessage do nothing. If the room was not
                // active, gameRef stays set.
                expiredGameRef = gameRef;
                gameRef = null;
            }
        }
        removeListeners();
    }

    @Override
    public long matchStartTime() {
        // Needs mGameRoom, which startGame or the first accepted snapshot sets.
        return mGameRoom.getCreationDateLong();
    }

    @Override
    public PlayerInfo myInfo() {
        if (isOwner()) {
            return mMatchRoom.getOwnerPlayerInfo();
        } else {
            return mMatchRoom.getJoinerPlayerInfo();
        }
    }

    @Override
    public synchronized void onCancelled(DatabaseError firebaseError) {
        SDKLoggingHelper.log("GameManager", "Cancelled: " + firebaseError.getMessage());
        // A cancelled listener ends the game as an error, through the same teardown as the other
        // failure paths.
        handleRoomError();
    }

    @Override
    public synchronized void onDataChange(DataSnapshot dataSnapshot) {
        // An empty record, deleted or not yet written, is ignored.
        if (dataSnapshot.getValue() != null) {
            final GameRoom gameRoom = dataSnapshot.getValue(GameRoom.class);
            // A snapshot that does not map to a GameRoom while the known room is still active
            // counts as the opponent leaving.
            if (gameRoom == null && mGameRoom != null && mCallback != null) {
                if (mGameRoom.isActive()) {
                    handleOpponentLeft();
                    return;
                }
            }
            // Nothing is done after a teardown has cleared mCallback, or during the handshake when
            // neither player's info is present.
            if (gameRoom == null || mCallback == null ||
                    (!isOpponentReady && gameRoom.getOwnerPlayerInfo() == null
                            && gameRoom.getJoinerPlayerInfo() == null)) {
                return;
            }
            if (gameRoom.isActive()) {
                // The room's creation time is stored as a reference server time.
                if (gameRoom.getCreationDateLong() > 0) {
                    PrefDao.saveLongVal(mActivity, "pref_server_time", gameRoom.getCreationDateLong());
                }
                if (isOpponentReady) {
                    if (gameRoom.getMoveBody() != null) {
                        // A move from the opponent is acknowledged by writing the flag back. That
                        // write lets the opponent detect receipt and starts this side's turn timer
                        // before the move reaches the host.
                        if (!gameRoom.getSenderId().equals(mPlayerId)) {
                            // When this side's own acknowledgement write comes back, the flag is
                            // already true, so the same move is not delivered twice.
                            if (!gameRoom.isAcknowledged()) {
                                gameRoom.setAcknowledged(true);
                                gameRef.setValue(gameRoom);
                                startMyMoveWaitingTimer();
                                mCallback.onMoveReceived(gameRoom.getMoveBody());
                            }
                        } else if (gameRoom.isAcknowledged() && !mGameRoom.isAcknowledged()) {
                            startOpponentMoveWaitingTimer();
                            mCallback.onMoveSent();
                        }
                    }
                    // Only the opponent's chat is parsed. It is then cleared from the record so
                    // later snapshots do not deliver it again.
                    if (gameRoom.getChatMessage() != null
                            && !gameRoom.getChatMessage().isEmpty()
                            && gameRoom.getChatSenderId() != null && !gameRoom.getChatSenderId().equals(mPlayerId)) {
                        parseMessage(gameRoom.getChatMessage());
                        gameRoom.setChatMessage(null, null);
                        gameRef.setValue(gameRoom);
                    }
                    // Updated only after the comparisons above, which need the previous state.
                    mGameRoom = gameRoom;
                } else {
                    // Example: the owner won the toss, so startGame wrote only owner info. The
                    // joiner sees no joiner info, writes its own and becomes ready. The owner then
                    // receives both infos and becomes ready too.
                    if (isOwner()) {
                        if (gameRoom.getOwnerPlayerInfo() == null) {
                            gameRoom.setOwnerPlayerInfo(mMatchRoom.getOwnerPlayerInfo());
                            gameRef.setValue(gameRoom);
                            onOpponentReady();
                        } else if (gameRoom.getJoinerPlayerInfo() != null) {
                            onOpponentReady();
                        }
                    } else {
                        if (gameRoom.getJoinerPlayerInfo() == null) {
                            gameRoom.setJoinerPlayerInfo(mMatchRoom.getJoinerPlayerInfo());
                            gameRef.setValue(gameRoom);
                            onOpponentReady();
                        } else if (gameRoom.getOwnerPlayerInfo() != null) {
                            onOpponentReady();
                        }
                    }
                    // The toss winner starts its own-move timer and the other side waits. Every
                    // handshake snapshot restarts this timer.
                    mGameRoom = gameRoom;
                    if (isTossWon()) {
                        startMyMoveWaitingTimer();
                    } else {
                        startOpponentMoveWaitingTimer();
                    }
                }
            } else {
                // Skipped after this side has left. A quitter id belonging to the opponent ends
                // the game; this side's own id is ignored; no quitter id leads to a network probe.
                if (gameRef != null) {
                    mGameRoom = gameRoom;
                    if (gameRoom.getQuitterId() != null && !gameRoom.getQuitterId().isEmpty()) {
                        if (!gameRoom.getQuitterId().equals(mPlayerId)) {
                            handleOpponentLeft();
                        }
                    } else {
                        checkNetworkForOpponentLeft("inactive");
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the callback first keeps the teardown from notifying the host. An active,
        // unfinished room is marked as left before the record is deleted.
        mCallback = null;
        if (gameRef != null && mGameRoom != null && mGameRoom.isActive() && !isGameFinished) {
            leaveGame();
        }
        destroyRoomImmediately();
    }

    @Override
    public void onStart() {
        try {
            // onStop and removeListeners clear the receiver, so it is recreated before
            // registering.
            if (networkChangeReceiver == null) {
                networkChangeReceiver = new NetworkChangeReceiver();
            }
            mActivity.registerReceiver(networkChangeReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    @Override
    public void onStop() {
        try {
            if (networkChangeReceiver != null) {
                mActivity.unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    @Override
    public PopupWindow openChat(final PopupWindow popUp, View chatButton) {
        // Without a callback the popup is returned unchanged.
        if (mCallback != null) {
            return SDKUiUtils.showEmojiWindow(popUp, mActivity, chatButton, mCallback);
        }
        return popUp;
    }

    @Override
    public PopupWindow openLandscapeChat(final PopupWindow popUp, View chatButton) {
        if (mCallback != null) {
            return SDKUiUtils.showLandscapeEmojiWindow(popUp, mActivity, chatButton, mCallback);
        }
        return popUp;
    }

    @Override
    public PlayerInfo opponentInfo() {
        if (isOwner()) {
            return mMatchRoom.getJoinerPlayerInfo();
        } else {
            return mMatchRoom.getOwnerPlayerInfo();
        }
    }

    @Override
    public long opponentMoveWaitingTime() {
        // The same remote-config value that startOpponentMoveWaitingTimer counts down.
        return SDKRemoteConfigHelper.opponentMoveWaitingTime();
    }

    @Override
    public long ownMoveWaitingTime() {
        return SDKRemoteConfigHelper.ownMoveWaitingTime();
    }

    @Override
    public void sendChatMessage(String message) {
        if (gameRef != null && mGameRoom != null) {
            // If the opponent reports an sdk version above zero, player infos and the move body
            // are dropped from the write. The opponent is past the handshake, so its listener
            // accepts rooms without player infos.
            if (opponentInfo().getSdkVersion() > 0) {
                mGameRoom.setOwnerPlayerInfo(null);
                mGameRoom.setJoinerPlayerInfo(null);
                mGameRoom.setMoveBody(null);
            }
            mGameRoom.setChatMessage(mPlayerId, message);
            gameRef.setValue(mGameRoom);
        }
    }

    @Override
    public void sendMove(String moveBody) {
        if (gameRef != null && mGameRoom != null) {
            // Same trimming as sendChatMessage, here dropping the chat fields.
            if (opponentInfo().getSdkVersion() > 0) {
                mGameRoom.setOwnerPlayerInfo(null);
                mGameRoom.setJoinerPlayerInfo(null);
                mGameRoom.setChatMessage(null, null);
            }
            mGameRoom.setMoveBody(mPlayerId, moveBody);
            gameRef.setValue(mGameRoom);
            // If no acknowledgement arrives within ownMoveAckWaitingTime, the ack timer runs the
            // network probe.
            startMyMoveAckWaitingTimer();
        }
    }

    @Override
    public void setGameFinished(boolean gameFinished) {
        isGameFinished = gameFinished;
    }

    @Override
    public void startGame() {
        // Only the side holding the first turn creates the record, with just its own info. The
        // other side waits for that record to arrive in onDataChange.
        if (mPlayerId.equals(mMatchRoom.getOwnerPlayerInfo().getUid())) {
            if (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_OWNER) {
                mGameRoom = new GameRoom(mMatchRoom.getOwnerPlayerInfo(), null);
                gameRef.setValue(mGameRoom);
            }
        } else {
            if (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_JOINER) {
                mGameRoom = new GameRoom(null, mMatchRoom.getJoinerPlayerInfo());
                gameRef.setValue(mGameRoom);
            }
        }
        PrefDao.saveStringVal(mActivity, "pref_last_saved_game_id", mMatchRoom.getGameId());
        startWaitingTimer();
        // The game id is saved, the handshake timer is armed and the connectivity receiver is
        // registered.
        onStart();
    }

    // Private Methods

    private void destroyRoomImmediately() {
        // The record is deleted only when a room state is known, or through the reference
        // leaveGame detached. Both paths clear their reference, so a second call writes nothing.
        // The cache's current match room is always cleared.
        if (gameRef != null) {
            gameRef.removeEventListener(this);
            if (mGameRoom != null) {
                gameRef.setValue(null);
                gameRef = null;
            }
        } else if (expiredGameRef != null) {
            expiredGameRef.setValue(null);
            expiredGameRef = null;
        }
        removeListeners();
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(mActivity, null);
    }

    /**
     * Each handle method takes the callback, clears the field, tears down and then notifies. A
     * network loss is reported even when the game has finished.
     */
    private void handleNetworkLost() {
        GamePlayCallback gamePlayCallback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (gamePlayCallback != null) {
            gamePlayCallback.onNetworkLost();
        }
    }

    private void handleOpponentLeft() {
        GamePlayCallback gamePlayCallback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (gamePlayCallback != null && !isGameFinished) {
            gamePlayCallback.opponentLeft();
        }
    }

    private void handleRoomError() {
        GamePlayCallback gamePlayCallback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (gamePlayCallback != null && !isGameFinished) {
            gamePlayCallback.onError();
        }
    }

    /**
     * Needs a non-null mCallback, which onDataChange checks first. The opponent is stored as a
     * recent player, with the current time as its play time.
     */
    private void onOpponentReady() {
        isOpponentReady = true;
        mCallback.opponentReady();
        PlayerInfo opponentPlayerInfo = opponentInfo();
        PlayerDao.insertRecentPlayer(null, new RecentPlayerInfo.Builder()
                .uid(opponentPlayerInfo.getUid())
                .playerName(opponentPlayerInfo.getPlayerName())
                .imgUri(opponentPlayerInfo.getImgUri())
                .fcmToken(opponentPlayerInfo.getFcmToken())
                .playerType(opponentPlayerInfo.getPlayerType())
                .score(opponentPlayerInfo.getScore())
                .playTime(Calendar.getInstance().getTimeInMillis())
                .build());
    }

    /**
     * Compares the trimmed text with three fixed draw-request strings, then with a decline string,
     * then with each emoji description ignoring case. Any other text goes to the host as plain
     * chat, untrimmed.
     */
    private void parseMessage(String message) {
        String gameMessage = message.trim();
        if ("Asking for  Draw!?".equals(gameMessage)
                || "Asking for without result moves Draw!?".equals(gameMessage)
                || "Asking for Threefold repetition Draw!?".equals(gameMessage)) {
            mCallback.onDrawRequestReceived(SDKGameResultMethod.drawMethod(gameMessage));
        } else if ("Declined Draw  Request!!".equals(message.trim())) {
            mCallback.onDrawRequestDeclined();
        } else {
            for (EmojiChat emojiChat : EmojiChat.values()) {
                if (emojiChat.description().equalsIgnoreCase(message.trim())) {
                    mCallback.onEmojiReceived(emojiChat);
                    return;
                }
            }
            mCallback.onChatMessageReceived(message);
        }
    }

    /**
     * Stops all three turn timers and the handshake timer, and unregisters the receiver.
     * Unregistering a receiver that is not registered throws, which is caught and logged here.
     */
    private void removeListeners() {
        stopMyMoveWaitingTimer();
        stopOpponentMoveWaitingTimer();
        stopMyMoveAckWaitingTimer();
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer = null;
        }
        try {
            if (networkChangeReceiver != null) {
                mActivity.unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    /**
     * Reports no ticks. On expiry it runs the network probe labelled "Ack".
     */
    private void startMyMoveAckWaitingTimer() {
        try {
            stopMyMoveAckWaitingTimer();
            stopMyMoveWaitingTimer();
            stopOpponentMoveWaitingTimer();
            myMoveAckTimer = new CountDownTimer(SDKRemoteConfigHelper.ownMoveAckWaitingTime(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    checkNetworkForOpponentLeft("Ack");
                }
            }.start();
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    /**
     * Forwards each one-second tick to the host while a callback is set.
     */
    private void startMyMoveWaitingTimer() {
        try {
            stopMyMoveAckWaitingTimer();
            stopMyMoveWaitingTimer();
            stopOpponentMoveWaitingTimer();
            myMoveWaitingTimer = new CountDownTimer(SDKRemoteConfigHelper.ownMoveWaitingTime(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (mCallback != null) {
                        mCallback.onTick(millisUntilFinished);
                    }
                }

                @Override
                public void onFinish() {
                    // When this player's own time runs out, the room is torn down and then
                    // quitGame is called, unless the game has finished.
                    GamePlayCallback gamePlayCallback = mCallback;
                    mCallback = null;
                    destroyRoomImmediately();
                    if (gamePlayCallback != null && !isGameFinished) {
                        gamePlayCallback.quitGame();
                    }
                }
            }.start();
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    /**
     * Reports no ticks. On expiry it runs the network probe labelled "Opp".
     */
    private void startOpponentMoveWaitingTimer() {
        try {
            stopMyMoveAckWaitingTimer();
            stopMyMoveWaitingTimer();
            stopOpponentMoveWaitingTimer();
            opponentMoveWaitingTimer = new CountDownTimer(SDKRemoteConfigHelper.opponentMoveWaitingTime(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    checkNetworkForOpponentLeft("Opp");
                }
            }.start();
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    private void startWaitingTimer() {
        // Returns early if already armed. If the check does not pass when the timer fires, nothing
        // happens and the field stays set, so later calls do not arm it again.
        if (waitingTimer != null) {
            return;
        }
        waitingTimer = new Timer();
        waitingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the Timer's background thread, so handleOpponentLeft is posted to
                    // the main thread.
                    if (mGameRoom != null && mCallback != null && !isOpponentReady) {
                        waitingTimer.cancel();
                        waitingTimer = null;
                        CustomThreadPoolExecutor.mainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handleOpponentLeft();
                            }
                        });
                    }
                } catch (Exception e) {
                    SDKLoggingHelper.logException(QuickMatchRoomJoiner.class.getSimpleName(), e);
                }
            }
        }, SDKRemoteConfigHelper.waitingTime());
    }

    /**
     * Cancels without clearing the field. Cancelling a CountDownTimer that has already finished
     * has no effect.
     */
    private void stopMyMoveAckWaitingTimer() {
        try {
            if (myMoveAckTimer != null) {
                myMoveAckTimer.cancel();
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    private void stopMyMoveWaitingTimer() {
        try {
            if (myMoveWaitingTimer != null) {
                myMoveWaitingTimer.cancel();
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }

    private void stopOpponentMoveWaitingTimer() {
        try {
            if (opponentMoveWaitingTimer != null) {
                opponentMoveWaitingTimer.cancel();
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManager.class.getSimpleName(), e);
        }
    }
}
