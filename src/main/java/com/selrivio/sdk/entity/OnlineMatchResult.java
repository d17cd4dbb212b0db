/*
 * Holds the outcome of one online match from the local player's side: both scores, the opponent's
 * id, image and total, points won, the result and how it was reached, a variant number and a time
 * value. Instances come from the nested Builder, whose setters each store one value and return the
 * same Builder so calls can be chained before build() hands it to the constructor that copies the
 * fields across. Once built, the object has only getters; the no-arg constructor leaves every
 * field at its Java default.
 */
package com.selrivio.sdk.entity;

public class OnlineMatchResult {
    private String opponentPlayerId;
    private String opponentImg;
    private int playerScore;
    private int opponentScore;
    private long opponentTotalScore;
    private int pointsWon;
    private SDKGameResult gameResult;
    private SDKGameResultMethod gameResultMethod;
    private int gameVariant;
    private long matchTime;

    public OnlineMatchResult() {}

    /**
     * Builds a new instance through the Builder from this object's values; object fields such as
     * the Strings and the result values are passed by reference, not cloned, so the copy shares
     * those objects with the original.
     */
    public OnlineMatchResult copy() {
        return new OnlineMatchResult.Builder()
                .opponentPlayerId(opponentPlayerId)
                .opponentImg(opponentImg)
                .playerScore(playerScore)
                .opponentScore(opponentScore)
                .opponentTotalScore(opponentTotalScore)
                .gameResult(gameResult)
                .gameResultMethod(gameResultMethod)
                .matchTime(matchTime)
                .build();
    }

    public SDKGameResult getGameResult() {
        return gameResult;
    }

    public SDKGameResultMethod getGameResultMethod() {
        return gameResultMethod;
    }

    public int getGameVariant() {
        return gameVariant;
    }

    public long getMatchTime() {
        return matchTime;
    }

    public String getOpponentImg() {
        return opponentImg;
    }

    public String getOpponentPlayerId() {
        return opponentPlayerId;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public long getOpponentTotalScore() {
        return opponentTotalScore;
    }

    public int getPlayerScore() {
        return playerScore;
    }

    public int getPointsWon() {
        return pointsWon;
    }

    /**
     * Reads the builder's fields directly and keeps no link to the Builder, so the same Builder
     * can be changed or built again later without affecting instances already made from it.
     */
    public OnlineMatchResult(Builder builder) {
        this.opponentPlayerId = builder.opponentPlayerId;
        this.opponentImg = builder.opponentImg;
        this.playerScore=builder.playerScore;
        this.opponentScore = builder.opponentScore;
        this.opponentTotalScore = builder.opponentTotalScore;
        this.pointsWon = builder.pointsWon;
        this.gameResult = builder.gameResult;
        this.gameResultMethod = builder.gameResultMethod;
        this.gameVariant = builder.gameVariant;
        this.matchTime = builder.matchTime;
    }

    /**
     * Fields start at Java defaults (null or 0), so any setter not called leaves that default in
     * the built result; setters may be called in any order and the last call for a field wins.
     */
    public static class Builder {
        private String opponentPlayerId;
        private String opponentImg;
        private int playerScore;
        private int opponentScore;
        private long opponentTotalScore;
        private int pointsWon;
        private SDKGameResult gameResult;
        private SDKGameResultMethod gameResultMethod;
        private int gameVariant;
        private long matchTime;

        public OnlineMatchResult build() {
            return new OnlineMatchResult(this);
        }

        public Builder gameResult(SDKGameResult val) {
            gameResult = val;
            return this;
        }

        public Builder gameResultMethod(SDKGameResultMethod val) {
            gameResultMethod = val;
            return this;
        }

        public Builder gameVariant(int val) {
            gameVariant = val;
            return this;
        }

        public Builder matchTime(long val) {
            matchTime = val;
            return this;
        }

        public Builder opponentImg(String val) {
            opponentImg = val;
            return this;
        }

        public Builder opponentPlayerId(String val) {
            opponentPlayerId = val;
            return this;
        }

        public Builder opponentScore(int val) {
            opponentScore = val;
            return this;
        }

        public Builder opponentTotalScore(long val) {
            opponentTotalScore = val;
            return this;
        }

        public Builder playerScore(int val) {
            playerScore = val;
            return this;
        }

        public Builder pointsWon(int val) {
            pointsWon = val;
            return this;
        }
    }

}
