/*
 * Runs one two-player online match over a realtime database record: the class listens to the game
 * room node, detects when both players have joined, exchanges numbered moves with an
 * acknowledgement handshake, relays chat and reports each event to a GamePlayCallback. Each side
 * writes the whole room object back with setValue, so the local mGameRoom copy and the remote
 * record are kept in step by snapshot. Countdown timers limit this player's turn, the opponent's
 * turn and the wait for a move acknowledgement; when one expires or the network drops, the room is
 * torn down and one final callback is sent. startGame must follow construction, and onDestroy ends
 * the match.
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
import com.selrivio.sdk.entity.ChatData;
import com.selrivio.sdk.entity.EmojiChat;
import com.selrivio.sdk.entity.GameRoomV2;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.MoveData;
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

public class GamePlayManagerV2 implements ValueEventListener, GamePlayManagerInterface {
    private final String mPlayerId;
    private final MatchRoom mMatchRoom;
    private final Activity mActivity;
    /**
     * Local copy of the room. It stays null until startGame creates it on the first-turn side or
     * the first active snapshot arrives.
     */
    private GameRoomV2 mGameRoom;
    /**
     * Set to null on every teardown path, so later snapshots, ticks and timer expiries are
     * ignored.
     */
    private GamePlayCallback mCallback;
    /**
     * One-shot java.util.Timer for the opponent join timeout; its task runs on the timer's own
     * thread, not the main thread.
     */
    private Timer waitingTimer;

    /**
     * Each start method stops all three timers before starting its own, so at most one of them
     * runs at a time.
     */
    private CountDownTimer myMoveWaitingTimer, opponentMoveWaitingTimer, myMoveAckTimer;
    /**
     * Becomes null after leaveGame or teardown; most writers check it first and do nothing when it
     * is null.
     */
    private DatabaseReference gameRef;
    /**
     * Turns true once both player infos are present, switching onDataChange from join handling to
     * move handling.
     */
    private boolean isOpponentReady;
    /**
     * Set by the caller. When true, opponentLeft and onError are suppressed and onDestroy does not
     * mark the room as left.
     */
    private boolean isGameFinished = false;
    private NetworkChangeReceiver networkChangeReceiver;
    private DatabaseReference expiredGameRef;

    /**
     * The listener is attached at once, so onDataChange may run before startGame; the network
     * receiver is only created here and is registered in onStart.
     */
    public GamePlayManagerV2(Activity activity, String playerId,
                             MatchRoom matchRoom,
                             GamePlayCallback callback) {
        mPlayerId = playerId;
        mMatchRoom = matchRoom;
        mCallback = callback;
        mActivity = activity;
        gameRef = SDKRemoteDatabaseHelper.gameRoomRecord(matchRoom.getGameId());
        gameRef.addValueEventListener(this);
        networkChangeReceiver = new NetworkChangeReceiver();
    }

    @Override
    public boolean isOwner() {
        // Depends on the match room holding owner info.
        return mPlayerId.equals(mMatchRoom.getOwnerPlayerInfo().getUid());
    }

    /**
     * Example: firstTurn equal to FIRST_TURN_OWNER gives true for the owner and false for the
     * joiner.
     */
    @Override
    public boolean isTossWon() {
        if (isOwner()) {
            return mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_OWNER;
        }
        return mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_JOINER;
    }

    /**
     * Marks the room inactive under this player's id and passes it to gameRef. The reference is
     * then moved to expiredGameRef, so a later destroyRoomImmediately clears that reference
     * instead.
     */
    @Override
    public void leaveGame() {
        if (gameRef != null) {
            gameRef.removeEventListener(this);
            // An inactive room is not rewritten, and gameRef stays set; a later
            // destroyRoomImmediately then deletes the record through gameRef.
            if (mGameRoom != null && mGameRoom.isActive()) {
                mGameRoom.setActive(false, mPlayerId);
                gameRef.setValue(mGameRoom);
                expiredGameRef = gameRef;
                gameRef = null;
            }
        }
        // Timers and the network receiver are stopped even when no write was made.
        removeListeners();
    }

    @Override
    public long matchStartTime() {
        // Reads the stored room, so it needs startGame or a snapshot to have set mGameRoom first.
        return mGameRoom.getCreationDateLong();
    }

    @Override
    public PlayerInfo myInfo() {
        return isOwner() ? mMatchRoom.getOwnerPlayerInfo() : mMatchRoom.getJoinerPlayerInfo();
    }

    /**
     * A listener cancelled by the database ends the match through the same teardown path as other
     * failures.
     */
    @Override
    public synchronized void onCancelled(DatabaseError error) {
        SDKLoggingHelper.log("GameManager", "Cancelled: " + error.getMessage());
        handleRoomError();
    }

    /**
     * Synchronized so that snapshot handling and the timer and network paths that also change
     * mGameRoom do not overlap inside this method.
     */
    @Override
    public synchronized void onDataChange(DataSnapshot snapshot) {
        // A deleted node has a null value and is ignored, so the deletion made by teardown
        // triggers nothing further.
        if (snapshot.getValue() != null) {
            GameRoomV2 gameRoom = snapshot.getValue(GameRoomV2.class);
            // A value that cannot be mapped to a room, while the local room is active, counts as
            // the opponent leaving.
            if (gameRoom == null && mGameRoom != null && mCallback != null) {
                if (mGameRoom.isActive()) {
                    handleOpponentLeft();
                    return;
                }
            }
            if (gameRoom != null && mCallback != null) {
                // Join handling starts only once at least one player has written its info.
                if (isOpponentReady || gameRoom.getOwnerPlayerInfo() != null ||
                        gameRoom.getJoinerPlayerInfo() != null) {
                    if (gameRoom.isActive()) {
                        if (gameRoom.getCreationDateLong() > 0) {
                            PrefDao.saveLongVal(mActivity, "pref_server_time", gameRoom.getCreationDateLong());
                        }
                        if (!isOpponentReady) {
                            if (isOwner()) {
                                // The joiner had the first turn and created the room, so the owner
                                // adds its own info, writes the room back and treats the opponent
                                // as ready.
                                if (gameRoom.getOwnerPlayerInfo() == null) {
                                    gameRoom.setOwnerPlayerInfo(mMatchRoom.getOwnerPlayerInfo());
                                    gameRef.setValue(gameRoom);
                                    onOpponentReady();
                                } else if (gameRoom.getJoinerPlayerInfo() != null) {
                                    onOpponentReady();
                                }
                            } else if (gameRoom.getJoinerPlayerInfo() == null) {
                                gameRoom.setJoinerPlayerInfo(mMatchRoom.getJoinerPlayerInfo());
                                gameRef.setValue(gameRoom);
                                onOpponentReady();
                            } else if (gameRoom.getOwnerPlayerInfo() != null) {
                                onOpponentReady();
                            }
                            // Adopts the snapshot and starts this side's turn timer. Because this
                            // runs on each snapshot in the join phase, the timer restarts until
                            // both infos are present.
                            mGameRoom = gameRoom;
                            if (isTossWon()) {
                                startMyMoveWaitingTimer();
                            } else {
                                startOpponentMoveWaitingTimer();
                            }
                        } else {
                            // Move phase: a move written by this player is checked for
                            // acknowledgement, and a move from the opponent is checked for
                            // sequence.
                            if (gameRoom.getCurrentMove() != null) {
                                if (gameRoom.getCurrentMove().getSenderId().equals(mPlayerId)) {
                                    // Own move has now been acknowledged by the opponent
                                    if (gameRoom.getCurrentMove().getMoveNum() == mGameRoom.getCurrentMove().getMoveNum() &&
                                            gameRoom.getCurrentMove().isAcknowledged() && !mGameRoom.getCurrentMove().isAcknowledged()) {
                                        startOpponentMoveWaitingTimer();
                                        mCallback.onMoveSent();
                                        mGameRoom.setCurrentMove(gameRoom.getCurrentMove());
                                    }
                                } else {
                                    // The incoming move must be exactly one past the last local
                                    // move and not yet acknowledged. Example: local move 4 and
                                    // incoming unacknowledged move 5 is accepted; the echo of the
                                    // acknowledged move 5 is ignored.
                                    if (gameRoom.getCurrentMove().getMoveNum() == (mGameRoom.getCurrentMove() == null ? 0 : mGameRoom.getCurrentMove().getMoveNum()) + 1 &&
                                            !gameRoom.getCurrentMove().isAcknowledged()) {
                                        // The acknowledged room is written back; the sender sees
                                        // the flag and leaves its acknowledgement timer for the
                                        // opponent timer.
                                        gameRoom.getCurrentMove().setAcknowledged(true);
                                        mGameRoom.setCurrentMove(gameRoom.getCurrentMove());
                                        gameRef.setValue(gameRoom);
                                        startMyMoveWaitingTimer();
                                        mCallback.onMoveReceived(gameRoom.getCurrentMove().getMove());
                                    }
                                }
                            }
                            // Only opponent chat is handled. It is cleared and written back so the
                            // same message is not handled again on the next snapshot.
                            if (gameRoom.getCurrentChat() != null && !gameRoom.getCurrentChat().getChatSenderId().equals(mPlayerId)) {
                                parseMessage(gameRoom.getCurrentChat().getChatMessage());
                                gameRoom.setCurrentChat(null);
                                gameRef.setValue(gameRoom);
                            }
                        }
                    } else if (gameRef != null) {
                        mGameRoom = gameRoom;
                        if (gameRoom.getQuitterId() == null || gameRoom.getQuitterId().isEmpty()) {
                            checkNetworkForOpponentLeft("inactive");
                        } else if (!gameRoom.getQuitterId().equals(mPlayerId)) {
                            handleOpponentLeft();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reachability is checked on a pool thread and the result is handled on the main thread. When
     * reachable, the silence is blamed on the opponent; otherwise on this device's connection. The
     * prefix tags the analytics label, so "Ack" gives "Ack_checkNetwork_Connected".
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
                                SDKAnalyticsCommon.sendEvent(mActivity, "SDK_ConnectionLost",
                                        prefix + "_checkNetwork_Connected", "checkNetwork_Connected");
                                handleOpponentLeft();
                            } else {
                                SDKAnalyticsCommon.sendEvent(mActivity, "SDK_ConnectionLost",
                                        prefix + "_checkNetwork_NotConnected", "checkNetwork_NotConnected");
                                handleNetworkLost();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * The callback is cleared first, so teardown sends no notification. After leaveGame, gameRef
     * is null, and destroyRoomImmediately deletes the record through expiredGameRef.
     */
    @Override
    public void onDestroy() {
        mCallback = null;
        if (gameRef != null && mGameRoom != null && mGameRoom.isActive()
                && !isGameFinished) {
            leaveGame();
        }
        destroyRoomImmediately();
    }

    /**
     * Recreates the receiver if onStop or removeListeners has dropped it, then listens for
     * connectivity broadcasts; startGame also calls this.
     */
    @Override
    public void onStart() {
        try {
            if (networkChangeReceiver == null) {
                networkChangeReceiver = new NetworkChangeReceiver();
            }
            mActivity.registerReceiver(networkChangeReceiver, new
                    IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * Dropping the reference lets onStart register a new receiver later.
     */
    @Override
    public void onStop() {
        try {
            if (networkChangeReceiver != null) {
                mActivity.unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * Without a callback, the window passed in is returned unchanged.
     */
    @Override
    public PopupWindow openChat(PopupWindow emojiWindow, View view) {
        if (mCallback != null) {
            return SDKUiUtils.showEmojiWindow(emojiWindow, mActivity, view, mCallback);
        }
        return emojiWindow;
    }

    @Override
    public PopupWindow openLandscapeChat(PopupWindow emojiWindow, View view) {
        if (mCallback != null) {
            return SDKUiUtils.showLandscapeEmojiWindow(emojiWindow, mActivity, view, mCallback);
        }
        return emojiWindow;
    }

    @Override
    public PlayerInfo opponentInfo() {
        return isOwner() ? mMatchRoom.getJoinerPlayerInfo() : mMatchRoom.getOwnerPlayerInfo();
    }

    @Override
    public long opponentMoveWaitingTime() {
        return SDKRemoteConfigHelper.opponentMoveWaitingTime();
    }

    @Override
    public long ownMoveWaitingTime() {
        return SDKRemoteConfigHelper.ownMoveWaitingTime();
    }

    /**
     * The whole room is written with the chat attached; the opponent clears it after reading. Does
     * nothing before a room is known or after leaving.
     */
    @Override
    public void sendChatMessage(String message) {
        if (gameRef != null && mGameRoom != null) {
            mGameRoom.setCurrentChat(new ChatData(message, mPlayerId));
            gameRef.setValue(mGameRoom);
        }
    }

    /**
     * The move number follows the local copy: no previous move gives 1, and last move 4 gives 5.
     * The chat field is cleared in the same write, and the acknowledgement timer replaces both
     * turn timers.
     */
    @Override
    public void sendMove(String move) {
        if (gameRef != null && mGameRoom != null) {
            MoveData currentMove = mGameRoom.getCurrentMove();
            int moveNum = 1;
            if (currentMove != null) {
                moveNum = currentMove.getMoveNum() + 1;
            }
            MoveData moveData = new MoveData(move, mPlayerId, false, moveNum);
            mGameRoom.setCurrentMove(moveData);
            mGameRoom.setCurrentChat(null);
            gameRef.setValue(mGameRoom);
            startMyMoveAckWaitingTimer();
        }
    }

    /**
     * Read by onDestroy, handleOpponentLeft and handleRoomError.
     */
    @Override
    public void setGameFinished(boolean gameFinished) {
        isGameFinished = gameFinished;
    }

    /**
     * Only the side with the first turn creates the room, holding only its own info; the other
     * side fills in its info when the snapshot arrives. Then the game id is saved, the join
     * timeout starts and the network receiver is registered.
     */
    @Override
    public void startGame() {
        if (mPlayerId.equals(mMatchRoom.getOwnerPlayerInfo().getUid())) {
            if (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_OWNER) {
                mGameRoom = new GameRoomV2(mMatchRoom.getOwnerPlayerInfo(), null);
                gameRef.setValue(mGameRoom);
            }
        } else {
            if (mMatchRoom.getFirstTurn() == MatchRoom.FIRST_TURN_JOINER) {
                mGameRoom = new GameRoomV2(null, mMatchRoom.getJoinerPlayerInfo());
                gameRef.setValue(mGameRoom);
            }
        }
        PrefDao.saveStringVal(mActivity, "pref_last_saved_game_id", mMatchRoom.getGameId());
        startWaitingTimer();
        onStart();
    }

    /**
     * With gameRef set, the record is deleted only when a local room exists; otherwise gameRef is
     * kept and only the listener is removed. Last, the cached current match room is cleared.
     */
    private void destroyRoomImmediately() {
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
     * Takes the callback and clears the field before teardown, so each end of the match notifies
     * once; this notice is sent even after the game has finished.
     */
    private void handleNetworkLost() {
        GamePlayCallback callback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (callback != null) {
            callback.onNetworkLost();
        }
    }

    /**
     * Same pattern as handleNetworkLost, but the notice is skipped once the game is finished.
     */
    private void handleOpponentLeft() {
        GamePlayCallback callback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (callback != null && !isGameFinished) {
            callback.opponentLeft();
        }
    }

    /**
     * Reports a database error once, and not after the game has finished.
     */
    private void handleRoomError() {
        GamePlayCallback callback = mCallback;
        mCallback = null;
        destroyRoomImmediately();
        if (callback != null && !isGameFinished) {
            callback.onError();
        }
    }

    /**
     * Relies on the callback being present, which onDataChange checks before it gets here. The
     * opponent is stored as a recent player stamped with the current time.
     */
    private void onOpponentReady() {
        isOpponentReady = true;
        mCallback.opponentReady();
        PlayerInfo opponentInfo = opponentInfo();
        RecentPlayerInfo playerInfo = new RecentPlayerInfo.Builder().
                uid(opponentInfo.getUid()).playerName(opponentInfo.getPlayerName()).
                imgUri(opponentInfo.getImgUri()).fcmToken(opponentInfo.getFcmToken()).
                playerType(opponentInfo.getPlayerType()).score(opponentInfo.getScore()).
                playTime(Calendar.getInstance().getTimeInMillis()).build();
        PlayerDao.insertRecentPlayer(null, playerInfo);
    }

    /**
     * Fixed draw phrases are compared after trimming. Emoji descriptions match without regard to
     * case. Anything else is passed on as chat, untrimmed.
     */
    private void parseMessage(String message) {
        String newMessage = message.trim();
        if ("Asking for  Draw!?".equals(newMessage) || "Asking for without result moves Draw!?".equals(newMessage)
                || "Asking for Threefold repetition Draw!?".equals(newMessage)) {
            mCallback.onDrawRequestReceived(SDKGameResultMethod.drawMethod(newMessage));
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
     * Unregistering a receiver that is not registered throws; the catch logs this so the remaining
     * teardown is unaffected.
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
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * Has no tick work. If the opponent has not acknowledged the move in time, the network check
     * decides whether the opponent left.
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
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * Ticks each second, and each tick passes the remaining milliseconds to the callback. On
     * expiry this player runs out of time: the room is torn down, then quitGame is called once.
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
                    GamePlayCallback callback = mCallback;
                    mCallback = null;
                    destroyRoomImmediately();
                    if (callback != null) {
                        callback.quitGame();
                    }
                }
            }.start();
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * Silent countdown. When the opponent's turn runs out, the network check decides between
     * opponent left and network lost.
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
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * A second call does nothing while a timer is pending. After the configured wait, a known room
     * with no ready opponent counts as the opponent leaving; if mGameRoom is still null, the task
     * ends without action.
     */
    private void startWaitingTimer() {
        if (waitingTimer != null) {
            return;
        }
        waitingTimer = new Timer();
        waitingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mGameRoom != null && mCallback != null && !isOpponentReady) {
                        // The timer is cancelled from its own task, and the handling is moved to
                        // the main thread like the other teardown paths.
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
     * Cancels without clearing the field, so all three stop methods are safe to call repeatedly
     * and before any timer exists.
     */
    private void stopMyMoveAckWaitingTimer() {
        try {
            if (myMoveAckTimer != null) {
                myMoveAckTimer.cancel();
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    private void stopMyMoveWaitingTimer() {
        try {
            if (myMoveWaitingTimer != null) {
                myMoveWaitingTimer.cancel();
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    private void stopOpponentMoveWaitingTimer() {
        try {
            if (opponentMoveWaitingTimer != null) {
                opponentMoveWaitingTimer.cancel();
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
        }
    }

    /**
     * A disconnected report is confirmed with a reachability check on a pool thread, and the match
     * ends only if that check also fails. A connected report is only logged to analytics.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (!SDKNetworkHelper.isConnected(context)) {
                    SDKAnalyticsCommon.sendEvent(context, "SDK_ConnectionLost",
                            "NetworkChange_NotConnected", "NetworkChange_NotConnected");
                    CustomThreadPoolExecutor.threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final boolean isGoogleAvailable = SDKNetworkHelper.isGoogleAvailable();
                                CustomThreadPoolExecutor.mainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isGoogleAvailable) {
                                            SDKAnalyticsCommon.sendEvent(context, "SDK_ConnectionLost",
                                                    "NetworkChange_GoogleNotAvailable", "NetworkChange_GoogleNotAvailable");
                                            handleNetworkLost();
                                        } else {
                                            SDKAnalyticsCommon.sendEvent(context, "SDK_ConnectionLost",
                                                    "NetworkChange_GoogleAvailable", "NetworkChange_GoogleAvailable");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
                            }

                        }
                    });
                } else {
                    SDKAnalyticsCommon.sendEvent(context, "SDK_ConnectionLost",
                            "NetworkChange_Connected", "NetworkChange_Connected");
                }
            } catch (Exception e) {
                SDKLoggingHelper.logException(GamePlayManagerV2.class.getSimpleName(), e);
            }

        }
    }
}
