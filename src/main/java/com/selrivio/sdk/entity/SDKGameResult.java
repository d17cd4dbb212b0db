package com.selrivio.sdk.entity;

/**
 * Result of an online game for the player; id() is what SQLite stores.
 */
public enum SDKGameResult {
    WIN(1), LOSE(2), DRAW(3);

    private final int id;

    SDKGameResult(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static SDKGameResult valueOf(int id) {
        for (SDKGameResult result : values()) {
            if (result.id == id) {
                return result;
            }
        }
        return null;
    }
}
