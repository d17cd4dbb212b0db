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
 * The board of the current month by server time (getMonthlyLeaders; month counts from 0 as
 * Calendar.MONTH, as the scores are stored).
 */
public class MonthlyLeaderBoardAdapter extends LeaderBoardAdapter {

    public MonthlyLeaderBoardAdapter(FragmentActivity activity, LoadingCallback loadingCallback, String leaderboardId, SDKTheme theme) {
        super(activity, loadingCallback, leaderboardId, theme);
    }

    @Override
    HttpsCallableReference leadersRecord() {
        return SDKRemoteDatabaseHelper.monthlyLeadersRecord();
    }

    @Override
    Map<String, Object> arguments() {
        Calendar calendar = DateUtils.timeFromMillis(SelriVioSDK.getInstance().serverTime());
        Map<String, Object> args = new HashMap<>();
        args.put("year", calendar.get(Calendar.YEAR));
        args.put("month", calendar.get(Calendar.MONTH));
        return args;
    }
}
