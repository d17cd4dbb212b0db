/*
 * Records a player recently played against, including a play-time value that PlayerInfo has no
 * field for. Objects come from the nested Builder or the empty constructor and are read through
 * getters only; buildPlayerInfo converts one into a PlayerInfo so it can be handled by code
 * working with that type, including its uid-based equality.
 */
package com.selrivio.sdk.entity;

public class RecentPlayerInfo {
    private String uid;
    private String playerName;
    private String imgUri;
    private long score;
    private String fcmToken;
    private long playTime;
    private int sdkVersion;
    private int playerType;

    public RecentPlayerInfo() {
    }

    /**
     * Passes uid, name, image, type, token, score and SDK version through the getters into a
     * PlayerInfo.Builder; playTime is dropped and the Facebook and user-name fields of the result
     * stay null, and two conversions of the same recent player compare equal as PlayerInfo objects
     * because their uid matches.
     */
    public PlayerInfo buildPlayerInfo(){
        return new PlayerInfo.Builder()
                .uid(getUid())
                .playerName(getPlayerName())
                .imgUri(getImgUri())
                .playerType(getPlayerType())
                .fcmToken(getFcmToken())
                .score(getScore())
                .sdkVersion(getSdkVersion())
                .build();
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getImgUri() {
        return imgUri;
    }

    public long getPlayTime() {
        return playTime;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlayerType() {
        return playerType;
    }

    public long getScore() {
        return score;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Copies every builder field, so each build() call captures the builder's values at that
     * moment.
     */
    public RecentPlayerInfo(Builder builder) {
            this.uid = builder.uid;
            this.playerName = builder.playerName;
            this.imgUri = builder.imgUri;
            this.score = builder.score;
            this.fcmToken = builder.fcmToken;
            this.playTime = builder.playTime;
            this.sdkVersion = builder.sdkVersion;
            this.playerType = builder.playerType;
        }

    /**
     * Mirrors the outer fields one for one; unset values stay null or 0 in the built object.
     */
    public static class Builder {
        private String uid;
        private String playerName;
        private String imgUri;
        private long score;
        private String fcmToken;
        private long playTime;
        private int sdkVersion;
        private int playerType;

        public RecentPlayerInfo build() {
            return new RecentPlayerInfo(this);
        }

        public Builder fcmToken(String val) {
            fcmToken = val;
            return this;
        }

        public Builder imgUri(String val) {
            imgUri = val;
            return this;
        }

        public Builder playTime(long val) {
            playTime = val;
            return this;
        }

        public Builder playerName(String val) {
            playerName = val;
            return this;
        }

        public Builder playerType(int val) {
            playerType = val;
            return this;
        }

        public Builder score(long val) {
            score = val;
            return this;
        }

        public Builder sdkVersion(int val) {
            sdkVersion = val;
            return this;
        }

        public Builder uid(String val) {
            uid = val;
            return this;
        }
    }
}
