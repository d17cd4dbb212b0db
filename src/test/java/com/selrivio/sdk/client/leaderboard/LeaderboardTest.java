/*
 * Tests the leaderboard client and screen. submitScore must write the same totals to the lifetime,
 * monthly and weekly Firestore boards and to the device copy, and a score late in December must go
 * to week 1 of the next week-year. Board records with the same id must be equal in sets and lists.
 * The screen must order its three tabs by remote config and list each board highest first, and a
 * page must reload its list when its view is rebuilt. The rule resets SDK state before each test,
 * and each screen test signs in first; addPlayer seeds rows and shownPlayers reads the rendered
 * rows.
 */
package com.selrivio.sdk.client.leaderboard;

import static com.selrivio.sdk.SdkTestSupport.LIFETIME_BOARD;
import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.click;
import static com.selrivio.sdk.SdkTestSupport.document;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.firestore.FirebaseFirestore;
import com.selrivio.sdk.R;
import com.selrivio.sdk.SdkTestSupport;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.LeaderboardClient;
import com.selrivio.sdk.client.signin.SignInActivity;
import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.entity.WeeklyLeaderBoard;
import com.selrivio.sdk.utils.DateUtils;
import com.selrivio.sdk.utils.PrefDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    @Test
    public void submittedScoresReachTheThreeBoardsOnServerAndDevice() {
        LeaderboardClient leaderboard = SelriVioSDK.getInstance().leaderboardClient(app());
        // Not signed in: the score is dropped.
        leaderboard.submitScore(50, SDKGameResult.WIN);
        idle();

        // Sign-in comes after the first submit, so the 50 must appear in no total below; only the
        // later scores count, 10 + 4 + 0 = 14.
        User user = SdkTestSupport.signInWithGoogle(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // One score for each result, a win, a draw and a loss, so each of wCnt, dCnt and lCnt
        // should read 1.
        leaderboard.submitScore(10, SDKGameResult.WIN);
        leaderboard.submitScore(4, SDKGameResult.DRAW);
        leaderboard.submitScore(0, SDKGameResult.LOSE);
        idle();

        // Board paths are built from the SDK's server time, not from the device clock, so the test
        // uses the same source.
        Calendar now = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        // Weekly boards are keyed by getWeekYear and WEEK_OF_YEAR, monthly ones by YEAR and the
        // zero-based MONTH. The two years can differ in the days around the new year.
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), week = now.get(Calendar.WEEK_OF_YEAR), weekYear = now.getWeekYear();
        for (String path : Arrays.asList("player_db/leader_board/" + LIFETIME_BOARD + "/" + user.getUid(),
                "player_db/monthly_leader_board/mancala_monthly/" + year + "/" + month + "/" + user.getUid(),
                "player_db/weekly_leader_board/mancala_weekly/" + weekYear + "/" + week + "/" + user.getUid())) {
            Map<String, Object> board = document(path);
            // All three boards must hold the same totals: 14 points and one game of each result.
            assertEquals(path, 14L, ((Number) board.get("score")).longValue());
            assertEquals(path, 1L, ((Number) board.get("wCnt")).longValue());
            assertEquals(path, 1L, ((Number) board.get("dCnt")).longValue());
            assertEquals(path, 1L, ((Number) board.get("lCnt")).longValue());
            assertEquals(path, user.getPlayerName(), board.get("pName"));
        }
        // Read back from the device, the queue already emptied into the boards.
        LeaderBoardData lifetime = leaderboard.leaderBoardData(true);
        // The copy kept on the device must agree with the server: 14 points over 1 + 1 + 1 = 3
        // games.
        assertEquals(14L, lifetime.getScore());
        assertEquals(3, lifetime.getwCnt() + lifetime.getdCnt() + lifetime.getlCnt());
        assertEquals(14L, leaderboard.monthlyLeaderBoard(month, year).getScore());
        assertEquals(14L, leaderboard.weeklyLeaderBoard(week, weekYear).getScore());
        // (month + 1) % 12 picks a month with no scores and wraps 11 (December) to 0 (January).
        // That board must read 0, not fail.
        assertEquals(0L, leaderboard.monthlyLeaderBoard((month + 1) % 12, year).getScore());
    }

    @Test
    public void aScoreInTheLastDaysOfDecemberCountsForWeekOneOfTheNextYear() {
        LeaderboardClient leaderboard = SelriVioSDK.getInstance().leaderboardClient(app());
        User user = SdkTestSupport.signInWithGoogle(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // Calendar.getInstance uses the default zone and week rules. The chosen day falls in the
        // week that contains the next year's first day, so WEEK_OF_YEAR is 1 while YEAR is still
        // the old year.
        Calendar december30 = Calendar.getInstance();
        december30.set(2024, Calendar.DECEMBER, 30, 12, 0);
        // Saving the server time preference moves the SDK's clock to that day, and the submit
        // below is filed by it.
        PrefDao.saveLongVal(app(), "pref_server_time", december30.getTimeInMillis());
        leaderboard.submitScore(10, SDKGameResult.WIN);
        idle();

        Map<String, Object> board = document("player_db/weekly_leader_board/mancala_weekly/2025/1/" + user.getUid());
        assertEquals(10L, ((Number) board.get("score")).longValue());
        assertEquals(10L, leaderboard.weeklyLeaderBoard(1, 2025).getScore());
        // Nothing may be written under the calendar year with week 1, because that path would be
        // the board for the start of the old year.
        assertEquals(null, document("player_db/weekly_leader_board/mancala_weekly/2024/1/" + user.getUid()));
    }

    @Test
    public void recordsWithTheSameIdAreOneInSetsAndLists() {
        LeaderBoardData lifetime = new LeaderBoardData.Builder().id("board").score(1L).build();
        // The two records share an id but differ in score. The set must keep one of them, so
        // equals and hashCode have to ignore the score.
        assertEquals(1, new HashSet<>(Arrays.asList(lifetime, new LeaderBoardData.Builder().id("board").score(2L).build())).size());
        WeeklyLeaderBoard week = new WeeklyLeaderBoard.Builder().id("board").weekNum(3).year(2025).build();
        WeeklyLeaderBoard sameWeek = new WeeklyLeaderBoard.Builder().id("board").weekNum(3).year(2025).score(5L).build();
        // contains uses equals: a record with an added score must still count as the same week of
        // the same board.
        assertTrue(Arrays.asList(week).contains(sameWeek));
        assertEquals(1, new HashSet<>(Arrays.asList(week, sameWeek)).size());
    }

    /**
     * Seeds a board row straight into Firestore at boardPath/uid, without going through
     * submitScore, so the test sets each score exactly.
     */
    private static void addPlayer(String boardPath, String uid, String name, long score) {
        Map<String, Object> row = new HashMap<>();
        row.put("uId", uid);
        row.put("pName", name);
        row.put("img", "player_icons/icon1.png");
        row.put("score", score);
        FirebaseFirestore.getInstance().document(boardPath + "/" + uid).set(row);
    }

    /**
     * Returns each rendered row of a tab page as its rank and name. The page must already be
     * bound, or findViewHolderForAdapterPosition returns null and the lookup throws.
     */
    private static List<String> shownPlayers(LeaderboardActivity activity, int page) {
        ViewPager2 pager = activity.findViewById(R.id.vp_leaderboard);
        // The pager's own layout holds the page it scrolled to.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView list = pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.rv_leaders);
        // Laying the list out at a fixed size creates its rows before they are read.
        SdkTestSupport.layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.tv_rank)).getText() + " " + ((TextView) row.findViewById(R.id.tv_player)).getText());
        }
        return names;
    }

    @Test
    public void theThreeTabsListEachBoardHighestFirst() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The guest sign-in runs before any board path is built or any row is seeded.
        click(signIn, R.id.btnGuestLogin);
        Calendar now = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        String monthly = "player_db/monthly_leader_board/mancala_monthly/" + now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH);
        String weekly = "player_db/weekly_leader_board/mancala_weekly/" + now.get(Calendar.YEAR) + "/" + now.get(Calendar.WEEK_OF_YEAR);
        String lifetime = "player_db/leader_board/" + LIFETIME_BOARD;
        // The lifetime rows are seeded out of order (5, 50, 20), so the screen has to sort them to
        // 50, 20, 5.
        addPlayer(lifetime, "a", "Amy", 5);
        addPlayer(lifetime, "b", "Bob", 50);
        addPlayer(lifetime, "c", "Cid", 20);
        addPlayer(monthly, "a", "Amy", 7);
        addPlayer(monthly, "c", "Cid", 3);
        addPlayer(weekly, "b", "Bob", 1);

        // As the online hub does: startActivityForResult(leaderboardClient.leaderBoardIntent, 9004).
        LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class,
                SelriVioSDK.getInstance().leaderboardClient(app()).getLeaderBoardIntent()).setup().get();
        idle();

        // Tab order from remote config "leaderboard_tabs" [2,1,3]: monthly, lifetime, weekly.
        assertEquals(app().getString(R.string.leaderboard_monthly), ((TextView) activity.findViewById(R.id.tv_tab_1)).getText().toString());
        // Page 0 is the monthly tab: 7 ranks above 3.
        assertEquals(Arrays.asList("1 Amy", "2 Cid"), shownPlayers(activity, 0));

        // Tapping the second tab moves the pager to page 1, so that page is bound before it is
        // read.
        click(activity, R.id.tv_tab_2);
        assertEquals(app().getString(R.string.leaderboard_lifetime), ((TextView) activity.findViewById(R.id.tv_tab_2)).getText().toString());
        assertEquals(Arrays.asList("1 Bob", "2 Cid", "3 Amy"), shownPlayers(activity, 1));

        click(activity, R.id.tv_tab_3);
        // Only one player has a weekly score, so the third page has a single row.
        assertEquals(Arrays.asList("1 Bob"), shownPlayers(activity, 2));
    }

    @Test
    public void aPageWhoseViewIsMadeAgainShowsItsListAgain() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(signIn, R.id.btnGuestLogin);
        Calendar now = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        addPlayer("player_db/monthly_leader_board/mancala_monthly/" + now.get(Calendar.YEAR) + "/" + now.get(Calendar.MONTH), "a", "Amy", 7);
        LeaderboardActivity activity = Robolectric.buildActivity(LeaderboardActivity.class,
                SelriVioSDK.getInstance().leaderboardClient(app()).getLeaderBoardIntent()).setup().get();
        idle();

        // The first page's view goes and comes back, as from the back stack; the fragment stays.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so "f0"
        // is the first page.
        Fragment page = fragments.findFragmentByTag("f0");
        // Detach destroys the fragment's view but keeps the fragment, and attach builds a new view
        // that must load its list again. commitNow applies each step at once, in this order.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        idle();

        RecyclerView list = page.getView().findViewById(R.id.rv_leaders);
        // The one seeded row and a hidden progress bar show that the rebuilt view finished loading
        // rather than waiting forever.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.pb_loading).getVisibility());
    }
}
