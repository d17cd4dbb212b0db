/*
 * Ids run from 1 to 10. valueOf(int) scans every constant and returns null for an unknown id.
 * drawMethod maps a draw-request message to its draw kind.
 */
package com.selrivio.sdk.entity;

import com.selrivio.sdk.utils.SDKConstants;

/**
 * How an online game ended; id() is what SQLite stores.
 */
public enum SDKGameResultMethod {
    NORMAL(1), OPPONENT_LEFT(2), BLOCKED(3), PLAYER_LEFT(4), CONNECTION_ERROR(5),
    DRAW_MAX_MOVES_WITHOUT_SUCCESS(6), DRAW_THREEFOLD_REPETITION(7), CHESS_DRAW_NO_MATE(8),
    CHESS_PLAYER_ONE_STALEMATE(9), CHESS_PLAYER_TWO_STALEMATE(10);

    private final int id;

    SDKGameResultMethod(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * An overload beside the enum's own valueOf(String). An id of 0 or 11 returns null.
     */
    public static SDKGameResultMethod valueOf(int id) {
        for (SDKGameResultMethod method : values()) {
            if (method.id == id) {
                return method;
            }
        }
        return null;
    }

    /**
     * The draw kind a draw-request message (SDKConstants.DRAW_REQUEST*) asks for.
     */
    public static SDKGameResultMethod drawMethod(String message) {
        // equals is called on the constant, so a null message is accepted. Any text other than the
        // two draw requests yields NORMAL.
        if (SDKConstants.DRAW_REQUEST_MOVES_WITHOUT_SUCCESS.equals(message)) {
            return DRAW_MAX_MOVES_WITHOUT_SUCCESS;
        }
        if (SDKConstants.DRAW_REQUEST_THREEFOLD_REPETITION.equals(message)) {
            return DRAW_THREEFOLD_REPETITION;
        }
        return NORMAL;
    }
}
