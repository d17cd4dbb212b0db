package com.selrivio.sdk.callback;

import com.selrivio.sdk.entity.EmojiChat;
import com.selrivio.sdk.entity.SDKGameResultMethod;

/**
 * Events of one online match, reported by the game play manager (and by the emoji window for
 * onEmojiSent) to the game screen.
 */
public interface GamePlayCallback {
    void onMoveSent();

    void onMoveReceived(String moveBody);

    void onTick(long millisUntilFinished);

    void opponentReady();

    void opponentLeft();

    void quitGame();

    void onDrawRequestReceived(SDKGameResultMethod method);

    void onDrawRequestDeclined();

    void onNetworkLost();

    void onError();

    void onChatMessageReceived(String message);

    void onEmojiSent(EmojiChat emojiChat);

    void onEmojiReceived(EmojiChat emojiChat);
}
