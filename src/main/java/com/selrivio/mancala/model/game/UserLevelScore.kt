/*
 * Keeps an unlock flag, win, draw and lose counts, and a rating for each of three difficulty
 * levels, each in its own private field. Every getter and setter routes on the level number: 1 and
 * 2 reach their own fields, and any other value reaches the hard fields, so level 0 or 7 reads and
 * writes hard. The two-argument constructor merges a local and a remote copy field by field, with
 * no link between fields.
 */
package com.selrivio.mancala.model.game

// Level 1 is easy, 2 is medium, any other value is hard.
class UserLevelScore() {

    /**
     * No accessor here reads levelId; the merge constructor copies it from the local score only.
     */
    var levelId: Int = 0
    /**
     * Unlock flags per level; each stays false until setUnlocked or a merge sets it.
     */
    private var eUnlock = false
    private var mUnlock = false
    private var hUnlock = false

    /**
     * Win, draw and lose tallies. The e fields serve level 1, the m fields level 2, and the h
     * fields every other level. All start at 0.
     */
    private var eWCnt = 0
    private var mWCnt = 0
    private var hWCnt = 0
    private var eDCnt = 0
    private var mDCnt = 0
    private var hDCnt = 0
    private var eLCnt = 0
    private var mLCnt = 0
    private var hLCnt = 0

    /**
     * Ratings per level; each starts at 0, and a merge keeps the larger of the two.
     */
    private var eRating = 0
    private var mRating = 0
    private var hRating = 0

    /**
     * isUnlocked and each get/set pair below share one routing: 1 goes to the e field, 2 to the m
     * field, and anything else, including 0 or negatives, to the h field.
     */
    fun isUnlocked(level: Int): Boolean {
        return if (level == 1) {
            eUnlock
        } else if (level == 2) {
            mUnlock
        } else {
            hUnlock
        }
    }

    /**
     * Overwrites the flag instead of OR-ing it, so passing false locks that level again.
     */
    fun setUnlocked(level: Int, unlocked: Boolean) {
        if (level == 1) {
            eUnlock = unlocked
        } else if (level == 2) {
            mUnlock = unlocked
        } else {
            hUnlock = unlocked
        }
    }

    fun getWinCount(level: Int): Int {
        return when (level) {
            1 -> {
                eWCnt
            }
            2 -> {
                mWCnt
            }
            else -> {
                hWCnt
            }
        }
    }

    /**
     * Replaces the count outright, so adding a win means reading getWinCount, adding one and
     * writing the result back.
     */
    fun setWinCount(level: Int, winCount: Int) {
        when (level) {
            1 -> {
                eWCnt = winCount
            }
            2 -> {
                mWCnt = winCount
            }
            else -> {
                hWCnt = winCount
            }
        }
    }

    fun getDrawCount(level: Int): Int {
        return when (level) {
            1 -> {
                eDCnt
            }
            2 -> {
                mDCnt
            }
            else -> {
                hDCnt
            }
        }
    }

    fun setDrawCount(level: Int, drawCount: Int) {
        when (level) {
            1 -> {
                eDCnt = drawCount
            }
            2 -> {
                mDCnt = drawCount
            }
            else -> {
                hDCnt = drawCount
            }
        }
    }

    fun getLoseCount(level: Int): Int {
        return when (level) {
            1 -> {
                eLCnt
            }
            2 -> {
                mLCnt
            }
            else -> {
                hLCnt
            }
        }
    }

    fun setLoseCount(level: Int, loseCount: Int) {
        when (level) {
            1 -> {
                eLCnt = loseCount
            }
            2 -> {
                mLCnt = loseCount
            }
            else -> {
                hLCnt = loseCount
            }
        }
    }

    fun getRating(level: Int): Int {
        return when (level) {
            1 -> {
                eRating
            }
            2 -> {
                mRating
            }
            else -> {
                hRating
            }
        }
    }

    fun setRating(level: Int, rating: Int) {
        when (level) {
            1 -> {
                eRating = rating
            }
            2 -> {
                mRating = rating
            }
            else -> {
                hRating = rating
            }
        }
    }

    /**
     * Each flag is true if either copy has it, and each number is the larger of the two. For
     * example, local eWCnt 5 and remote 3 give 5. Because each field is chosen on its own, the
     * result can take wins from one copy and losses or ratings from the other.
     */
    constructor(localScore: UserLevelScore, remoteScore: UserLevelScore) : this() {
        // levelId always comes from the local copy, whatever the remote one holds.
        levelId = localScore.levelId

        // OR keeps a level unlocked once either copy unlocked it; local false with remote true
        // gives true.
        eUnlock = localScore.eUnlock || remoteScore.eUnlock
        mUnlock = localScore.mUnlock || remoteScore.mUnlock
        hUnlock = localScore.hUnlock || remoteScore.hUnlock

        //winning details
        eWCnt = if (localScore.eWCnt > remoteScore.eWCnt) {
            localScore.eWCnt
        } else {
            remoteScore.eWCnt
        }
        // On a tie the remote value is taken, but it equals the local one, so the result is the
        // same either way.
        mWCnt = if (localScore.mWCnt > remoteScore.mWCnt) {
            localScore.mWCnt
        } else {
            remoteScore.mWCnt
        }
        hWCnt = if (localScore.hWCnt > remoteScore.hWCnt) {
            localScore.hWCnt
        } else {
            remoteScore.hWCnt
        }

        //draw details
        eDCnt = if (localScore.eDCnt > remoteScore.eDCnt) {
            localScore.eDCnt
        } else {
            remoteScore.eDCnt
        }
        mDCnt = if (localScore.mDCnt > remoteScore.mDCnt) {
            localScore.mDCnt
        } else {
            remoteScore.mDCnt
        }
        hDCnt = if (localScore.hDCnt > remoteScore.hDCnt) {
            localScore.hDCnt
        } else {
            remoteScore.hDCnt
        }

        //lose details
        eLCnt = if (localScore.eLCnt > remoteScore.eLCnt) {
            localScore.eLCnt
        } else {
            remoteScore.eLCnt
        }
        mLCnt = if (localScore.mLCnt > remoteScore.mLCnt) {
            localScore.mLCnt
        } else {
            remoteScore.mLCnt
        }
        hLCnt = if (localScore.hLCnt > remoteScore.hLCnt) {
            localScore.hLCnt
        } else {
            remoteScore.hLCnt
        }

        // Ratings merge like counts, so the higher one is kept. For example, local 1200 and remote
        // 1350 give 1350, even when the win counts came from the local copy.
        eRating = if (localScore.eRating > remoteScore.eRating) {
            localScore.eRating
        } else {
            remoteScore.eRating
        }
        mRating = if (localScore.mRating > remoteScore.mRating) {
            localScore.mRating
        } else {
            remoteScore.mRating
        }
        hRating = if (localScore.hRating > remoteScore.hRating) {
            localScore.hRating
        } else {
            remoteScore.hRating
        }
    }
}
