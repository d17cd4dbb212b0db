package com.selrivio.sdk.client.leaderboard;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.functions.HttpsCallableReference;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.entity.SDKTheme;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.utils.DateUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The board of the current week by server time (getWeeklyLeaders; Calendar.WEEK_OF_YEAR with its
 * week year, as the scores are stored).
 */
public class WeeklyLeaderBoardAdapter extends LeaderBoardAdapter {

    public WeeklyLeaderBoardAdapter(FragmentActivity activity, LoadingCallback loadingCallback, String leaderboardId, SDKTheme theme) {
        super(activity, loadingCallback, leaderboardId, theme);
    }

    @Override
    HttpsCallableReference leadersRecord() {
        return SDKRemoteDatabaseHelper.weeklyLeadersRecord();
    }

    @Override
    Map<String, Object> arguments() {
        Calendar calendar = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        Map<String, Object> args = new HashMap<>();
        args.put("year", calendar.getWeekYear());
        args.put("weekNum", calendar.get(Calendar.WEEK_OF_YEAR));
        return args;
    }
}
