/*
 * Describes a player for display and lookup: ids, names, image locations, a score, a messaging
 * token, an SDK version and a player type. It is made either empty or through the nested Builder,
 * whose chained setters fill a buffer that build() hands to the constructor. Identity is decided
 * by uid alone through equals and hashCode, so collections treat two objects with the same uid as
 * one player even when their other data differs.
 */
package com.selrivio.sdk.entity;

import java.util.Objects;

public class PlayerInfo {
    /**
     * The identity key used by equals and hashCode; it has no setter, so an instance's hash cannot
     * change while it sits in a hash-based collection.
     */
    private String uid;
    private String fbId;
    private String fbName;
    private String fbImgUrl;
    private String playerName;
    private String userName;
    private String imgUri;
    private long score;
    private String fcmToken;
    private int sdkVersion;
    private int playerType;

    public PlayerInfo() {
    }

    /**
     * Two PlayerInfo objects are equal when their uid strings are equal (or both have none),
     * whatever their names, scores or tokens. For any other type it falls back to identity
     * comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PlayerInfo){
            PlayerInfo playerInfo = (PlayerInfo)obj;
            return Objects.equals(this.uid, playerInfo.getUid());
        }
        return super.equals(obj);
    }

    /**
     * Hashes only uid to stay consistent with equals; a null uid hashes to 0 through
     * Objects.hashCode, matching the rule that two players without a uid are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(uid);
    }

    public String getFbId() {
        return fbId;
    }

    public String getFbImgUrl() {
        return fbImgUrl;
    }

    public String getFbName() {
        return fbName;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getImgUri() {
        return imgUri;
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

    public String getUserName() {
        return userName;
    }

    /**
     * Copies each Builder field one for one; fields never set on the Builder arrive here as null
     * or 0.
     */
    public PlayerInfo(Builder builder) {
        this.uid = builder.uid;
        this.fbId = builder.fbId;
        this.fbName = builder.fbName;
        this.fbImgUrl = builder.fbImgUrl;
        this.playerName = builder.playerName;
        this.userName = builder.userName;
        this.imgUri = builder.imgUri;
        this.score = builder.score;
        this.fcmToken = builder.fcmToken;
        this.sdkVersion = builder.sdkVersion;
        this.playerType = builder.playerType;
    }

    /**
     * Setters can be chained in any order and the last call for a field wins; build() may be
     * called more than once, each call giving a new, separate PlayerInfo from the current values.
     */
    public static class Builder {
        private String uid;
        private String fbId;
        private String fbName;
        private String fbImgUrl;
        private String playerName;
        private String userName;
        private String imgUri;
        private long score;
        private String fcmToken;
        private int sdkVersion;
        private int playerType;

        public PlayerInfo build() {
            return new PlayerInfo(this);
        }

        public Builder fbId(String val) {
            fbId = val;
            return this;
        }

        public Builder fbImgUrl(String val) {
            fbImgUrl = val;
            return this;
        }

        public Builder fbName(String val) {
            fbName = val;
            return this;
        }

        public Builder fcmToken(String val) {
            fcmToken = val;
            return this;
        }

        public Builder imgUri(String val) {
            imgUri = val;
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

        public Builder userName(String val) {
            userName = val;
            return this;
        }
    }
}
