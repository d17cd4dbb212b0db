/*
 * Fixed set of chat items, each with an id, a type, a sent description, a drawable resource and a
 * shown text. The four emoji entries carry a drawable and an empty chat text. The four text
 * entries carry drawable 0 and use the same string for description and chat.
 */
package com.selrivio.sdk.entity;

import com.selrivio.sdk.R;
import com.selrivio.sdk.utils.SDKConstants;

/**
 * In-game chat: emoji images (type SDKConstants.EMOJI_CHAT) and short texts (TEXT_CHAT).
 * description() is the text sent to the opponent, chat() the text shown.
 */
public enum EmojiChat {
    SMILE(1, SDKConstants.EMOJI_CHAT, "emoji_smile", R.drawable.sdk_emoji_smile, ""),
    LAUGH(2, SDKConstants.EMOJI_CHAT, "emoji_laugh", R.drawable.sdk_emoji_laugh, ""),
    SAD(3, SDKConstants.EMOJI_CHAT, "emoji_sad", R.drawable.sdk_emoji_sad, ""),
    ANGRY(4, SDKConstants.EMOJI_CHAT, "emoji_angry", R.drawable.sdk_emoji_angry, ""),
    /**
     * Text entries pass 0 as the drawable because there is no image to show.
     */
    GOOD_GAME(5, SDKConstants.TEXT_CHAT, "Good game!", 0, "Good game!"),
    WELL_PLAYED(6, SDKConstants.TEXT_CHAT, "Well played!", 0, "Well played!"),
    HURRY_UP(7, SDKConstants.TEXT_CHAT, "Hurry up!", 0, "Hurry up!"),
    THANKS(8, SDKConstants.TEXT_CHAT, "Thanks!", 0, "Thanks!");

    /**
     * The ids run from 1 to 8 in declaration order, with no gaps.
     */
    private final int id;
    private final int type;
    private final String description;
    private final int drawable;
    private final String chat;

    EmojiChat(int id, int type, String description, int drawable, String chat) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.drawable = drawable;
        this.chat = chat;
    }

    public int id() {
        return id;
    }

    public int type() {
        return type;
    }

    public String description() {
        return description;
    }

    public int drawable() {
        return drawable;
    }

    public String chat() {
        return chat;
    }
}
