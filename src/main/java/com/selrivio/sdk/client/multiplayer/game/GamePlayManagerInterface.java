/*
 * Contract the game screen uses to run one match: lifecycle hooks, sending moves and chat, chat
 * popups, turn-time settings, and queries for player info and the toss result; GamePlayManager
 * implements it.
 */
package com.selrivio.sdk.client.multiplayer.game;

import android.view.View;
import android.widget.PopupWindow;

import com.selrivio.sdk.entity.PlayerInfo;

public interface GamePlayManagerInterface {

    boolean isOwner();

    boolean isTossWon();

    void leaveGame();

    long matchStartTime();

    PlayerInfo myInfo();

    void onDestroy();

    void onStart();

    void onStop();

    PopupWindow openChat(PopupWindow popUp, View v);

    PopupWindow openLandscapeChat(PopupWindow popUp, View v);

    PlayerInfo opponentInfo();

    long opponentMoveWaitingTime();

    long ownMoveWaitingTime();

    void sendChatMessage(String message);

    void sendMove(String moveBody);

    void setGameFinished(boolean gameFinished);

    void startGame();
}
