/*
 * Gives game code one entry point for leaderboard work: it builds intents for the leaderboard and
 * match-result screens, reads the signed-in user's lifetime, monthly and weekly records from local
 * storage through ScoreManagerDao, and records and uploads scores. A submitted score is first
 * stored as three pending rows, one per board kind. Each board is then reconciled with its
 * Firestore document: the server copy is fetched, and a local copy with unsynced changes replaces
 * it. Pending rows and guest data are folded in, and the result is pushed back and cached. Board
 * ids come from the SDK client's per-variant lookups. The overloads without a variant use the
 * client's default variant. A per-board "pref_force_sync_leaderboard_" flag forces a sync and is
 * cleared when one finishes. All network work is asynchronous, and outcomes reach the optional
 * callback.
 */
package com.selrivio.sdk.client;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.LeaderboardCallback;
import com.selrivio.sdk.client.leaderboard.LeaderboardActivity;
import com.selrivio.sdk.client.matchresult.OnlineMatchResultActivity;
import com.selrivio.sdk.dao.ScoreManagerDao;
import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.MonthlyLeaderBoard;
import com.selrivio.sdk.entity.OnlinePendingScore;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.entity.WeeklyLeaderBoard;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.DateUtils;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Keeps no board data of its own. Every read goes to ScoreManagerDao, and every call re-reads the
 * SDK singleton for the current user, so the user signed in at call time is the one whose records
 * are used.
 */
public class LeaderboardClient implements Client {
    /**
     * Used for the login check, for building intents and for reading the force-sync flag. The flag
     * is written through the SDK's application context instead.
     */
    private Context context;
    /**
     * Optional and null when built with the one-argument constructor. Every use is null-checked,
     * so sync results are then only logged. It is called from Firestore completion listeners. One
     * submitScore can fire it several times: once for the lifetime board and once per synced month
     * and week record.
     */
    private LeaderboardCallback callback;

    /**
     * Without a callback, sync outcomes from this client are only logged.
     */
    public LeaderboardClient(Context context) {
        this.context = context;
    }

    public LeaderboardClient(Context context, LeaderboardCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The default variant is resolved at call time, not at construction, then passed on to the
     * variant overload.
     */
    public Intent getLeaderBoardIntent() {
        return getLeaderBoardIntent(SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    public Intent getMatchResultsIntent() {
        return getMatchResultsIntent(SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Only the variant travels on the intent, under the "game_variant" extra; no board id or user
     * is attached.
     */
    public Intent getLeaderBoardIntent(int gameVariant) {
        Intent intent = new Intent(context, LeaderboardActivity.class);
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    /**
     * Same "game_variant" extra key as the leaderboard intent, aimed at the match-result activity.
     */
    public Intent getMatchResultsIntent(int gameVariant) {
        Intent intent = new Intent(context, OnlineMatchResultActivity.class);
        intent.putExtra("game_variant", gameVariant);
        return intent;
    }

    /**
     * Delegates with the SDK client's default variant.
     */
    public LeaderBoardData leaderBoardData(boolean includePendingScore) {
        return leaderBoardData(includePendingScore, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * Returns null only when no user is signed in; otherwise it never returns null, because a
     * missing local row becomes a zero-filled record with the user's id, name and image. It reads
     * local storage only, so server changes show up only after a sync has cached them. With
     * includePendingScore, queued scores not yet folded in by a sync are applied to the returned
     * object, and this method writes nothing back.
     */
    public LeaderBoardData leaderBoardData(boolean includePendingScore, int gameVariant) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return null;
        }
        String leaderBoardId = SelriVioSDK.getInstance().getClient().leaderboardId(gameVariant);
        LeaderBoardData leaderBoardData = ScoreManagerDao.getLeaderBoardData(user.getUid(), leaderBoardId);
        if (leaderBoardData == null) {
            leaderBoardData = buildEmptyLifeTimeLeaderboard(leaderBoardId, user);
        }
        if (includePendingScore) {
            // All pending rows for the lifetime id count, whatever week or month they are stamped
            // with.
            List<OnlinePendingScore> pendingScores = ScoreManagerDao.getUserOnlineScoreUpSync(leaderBoardId);
            if (pendingScores.size() > 0) {
                for (OnlinePendingScore onlinePendingScore : pendingScores) {
                    leaderBoardData.consume(onlinePendingScore);
                }
            }
        }
        return leaderBoardData;
    }

    public MonthlyLeaderBoard monthlyLeaderBoard(int month, int year) {
        return monthlyLeaderBoard(month, year, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * month uses Calendar.MONTH numbering, as stored by submitScore, so March is 2. Unlike the
     * lifetime read, pending scores are never applied here. A just-submitted score appears only
     * after syncMonthlyLeaderboard has consumed it.
     */
    public MonthlyLeaderBoard monthlyLeaderBoard(int month, int year, int gameVariant) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return null;
        }
        String leaderBoardId = SelriVioSDK.getInstance().getClient().monthlyLeaderboardId(gameVariant);
        MonthlyLeaderBoard monthlyLeaderBoard = ScoreManagerDao.getMonthlyLeaderBoard(user.getUid(), leaderBoardId, month, year);
        if (monthlyLeaderBoard == null) {
            monthlyLeaderBoard = buildEmptyMonthlyLeaderBoard(leaderBoardId, user, month, year);
        }
        return monthlyLeaderBoard;
    }

    /**
     * Submits against the SDK client's default variant.
     */
    public void submitScore(int score, SDKGameResult result) {
        submitScore(SelriVioSDK.getInstance().getClient().defaultGameVariant(), score, result);
    }

    /**
     * Returns silently, dropping the score, when the game service reports no login. Otherwise the
     * score is queued as one pending row per board kind, then all three syncs start; they run
     * asynchronously and may finish in any order. Exceptions while queuing or starting a sync are
     * logged and swallowed, so the caller sees no error. Rows inserted before such an exception
     * stay queued, and checkForLeaderboardUpSyncDownSync picks them up because pending rows alone
     * trigger a sync there.
     */
    public void submitScore(int gameVariant, int score, SDKGameResult result) {
        if (!GameServiceUtils.isLoggedIn(context)) {
            return;
        }
        String leaderBoard=SelriVioSDK.getInstance().getClient().leaderboardId(gameVariant);
        String weeklyLeaderBoard=SelriVioSDK.getInstance().getClient().weeklyLeaderboardId(gameVariant);
        String monthlyLeaderBoard=SelriVioSDK.getInstance().getClient().monthlyLeaderboardId(gameVariant);
        try {
            // Period buckets follow server time rather than the device clock. All three rows share
            // this one Calendar, so they get the same week, month (zero-based), year and
            // timestamp; only the weekly row takes the year its week belongs to (late December can
            // be week 1 of the next year).
            Calendar calendar = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
            ScoreManagerDao.insertScoreUpsync(null, new OnlinePendingScore(leaderBoard, score, result, calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), calendar.getTimeInMillis()));
            ScoreManagerDao.insertScoreUpsync(null, new OnlinePendingScore(weeklyLeaderBoard, score, result, calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.MONTH), calendar.getWeekYear(), calendar.getTimeInMillis()));
            ScoreManagerDao.insertScoreUpsync(null, new OnlinePendingScore(monthlyLeaderBoard, score, result, calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR), calendar.getTimeInMillis()));
            // The syncs start only after all three inserts, because each sync reads its pending
            // rows back from storage. Each call only starts a Firestore read and returns at once.
            syncLifeTimeLeaderboard(leaderBoard);
            syncMonthlyLeaderboard(monthlyLeaderBoard);
            syncWeeklyLeaderboard(weeklyLeaderBoard);
        } catch (Exception ex) {
            SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
        }
    }

    public WeeklyLeaderBoard weeklyLeaderBoard(int weekNum, int year) {
        return weeklyLeaderBoard(weekNum, year, SelriVioSDK.getInstance().getClient().defaultGameVariant());
    }

    /**
     * weekNum is Calendar.WEEK_OF_YEAR and year is the week-year, the same pair that submitScore
     * stamps on weekly rows. A late-December date in week 1 is therefore looked up as week 1 of
     * the following year. Pending scores are not applied, as in the monthly read.
     */
    public WeeklyLeaderBoard weeklyLeaderBoard(int weekNum, int year, int gameVariant) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return null;
        }
        String leaderBoardId = SelriVioSDK.getInstance().getClient().weeklyLeaderboardId(gameVariant);
        WeeklyLeaderBoard weeklyLeaderBoard = ScoreManagerDao.getWeeklyLeaderBoard(user.getUid(), leaderBoardId, weekNum, year);
        if (weeklyLeaderBoard == null) {
            weeklyLeaderBoard = buildEmptyWeeklyLeaderBoard(leaderBoardId, user, weekNum, year);
        }
        return weeklyLeaderBoard;
    }

    /**
     * Placeholder for when neither local storage nor the server has a record. Counters start at
     * zero and the profile fields come from the current user, so pending scores and guest data can
     * be applied to a fresh record.
     */
    private LeaderBoardData buildEmptyLifeTimeLeaderboard(String leaderBoardId, User user) {
        return new LeaderBoardData.Builder().id(leaderBoardId)
            .uId(user.getUid())
            .pName(user.getPlayerName())
            .img(user.getPlayerImg())
            .score(0L)
            .wCnt(0)
            .lCnt(0)
            .dCnt(0)
            .build();
    }

    /**
     * Same zero-filled record, tagged with the month and year so it lines up with the monthly
     * document being synced.
     */
    private MonthlyLeaderBoard buildEmptyMonthlyLeaderBoard(String leaderBoardId, User user, int month, int year) {
        return new MonthlyLeaderBoard.Builder().id(leaderBoardId)
            .uId(user.getUid())
            .pName(user.getPlayerName())
            .img(user.getPlayerImg())
            .score(0L)
                .wCnt(0)
                .lCnt(0)
                .dCnt(0)
            .month(month)
            .year(year)
            .build();
    }

    /**
     * Zero-filled weekly record, tagged with the week number and the week-year it was asked for.
     */
    private WeeklyLeaderBoard buildEmptyWeeklyLeaderBoard(String leaderBoardId, User user, int week, int year) {
        return new WeeklyLeaderBoard.Builder().id(leaderBoardId)
            .uId(user.getUid())
            .pName(user.getPlayerName())
            .img(user.getPlayerImg())
            .score(0L)
                .wCnt(0)
                .lCnt(0)
                .dCnt(0)
            .weekNum(week)
            .year(year)
            .build();
    }


    /**
     * Reconciles one lifetime record with its Firestore document. After the server read completes,
     * the listener picks the server or local copy, folds in pending scores, merges guest data and
     * refreshes profile fields. It uploads only if one of these marked the record pending. Each
     * change saves the record locally with the pending flag set before any upload, so a failed
     * upload leaves it queued for retry. The callback gets the final record, or null when none
     * exists. It does nothing, with no callback, when no user is signed in.
     */
    private void syncLifeTimeLeaderboard(String leaderBoardId) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return;
        }
        try {
            DocumentReference dbRef = SDKRemoteDatabaseHelper.leaderBoardRecord(leaderBoardId, user.getUid());
            // Source can be CACHE, SERVER, or DEFAULT.
            dbRef.get(Source.SERVER)
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            // Exceptions inside this listener, for example from toObject or from
                            // the local store, are caught at the end and reported through
                            // onFailure.
                            try {
                                // Source.SERVER makes the read fail instead of falling back to the
                                // cache when offline. An unreachable server therefore ends in the
                                // else branch, and nothing local is changed.
                                if (task.isSuccessful()) {
                                    DocumentSnapshot doc = task.getResult();
                                    // Stays null when the server has no document yet, for example
                                    // on the first sync for this user.
                                    LeaderBoardData leaderBoardData = null;
                                    if (doc != null && doc.exists()) {
                                        leaderBoardData = doc.toObject(LeaderBoardData.class);
                                    }

                                    // The local row for the same user and id, which may hold
                                    // changes that never reached the server.
                                    LeaderBoardData leaderBoardDataFromDb = ScoreManagerDao.getLeaderBoardData(user.getUid(), leaderBoardId);

                                    // The local copy replaces the server copy when it has unsynced
                                    // changes or when the server has none. If the server says 500
                                    // and the local row says 450 but is not pending, 500 is kept
                                    // and cached below. If the local 450 row is pending, 450 is
                                    // used and pushed.
                                    if (leaderBoardDataFromDb != null && (leaderBoardDataFromDb.upSyncPending() || leaderBoardData == null)) {
                                        leaderBoardData = leaderBoardDataFromDb;
                                    }
                                    //Now check for any upsync data
                                    List<OnlinePendingScore> pendingScores = ScoreManagerDao.getUserOnlineScoreUpSync(leaderBoardId);
                                    // The rows are deleted once consumed. The combined record is
                                    // then saved marked pending, so the scores live on in it if
                                    // the upload below fails.
                                    if (pendingScores.size() > 0) {
                                        // A null record here means neither side had one, so the
                                        // pending scores start from zeros.
                                        if (leaderBoardData == null) {
                                            leaderBoardData = buildEmptyLifeTimeLeaderboard(leaderBoardId, user);
                                        }
                                        for (OnlinePendingScore onlinePendingScore : pendingScores) {
                                            leaderBoardData.consume(onlinePendingScore);
                                        }
                                        //Delete the consumed pending scores
                                        ScoreManagerDao.deleteUpSyncData(null, leaderBoardId);
                                        leaderBoardData.setUpSyncPending(true);
                                        ScoreManagerDao.insertLeaderBoardData(null, leaderBoardData);
                                    }

                                    //Now check if any guest data is pending to migrate
                                    LeaderBoardData guestLeaderBoardData = ScoreManagerDao.getGuestLeaderBoardDataToMigrate(user.getUid(), leaderBoardId);
                                    if (guestLeaderBoardData != null) {
                                        if (leaderBoardData == null) {
                                            leaderBoardData = buildEmptyLifeTimeLeaderboard(leaderBoardId, user);
                                        }
                                        // Merging happens after the pending scores are consumed,
                                        // so the saved record holds both.
                                        leaderBoardData.merge(guestLeaderBoardData);
                                        ScoreManagerDao.deleteLeaderBoardData(null, guestLeaderBoardData.getuId(), leaderBoardId);
                                        leaderBoardData.setUpSyncPending(true);
                                        ScoreManagerDao.insertLeaderBoardData(null, leaderBoardData);
                                    }
                                    //If profile changed
                                    if (leaderBoardData != null && (!user.getPlayerName().equals(leaderBoardData.getpName()) || !user.getPlayerImg().equals(leaderBoardData.getImg()))) {
                                        leaderBoardData.setpName(user.getPlayerName());
                                        leaderBoardData.setImg(user.getPlayerImg());
                                        leaderBoardData.setUpSyncPending(true);
                                        ScoreManagerDao.insertLeaderBoardData(null, leaderBoardData);
                                    }
                                    // Null only when there was no server document, no local row,
                                    // no pending rows and no guest data.
                                    if (leaderBoardData != null) {
                                        if (leaderBoardData.upSyncPending()) {
                                            // The flag is cleared before the write so the copy
                                            // cached on success reads as synced. On failure, the
                                            // local row saved earlier still carries true, and
                                            // checkForLeaderboardUpSyncDownSync will retry it.
                                            leaderBoardData.setUpSyncPending(false);
                                            // A separate variable is needed because
                                            // leaderBoardData is reassigned above and so cannot be
                                            // captured by the listener.
                                            LeaderBoardData leaderBoardDataToPush = leaderBoardData;
                                            dbRef.set(leaderBoardData)
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            // The pushed record is cached and the force flag
                                                            // cleared only after the server has accepted the
                                                            // write.
                                                            ScoreManagerDao.insertLeaderBoardData(null, leaderBoardDataToPush);
                                                            PrefDao.saveBooleanValue(
                                                                    SelriVioSDK.getInstance().getAppContext(),
                                                                    "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                            if (callback != null) {
                                                                callback.onComplete(leaderBoardDataToPush);
                                                            }
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), e);
                                                            if (callback != null) {
                                                                callback.onFailure();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // Nothing changed locally, so the chosen record is
                                            // cached as is. This is how changes made on the server
                                            // reach the local reads above.
                                            ScoreManagerDao.insertLeaderBoardData(null, leaderBoardData);
                                            PrefDao.saveBooleanValue(
                                                    SelriVioSDK.getInstance().getAppContext(),
                                                    "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                            if (callback != null) {
                                                callback.onComplete(leaderBoardData);
                                            }
                                        }
                                    } else {
                                        // No record exists anywhere; the callback is told so with
                                        // null.
                                        if (callback != null) {
                                            PrefDao.saveBooleanValue(
                                                    SelriVioSDK.getInstance().getAppContext(),
                                                    "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                            callback.onComplete(null);
                                        }
                                    }
                                } else {
                                    // The server read failed, including when offline. Pending rows
                                    // and the force flag are left untouched for a later retry.
                                    SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), task.getException());
                                    if (callback != null)
                                        callback.onFailure();
                                }
                            } catch (Exception ex) {
                                SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
                                if (callback != null)
                                    callback.onFailure();
                            }
                        }
                    });
        } catch (Exception ex) {
            // Covers failures while resolving the document or starting the read, before any
            // listener runs.
            SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
            if (callback != null)
                callback.onFailure();
        }
    }

    /**
     * Runs the lifetime sync's steps for each month that has local unsynced changes, plus the
     * current month when the force flag is set. Each month gets its own server read and listener,
     * so the callback fires once per month, always with null instead of the record. The force flag
     * is cleared only when the current month finishes, so syncing only older months leaves it set.
     */
    private void syncMonthlyLeaderboard(String leaderBoardId) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return;
        }
        // Server time, not the device clock, decides which month is current; month is zero-based
        // like the stored rows.
        Calendar calendar = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);

        // Pairs are (month, year). android.util.Pair compares both members, so adding the current
        // month when it is already pending adds no duplicate.
        Set<Pair<Integer, Integer>> monthList = ScoreManagerDao.getUpSyncPendingMonthSet(user.getUid(), leaderBoardId);
        if (PrefDao.getBooleanValue(context, "pref_force_sync_leaderboard_" + leaderBoardId)) {
            monthList.add(new Pair<>(month, year));
        }
        // Each month starts its own read inside its own try, so a failure for one month does not
        // stop the others.
        for (final Pair<Integer, Integer> monthYearPair : monthList) {
            try {
                DocumentReference dbRef = SDKRemoteDatabaseHelper.monthlyLeaderBoardRecord(leaderBoardId, user.getUid(), monthYearPair.first, monthYearPair.second);
                // Source can be CACHE, SERVER, or DEFAULT.
                dbRef.get(Source.SERVER)
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot doc = task.getResult();
                                        MonthlyLeaderBoard monthlyLeaderBoard = null;
                                        if (doc != null && doc.exists()) {
                                            monthlyLeaderBoard = doc.toObject(MonthlyLeaderBoard.class);
                                        }
                                        MonthlyLeaderBoard leaderBoardDataFromDb = ScoreManagerDao.getMonthlyLeaderBoard(user.getUid(), leaderBoardId, monthYearPair.first, monthYearPair.second);
                                        // Only rows stamped with this month and year are consumed.
                                        // A score therefore counts toward the month that was
                                        // current at submit time, even if the sync runs after the
                                        // month has changed.
                                        List<OnlinePendingScore> pendingScores = ScoreManagerDao.getUserOnlineScoreUpSyncForMonth(leaderBoardId, monthYearPair.first, monthYearPair.second);
                                        // Same choice rule as the lifetime sync: the local copy
                                        // wins when it is pending or when the server has no
                                        // document.
                                        if (leaderBoardDataFromDb != null && (leaderBoardDataFromDb.upSyncPending() || monthlyLeaderBoard == null)) {
                                            monthlyLeaderBoard = leaderBoardDataFromDb;
                                        }
                                        if (pendingScores.size() > 0) {
                                            if (monthlyLeaderBoard == null) {
                                                monthlyLeaderBoard = buildEmptyMonthlyLeaderBoard(leaderBoardId, user, monthYearPair.first, monthYearPair.second);
                                            }
                                            for (OnlinePendingScore onlinePendingScore : pendingScores) {
                                                monthlyLeaderBoard.consume(onlinePendingScore);
                                            }
                                            ScoreManagerDao.deleteUpSyncDataForMonth(null, leaderBoardId, monthYearPair.first, monthYearPair.second);
                                            monthlyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertMonthlyLeaderBoard(null, monthlyLeaderBoard);
                                        }

                                        //Now check if any guest data is pending to migrate
                                        MonthlyLeaderBoard guestMonthlyLeaderBoard = ScoreManagerDao.getGuestMonthlyLeaderBoardToMigrate(user.getUid(), leaderBoardId, monthYearPair.first, monthYearPair.second);
                                        if (guestMonthlyLeaderBoard != null) {
                                            if (monthlyLeaderBoard == null) {
                                                monthlyLeaderBoard = buildEmptyMonthlyLeaderBoard(leaderBoardId, user, monthYearPair.first, monthYearPair.second);
                                            }
                                            monthlyLeaderBoard.merge(guestMonthlyLeaderBoard);
                                            ScoreManagerDao.deleteMonthlyLeaderBoard(null, guestMonthlyLeaderBoard.getuId(), leaderBoardId);
                                            monthlyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertMonthlyLeaderBoard(null, monthlyLeaderBoard);
                                        }
                                        //If profile changed, update the current month's record
                                        if (monthlyLeaderBoard != null && monthYearPair.first == month && monthYearPair.second == year && (!user.getPlayerName().equals(monthlyLeaderBoard.getpName()) || !user.getPlayerImg().equals(monthlyLeaderBoard.getImg()))) {
                                            monthlyLeaderBoard.setpName(user.getPlayerName());
                                            monthlyLeaderBoard.setImg(user.getPlayerImg());
                                            monthlyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertMonthlyLeaderBoard(null, monthlyLeaderBoard);
                                        }

                                        if (monthlyLeaderBoard != null) {
                                            if (monthlyLeaderBoard.upSyncPending()) {
                                                // Cleared before the write for the same reason as in
                                                // the lifetime sync; a failed upload leaves the
                                                // local row marked pending.
                                                monthlyLeaderBoard.setUpSyncPending(false);
                                                MonthlyLeaderBoard leaderBoardDataToPush = monthlyLeaderBoard;
                                                dbRef.set(monthlyLeaderBoard)
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                ScoreManagerDao.insertMonthlyLeaderBoard(null, leaderBoardDataToPush);
                                                                // Only the current month's completion clears the
                                                                // force flag, since that flag is what added the
                                                                // current month to the set.
                                                                if (monthYearPair.first == month && monthYearPair.second == year) {
                                                                    PrefDao.saveBooleanValue(
                                                                            SelriVioSDK.getInstance().getAppContext(),
                                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                                }
                                                                if (callback != null) {
                                                                    callback.onComplete(null);
                                                                }
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception e) {
                                                                SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), e);
                                                                if (callback != null)
                                                                    callback.onFailure();
                                                            }
                                                        });
                                            } else {
                                                // Caches the chosen record unchanged, bringing
                                                // server-side values for this month into local
                                                // storage.
                                                ScoreManagerDao.insertMonthlyLeaderBoard(null, monthlyLeaderBoard);
                                                if (monthYearPair.first == month && monthYearPair.second == year) {
                                                    PrefDao.saveBooleanValue(
                                                            SelriVioSDK.getInstance().getAppContext(),
                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                }
                                                if (callback != null) {
                                                    callback.onComplete(null);
                                                }
                                            }
                                        } else {
                                            if (callback != null) {
                                                if (monthYearPair.first == month && monthYearPair.second == year) {
                                                    PrefDao.saveBooleanValue(
                                                            SelriVioSDK.getInstance().getAppContext(),
                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                }
                                                callback.onComplete(null);
                                            }
                                        }
                                    } else {
                                        // Reported per month; the other months in the set carry on
                                        // independently.
                                        SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), task.getException());
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                } catch (Exception ex) {
                                    SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
                                    if (callback != null)
                                        callback.onFailure();
                                }
                            }
                        });
            } catch (Exception ex) {
                SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
                if (callback != null)
                    callback.onFailure();
            }
        }
    }

    /**
     * Weekly counterpart of the monthly sync, keyed by (week, week-year) pairs. The force flag
     * adds the current week and is cleared only when that week finishes. The callback fires once
     * per week with null.
     */
    private void syncWeeklyLeaderboard(String leaderBoardId) {
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return;
        }
        Calendar calendar = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        // getWeekYear pairs with WEEK_OF_YEAR the same way submitScore stamps weekly rows, so the
        // current-week pair matches those rows across the year boundary.
        final int currentYear = calendar.getWeekYear();
        final int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        // Pairs are (week, week-year) for weeks whose local records have unsynced changes.
        Set<Pair<Integer, Integer>> weekList = ScoreManagerDao.getUpSyncPendingWeekSet(user.getUid(), leaderBoardId);
        if (PrefDao.getBooleanValue(context, "pref_force_sync_leaderboard_" + leaderBoardId)) {
            weekList.add(new Pair<>(currentWeek, currentYear));
        }
        for (final Pair<Integer, Integer> weekYearPair : weekList) {
            try {
                DocumentReference dbRef = SDKRemoteDatabaseHelper.weeklyLeaderBoardRecord(leaderBoardId, user.getUid(), weekYearPair.first, weekYearPair.second);
                dbRef.get(Source.SERVER)
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                try {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot doc = task.getResult();
                                        WeeklyLeaderBoard weeklyLeaderBoard = null;
                                        if (doc != null && doc.exists()) {
                                            weeklyLeaderBoard = doc.toObject(WeeklyLeaderBoard.class);
                                        }
                                        WeeklyLeaderBoard leaderBoardDataFromDb = ScoreManagerDao.getWeeklyLeaderBoard(user.getUid(), leaderBoardId, weekYearPair.first, weekYearPair.second);
                                        // Only rows stamped with this week and week-year are
                                        // consumed, so a score counts toward the week it was
                                        // submitted in.
                                        List<OnlinePendingScore> pendingScores = ScoreManagerDao.getUserOnlineScoreUpSyncForWeek(leaderBoardId, weekYearPair.first, weekYearPair.second);
                                        // The local copy wins when it is pending or when the
                                        // server has no document, as in the other syncs.
                                        if (leaderBoardDataFromDb != null && (leaderBoardDataFromDb.upSyncPending() || weeklyLeaderBoard == null)) {
                                            weeklyLeaderBoard = leaderBoardDataFromDb;
                                        }
                                        if (pendingScores.size() > 0) {
                                            if (weeklyLeaderBoard == null) {
                                                weeklyLeaderBoard = buildEmptyWeeklyLeaderBoard(leaderBoardId, user, weekYearPair.first, weekYearPair.second);
                                            }
                                            for (OnlinePendingScore onlinePendingScore : pendingScores) {
                                                weeklyLeaderBoard.consume(onlinePendingScore);
                                            }
                                            ScoreManagerDao.deleteUpSyncDataForWeek(null, leaderBoardId, weekYearPair.first, weekYearPair.second);
                                            weeklyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertWeeklyLeaderBoard(null, weeklyLeaderBoard);
                                        }

                                        //Now check if any guest data is pending to migrate
                                        WeeklyLeaderBoard guestWeeklyLeaderBoard = ScoreManagerDao.getGuestWeeklyLeaderBoardToMigrate(user.getUid(), leaderBoardId, weekYearPair.first, weekYearPair.second);
                                        if (guestWeeklyLeaderBoard != null) {
                                            if (weeklyLeaderBoard == null) {
                                                weeklyLeaderBoard = buildEmptyWeeklyLeaderBoard(leaderBoardId, user, weekYearPair.first, weekYearPair.second);
                                            }
                                            weeklyLeaderBoard.merge(guestWeeklyLeaderBoard);
                                            ScoreManagerDao.deleteWeeklyLeaderBoard(null, guestWeeklyLeaderBoard.getuId(), leaderBoardId);
                                            weeklyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertWeeklyLeaderBoard(null, weeklyLeaderBoard);
                                        }
                                        //If profile changed, update the current week's record
                                        if (weeklyLeaderBoard != null && weekYearPair.first == currentWeek && weekYearPair.second == currentYear && (!user.getPlayerName().equals(weeklyLeaderBoard.getpName()) || !user.getPlayerImg().equals(weeklyLeaderBoard.getImg()))) {
                                            weeklyLeaderBoard.setpName(user.getPlayerName());
                                            weeklyLeaderBoard.setImg(user.getPlayerImg());
                                            weeklyLeaderBoard.setUpSyncPending(true);
                                            ScoreManagerDao.insertWeeklyLeaderBoard(null, weeklyLeaderBoard);
                                        }
                                        if (weeklyLeaderBoard != null) {
                                            if (weeklyLeaderBoard.upSyncPending()) {
                                                // Cleared before the write; on failure the local row
                                                // saved above stays marked pending for the next
                                                // check.
                                                weeklyLeaderBoard.setUpSyncPending(false);
                                                WeeklyLeaderBoard leaderBoardDataToPush = weeklyLeaderBoard;
                                                dbRef.set(weeklyLeaderBoard)
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                ScoreManagerDao.insertWeeklyLeaderBoard(null, leaderBoardDataToPush);
                                                                // Only finishing the current week clears the force
                                                                // flag.
                                                                if (weekYearPair.first == currentWeek && weekYearPair.second == currentYear) {
                                                                    PrefDao.saveBooleanValue(
                                                                            SelriVioSDK.getInstance().getAppContext(),
                                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                                }
                                                                if (callback != null) {
                                                                    callback.onComplete(null);
                                                                }
                                                            }
                                                        })
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(Exception e) {
                                                                SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), e);
                                                                if (callback != null)
                                                                    callback.onFailure();
                                                            }
                                                        });
                                            } else {
                                                // Caches the chosen record unchanged so local weekly
                                                // reads reflect the server.
                                                ScoreManagerDao.insertWeeklyLeaderBoard(null, weeklyLeaderBoard);
                                                if (weekYearPair.first == currentWeek && weekYearPair.second == currentYear) {
                                                    PrefDao.saveBooleanValue(
                                                            SelriVioSDK.getInstance().getAppContext(),
                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                }
                                                if (callback != null) {
                                                    callback.onComplete(null);
                                                }
                                            }
                                        } else {
                                            if (callback != null) {
                                                if (weekYearPair.first == currentWeek && weekYearPair.second == currentYear) {
                                                    PrefDao.saveBooleanValue(
                                                            SelriVioSDK.getInstance().getAppContext(),
                                                            "pref_force_sync_leaderboard_" + leaderBoardId, false);
                                                }
                                                callback.onComplete(null);
                                            }
                                        }
                                    } else {
                                        SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), task.getException());
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                } catch (Exception ex) {
                                    SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
                                    if (callback != null)
                                        callback.onFailure();
                                }
                            }
                        });
            } catch (Exception ex) {
                SDKLoggingHelper.logException(LeaderboardClient.class.getSimpleName(), ex);
                if (callback != null)
                    callback.onFailure();
            }
        }
    }

    /**
     * Entry point for background reconciliation. For every configured board id, it starts a sync
     * only when the force flag is set, the local record has unsynced changes, or pending score
     * rows exist for that id. It does nothing when the game service reports no login or no user is
     * signed in. Lifetime boards are started first, then monthly, then weekly, but each sync
     * completes asynchronously.
     */
    public void checkForLeaderboardUpSyncDownSync() {
        if (!GameServiceUtils.isLoggedIn(context)) {
            return;
        }
        User user = SelriVioSDK.getInstance().getUser();
        if (user == null) {
            return;
        }
        for (String leaderBoardId : SelriVioSDK.getInstance().getClient().lifeTimeLeaderboardIds()) {
            LeaderBoardData leaderBoardData = ScoreManagerDao.getLeaderBoardData(user.getUid(), leaderBoardId);
            // Pending score rows alone trigger a sync. This covers scores queued by a submitScore
            // whose syncs never started or never finished.
            boolean isUpSyncPending = ScoreManagerDao.isUserOnlineScoreUpSyncPending(leaderBoardId);
            if (PrefDao.getBooleanValue(context, "pref_force_sync_leaderboard_" + leaderBoardId) || (leaderBoardData != null && leaderBoardData.upSyncPending()) || isUpSyncPending) {
                syncLifeTimeLeaderboard(leaderBoardId);
            }
        }

        for (String leaderBoardId : SelriVioSDK.getInstance().getClient().monthlyLeaderboardIds()) {
            // These checks cover every month of this id; which months are actually synced is
            // decided inside syncMonthlyLeaderboard.
            if (PrefDao.getBooleanValue(context, "pref_force_sync_leaderboard_" + leaderBoardId) || ScoreManagerDao.isMonthlyLeaderBoardUpSyncPending(user.getUid(), leaderBoardId) || ScoreManagerDao.isUserOnlineScoreUpSyncPending(leaderBoardId)) {
                syncMonthlyLeaderboard(leaderBoardId);
            }
        }

        for (String leaderBoardId : SelriVioSDK.getInstance().getClient().weeklyLeaderboardIds()) {
            // Same three triggers as the monthly boards; syncWeeklyLeaderboard decides which weeks
            // to sync.
            if (PrefDao.getBooleanValue(context, "pref_force_sync_leaderboard_" + leaderBoardId) || ScoreManagerDao.isWeeklyLeaderBoardUpSyncPending(user.getUid(), leaderBoardId) || ScoreManagerDao.isUserOnlineScoreUpSyncPending(leaderBoardId)) {
                syncWeeklyLeaderboard(leaderBoardId);
            }
        }
    }
}
