/*
 * Records four online matches for a guest player, then opens the match history screen and checks
 * its totals and rows. The played helper stores each match on the device and submits its points to
 * the leaderboard, as the game does after a match. The screen must show the win, draw and loss
 * counts with their shares of all matches, and one row per match, newest first, each with a result
 * line and an optional status line.
 */
package com.selrivio.sdk.client.matchresult;

import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.click;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.SdkTestSupport;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.LeaderboardClient;
import com.selrivio.sdk.client.signin.SignInActivity;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.OnlineMatchResult;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.SDKGameResultMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchHistoryTest {

    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    /** What the game records after an online match (OnlineGamePlayActivity), and the score it submits. */
    private static void played(String opponent, SDKGameResult result, SDKGameResultMethod method, int mine, int theirs, int points) {
        // Stores the match on the device. The row text checked later comes from these fields: both
        // scores, the result, how the match ended and the points won.
        PlayerDao.insertOnlineMatchResult(null, new OnlineMatchResult.Builder().opponentPlayerId(opponent)
                .opponentImg("player_icons/icon2.png").playerScore(mine).opponentScore(theirs).gameResult(result)
                .gameResultMethod(method).pointsWon(points).opponentTotalScore(100)
                .gameVariant(SelriVioSDK.getInstance().getClient().defaultGameVariant())
                .matchTime(System.currentTimeMillis()).build());
        // The points also go to the leaderboard, so each recorded match is scored as well.
        SelriVioSDK.getInstance().leaderboardClient(app()).submitScore(points, result);
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRecordedMatchesWithWinsDrawsAndLossesSummed() {
        // The guest sign-in comes first, so every match and score below belongs to a signed-in
        // user.
        click(Robolectric.buildActivity(SignInActivity.class).setup().get(), R.id.btnGuestLogin);
        played("Bob", SDKGameResult.WIN, SDKGameResultMethod.NORMAL, 30, 18, 12);
        // A win because the opponent left, with the lower score 10-12, must show the opponent-left
        // status and no score line.
        played("Cid", SDKGameResult.WIN, SDKGameResultMethod.OPPONENT_LEFT, 10, 12, 12);
        played("Dee", SDKGameResult.LOSE, SDKGameResultMethod.NORMAL, 20, 28, 0);
        played("Eve", SDKGameResult.DRAW, SDKGameResultMethod.NORMAL, 24, 24, 5);

        // As the online hub does: startActivityForResult(onlineMatchResultClient.matchResultsIntent, 9008).
        OnlineMatchResultActivity activity = Robolectric.buildActivity(OnlineMatchResultActivity.class,
                SelriVioSDK.getInstance().onlineMatchResultClient(app()).getMatchResultsIntent()).setup().get();
        idle();

        // Four matches: 2 wins are 2 / 4 = 50.0%, and the one draw and the one loss are 25.0%
        // each.
        assertEquals("2(50.0%)", text(activity.getWindow().getDecorView(), R.id.tv_win_desc));
        assertEquals("1(25.0%)", text(activity.getWindow().getDecorView(), R.id.tv_draw_desc));
        assertEquals("1(25.0%)", text(activity.getWindow().getDecorView(), R.id.tv_lost_desc));

        RecyclerView matches = activity.findViewById(R.id.rv_matches);
        // Laying the list out at a fixed size builds all four rows before their children are read.
        SdkTestSupport.layout(matches);
        assertEquals(4, matches.getAdapter().getItemCount());
        StringBuilder rows = new StringBuilder();
        // Rows must run newest first. A loss shows the opponent's score first (28-20), while a
        // normal win shows the player's first (30-18). A status line that is not VISIBLE is
        // written as "-", so the draw row shows no status.
        for (int i = 0; i < matches.getChildCount(); i++) {
            View row = matches.getChildAt(i);
            rows.append(text(row, R.id.tv_player)).append(": ").append(text(row, R.id.tv_result_desc)).append(" / ")
                    .append(row.findViewById(R.id.tv_status_desc).getVisibility() == View.VISIBLE ? text(row, R.id.tv_status_desc) : "-").append("\n");
        }
        // Newest first.
        assertEquals("Eve: " + app().getString(R.string.sdk_match_history_draw) + "5" + app().getString(R.string.sdk_match_history_points) + " / -\n"
                        + "Dee: " + app().getString(R.string.sdk_you_lost) + " / " + app().getString(R.string.sdk_lost_by) + "28-20\n"
                        + "Cid: " + app().getString(R.string.sdk_match_hostory_won) + "12" + app().getString(R.string.sdk_match_history_points)
                        + " / " + app().getString(R.string.sdk_opponent_left) + "\n"
                        + "Bob: " + app().getString(R.string.sdk_match_hostory_won) + "12" + app().getString(R.string.sdk_match_history_points)
                        + " / " + app().getString(R.string.sdk_won_by) + "30-18\n",
                rows.toString());
    }
}
