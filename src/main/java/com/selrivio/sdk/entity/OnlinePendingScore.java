/*
 * Carries one score waiting to be sent to a leaderboard, along with its game result, the week,
 * month and year it belongs to, and a play-time value, all fixed by the single constructor.
 */
package com.selrivio.sdk.entity;

public class OnlinePendingScore {
    private SDKGameResult gameResult;
    private int weekNum;
    private int month;
    private long score;
    private int year;
    private String leaderBoardId;
    private long gamePlayTime;

    public OnlinePendingScore(String leaderBoardId, long score, SDKGameResult gameResult, int weekNum, int month, int year, long gamePlayTime) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.gameResult = gameResult;
        this.weekNum = weekNum;
        this.month = month;
        this.year = year;
        this.gamePlayTime = gamePlayTime;
    }

    public long getGamePlayTime() {
        return gamePlayTime;
    }

    public SDKGameResult getGameResult() {
        return gameResult;
    }

    public String getLeaderBoardId() {
        return leaderBoardId;
    }

    public int getMonth() {
        return month;
    }

    public long getScore() {
        return score;
    }

    public int getWeekNum() {
        return weekNum;
    }

    public int getYear() {
        return year;
    }

    /**
     * The only mutable field: the leaderboard id can be replaced after construction while the
     * score, period and result stay as given.
     */
    public void setLeaderBoardId(String leaderBoardId) {
        this.leaderBoardId = leaderBoardId;
    }
}
