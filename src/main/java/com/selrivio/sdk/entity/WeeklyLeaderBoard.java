/*
 * Holds one player's entry on a weekly leaderboard: identity, display name and image, score, win,
 * loss and draw counts, the week and year it belongs to, last play time and two sync flags.
 * Records come either from the public no-argument constructor plus setters or from Builder, whose
 * build passes itself to the copying constructor. consume folds one finished game into the totals,
 * and merge adds another record's totals into this one.
 */
package com.selrivio.sdk.entity;

import com.google.firebase.firestore.Exclude;

public class WeeklyLeaderBoard {
    /**
     * Equals the name of the score property exposed by getScore and setScore.
     */
    public static final String SCORE_KEY = "score";
    private int dCnt;
    private boolean guestRecordToMigrate;
    private String id;
    private String img;
    private int lCnt;
    private long lastPlayTime;
    private String pName;
    private long score;
    private String userId;
    private boolean upSyncPending;
    private int wCnt;
    private int weekNum;
    private int year;

    /**
     * Leaves every field at its Java default; Firestore's object mapping needs a public
     * no-argument constructor to create instances when reading documents.
     */
    public WeeklyLeaderBoard() {
    }

    /**
     * Copies each Builder field one by one; any field never set on the builder stays 0, false or
     * null.
     */
    public WeeklyLeaderBoard(Builder builder) {
        this.id = builder.id;
        this.userId = builder.userId;
        this.pName = builder.pName;
        this.img = builder.img;
        this.score = builder.score;
        this.wCnt = builder.wCnt;
        this.lCnt = builder.lCnt;
        this.dCnt = builder.dCnt;
        this.weekNum = builder.weekNum;
        this.year = builder.year;
        this.lastPlayTime = builder.lastPlayTime;
        this.upSyncPending = builder.upSyncPending;
        this.guestRecordToMigrate = builder.guestRecordToMigrate;
    }

    /**
     * A win adds one to wCnt and adds the pending score, a loss adds one to lCnt and leaves score
     * alone, and any other result, a null one included, counts as a draw that also adds the
     * pending score. For example, score 100 with a win worth 20 becomes 120, while a loss worth 20
     * leaves it at 100.
     */
    public void consume(OnlinePendingScore pendingScore) {
        if (pendingScore.getGameResult() == SDKGameResult.WIN) {
            this.wCnt++;
            this.score += pendingScore.getScore();
        } else if (pendingScore.getGameResult() == SDKGameResult.LOSE) {
            this.lCnt++;
        } else {
            this.dCnt++;
            this.score += pendingScore.getScore();
        }
    }

    /**
     * Two records are equal when their ids are equal, whatever their scores or weeks; id must be
     * non-null here and in hashCode, since both call methods on it.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof WeeklyLeaderBoard && this.id.equals(((WeeklyLeaderBoard) obj).getId());
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public String getId() {
        return this.id;
    }

    public String getImg() {
        return this.img;
    }

    public long getLastPlayTime() {
        return this.lastPlayTime;
    }

    public long getScore() {
        return this.score;
    }

    public int getWeekNum() {
        return this.weekNum;
    }

    public int getYear() {
        return this.year;
    }

    public int getdCnt() {
        return this.dCnt;
    }

    public int getlCnt() {
        return this.lCnt;
    }

    public String getpName() {
        return this.pName;
    }

    public String getuId() {
        return this.userId;
    }

    public int getwCnt() {
        return this.wCnt;
    }

    /**
     * Marked Exclude on both getter and setter so Firestore neither writes nor reads this flag.
     */
    @Exclude
    public boolean isGuestRecordToMigrate() {
        return this.guestRecordToMigrate;
    }

    /**
     * Adds the other record's score and its win, draw and loss counts into this one; id, user,
     * name, image, week, year, last play time and flags stay unchanged. For example, 50 points
     * with 2 wins, 0 draws and 1 loss merged with 30 points, 1 win, 1 draw and 0 losses gives 80
     * points, 3 wins, 1 draw and 1 loss.
     */
    public void merge(WeeklyLeaderBoard leaderBoard) {
        this.score += leaderBoard.score;
        this.wCnt += leaderBoard.wCnt;
        this.dCnt += leaderBoard.dCnt;
        this.lCnt += leaderBoard.lCnt;
    }

    @Exclude
    public void setGuestRecordToMigrate(boolean guestRecordToMigrate) {
        this.guestRecordToMigrate = guestRecordToMigrate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLastPlayTime(long lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public void setUpSyncPending(boolean upSyncPending) {
        this.upSyncPending = upSyncPending;
    }

    public void setWeekNum(int weekNum) {
        this.weekNum = weekNum;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setdCnt(int dCnt) {
        this.dCnt = dCnt;
    }

    public void setlCnt(int lCnt) {
        this.lCnt = lCnt;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public void setuId(String userId) {
        this.userId = userId;
    }

    public void setwCnt(int wCnt) {
        this.wCnt = wCnt;
    }

    public boolean upSyncPending() {
        return this.upSyncPending;
    }

    /**
     * Each setter stores its value and returns the same builder, so calls can be chained before
     * build.
     */
    public static class Builder {
        private int dCnt;
        private boolean guestRecordToMigrate;
        private String id;
        private String img;
        private int lCnt;
        private long lastPlayTime;
        private String pName;
        private long score;
        private String userId;
        private boolean upSyncPending;
        private int wCnt;
        private int weekNum;
        private int year;

        public Builder dCnt(int dCnt) {
            this.dCnt = dCnt;
            return this;
        }

        public Builder guestRecordToMigrate(boolean migrate) {
            this.guestRecordToMigrate = migrate;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder img(String img) {
            this.img = img;
            return this;
        }

        public Builder lCnt(int lCnt) {
            this.lCnt = lCnt;
            return this;
        }

        public Builder lastPlayTime(long lastPlayTime) {
            this.lastPlayTime = lastPlayTime;
            return this;
        }

        public Builder pName(String pName) {
            this.pName = pName;
            return this;
        }

        public Builder score(long score) {
            this.score = score;
            return this;
        }

        public Builder uId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder upSyncPending(boolean upSyncPending) {
            this.upSyncPending = upSyncPending;
            return this;
        }

        public Builder wCnt(int wCnt) {
            this.wCnt = wCnt;
            return this;
        }

        public Builder weekNum(int weekNum) {
            this.weekNum = weekNum;
            return this;
        }

        public Builder year(int year) {
            this.year = year;
            return this;
        }

        public WeeklyLeaderBoard build() {
            return new WeeklyLeaderBoard(this);
        }
    }
}
