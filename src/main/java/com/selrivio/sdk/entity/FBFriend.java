/*
 * Immutable holder set only by the constructor, since there are no setters. Getters exist for the
 * name and profile URL.
 */
package com.selrivio.sdk.entity;

/**
 * A Facebook friend from the Graph friends list.
 */
public class FBFriend {
    private String fbId;
    private String fbName;
    private String fbProfileUrl;

    public FBFriend(String fbId, String fbName, String fbProfileUrl) {
        this.fbId = fbId;
        this.fbName = fbName;
        this.fbProfileUrl = fbProfileUrl;
    }

    public String getFbName() {
        return fbName;
    }

    public String getFbProfileUrl() {
        return fbProfileUrl;
    }
}
