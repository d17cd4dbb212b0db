/*
 * Holds a user account record: ids, names, email, images, a messaging token, version numbers and a
 * player type, along with key-name constants, a guest prefix and int codes for player types. It
 * can be made empty and filled through setters, or through the nested Builder; the buildPlayer
 * variants turn the record into a PlayerInfo, taking values from this user and, depending on the
 * variant, a previous PlayerInfo's score or a Facebook friend's name and picture.
 */
package com.selrivio.sdk.entity;

public class User {
    /**
     * Each key value equals the name of a field below: fid, uid and searchKey.
     */
    public final static String FB_ID_KEY = "fid";
    public final static String UID_KEY = "uid";
    public final static String SEARCH_KEY = "searchKey";
    public final static String PREFIX_GUEST="guest";
    /**
     * Player type codes; playerType is a plain int, so a User whose type is never set holds 0, the
     * GOOGLE_PLAYER code, and nothing in this class limits playerType to these four values.
     */
    public static final int GOOGLE_PLAYER=0,GUEST_PLAYER=2,FACEBOOK_PLAYER=3,GUEST_PLAYER_DEPRECATED=1;
    private String uid;
    private String gid;
    private String fid;
    private String fcmToken;
    private String playerName;
    private String searchKey;
    private String userName;
    private String fbName;
    private String emailId;
    private String userImageUrl;
    /**
     * It is playerImg, not userImageUrl, that the buildPlayer methods pass on as the PlayerInfo
     * image.
     */
    private String playerImg;
    private int sdkVersion;
    private int achVersion;
    private int playerType;

    public User() {
    }
    /**
     * Copies uid, player image (as imgUri), name, token, SDK version and type; the PlayerInfo
     * score stays 0 and its Facebook fields stay null.
     */
    public PlayerInfo buildPlayer(){
        return new PlayerInfo.Builder()
                .uid(getUid())
                .imgUri(getPlayerImg())
                .playerName(getPlayerName())
                .fcmToken(getFcmToken())
                .sdkVersion(getSdkVersion())
                .playerType(getPlayerType())
                .build();
    }

    /**
     * Adds this user's Facebook name and id and keeps the score from the earlier PlayerInfo; a
     * null oldPlayerInfo gives score 0 instead of failing, while an old score of 120 carries over
     * as 120.
     */
    public PlayerInfo buildPlayerWithFBPlayerName(PlayerInfo oldPlayerInfo){
        return new PlayerInfo.Builder()
                .uid(getUid())
                .imgUri(getPlayerImg())
                .fbName(getFbName())
                .fbId(getFid())
                .playerName(getPlayerName())
                .fcmToken(getFcmToken())
                .sdkVersion(getSdkVersion())
                .score(oldPlayerInfo!=null?oldPlayerInfo.getScore():0)
                .build();
    }

    /**
     * Takes the Facebook name and picture from the friend, not this user's own fbName; friend must
     * not be null, since both its getters are called unconditionally and a null would throw
     * NullPointerException.
     */
    public PlayerInfo buildPlayer(FBFriend friend) {
        return new PlayerInfo.Builder()
                .uid(getUid())
                .imgUri(getPlayerImg())
                .fbId(getFid())
                .playerName(getPlayerName())
                .fcmToken(getFcmToken())
                .sdkVersion(getSdkVersion())
                .fbName(friend.getFbName())
                .fbImgUrl(friend.getFbProfileUrl())
                .build();
    }

    public int getAchVersion() {
        return achVersion;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getFbName() {
        return fbName;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getFid() {
        return fid;
    }

    public String getGid() {
        return gid;
    }

    public String getPlayerImg() {
        return playerImg;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlayerType() {
        return playerType;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getUid() {
        return uid;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Setters exist for most fields but not for uid, gid or playerType, which keep their Builder
     * values, or null and 0 on a User made with the empty constructor.
     */
    public void setAchVersion(int achVersion) {
        this.achVersion = achVersion;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public void setFbName(String fbName) {
        this.fbName = fbName;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setPlayerImg(String playerImg) {
        this.playerImg = playerImg;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Copies all fourteen Builder fields one for one; the Builder is the only way to give a User
     * its uid, gid or playerType.
     */
    public User(Builder builder) {
        this.uid = builder.uid;
        this.gid = builder.gid;
        this.fid = builder.fid;
        this.fcmToken = builder.fcmToken;
        this.playerName = builder.playerName;
        this.searchKey = builder.searchKey;
        this.userName = builder.userName;
        this.fbName = builder.fbName;
        this.emailId = builder.emailId;
        this.userImageUrl = builder.userImageUrl;
        this.playerImg = builder.playerImg;
        this.sdkVersion = builder.sdkVersion;
        this.achVersion = builder.achVersion;
        this.playerType = builder.playerType;
    }

    /**
     * Setters chain in any order, the last call per field wins, and unset fields stay null or 0;
     * build() can be called again for another independent User.
     */
    public static class Builder {
        private String uid;
        private String gid;
        private String fid;
        private String fcmToken;
        private String playerName;
        private String searchKey;
        private String userName;
        private String fbName;
        private String emailId;
        private String userImageUrl;
        private String playerImg;
        private int sdkVersion;
        private int achVersion;
        private int playerType;

        public Builder achVersion(int val) {
            achVersion = val;
            return this;
        }

        public User build() {
            return new User(this);
        }

        public Builder emailId(String val) {
            emailId = val;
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

        public Builder fid(String val) {
            fid = val;
            return this;
        }

        public Builder gid(String val) {
            gid = val;
            return this;
        }

        public Builder playerImg(String val) {
            playerImg = val;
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

        public Builder sdkVersion(int val) {
            sdkVersion = val;
            return this;
        }

        public Builder searchKey(String val) {
            searchKey = val;
            return this;
        }

        public Builder uid(String val) {
            uid = val;
            return this;
        }

        public Builder userImageUrl(String val) {
            userImageUrl = val;
            return this;
        }

        public Builder userName(String val) {
            userName = val;
            return this;
        }
    }
}
