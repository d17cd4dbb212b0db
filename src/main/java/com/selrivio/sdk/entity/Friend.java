/*
 * Has a no-argument constructor and a setter for each field. This is the bean shape Firestore's
 * object mapping needs to fill the id and modification time from a document.
 */
package com.selrivio.sdk.entity;

/**
 * An entry of the Firestore friends list (player_db/friends_list/{uid}/{id}).
 */
public class Friend {
    private String id;
    private long lastModificationTime;

    public Friend() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getLastModificationTime() {
        return lastModificationTime;
    }

    public void setLastModificationTime(long lastModificationTime) {
        this.lastModificationTime = lastModificationTime;
    }
}
