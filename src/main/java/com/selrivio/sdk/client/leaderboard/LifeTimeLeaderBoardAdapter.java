package com.selrivio.sdk.client.leaderboard;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.functions.HttpsCallableReference;
import com.selrivio.sdk.entity.SDKTheme;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The lifetime board (getLeaders).
 */
public class LifeTimeLeaderBoardAdapter extends LeaderBoardAdapter {

    public LifeTimeLeaderBoardAdapter(FragmentActivity activity, LoadingCallback loadingCallback, String leaderboardId, SDKTheme theme) {
        super(activity, loadingCallback, leaderboardId, theme);
    }

    @Override
    HttpsCallableReference leadersRecord() {
        return SDKRemoteDatabaseHelper.leadersRecord();
    }

    @Override
    Map<String, Object> arguments() {
        return new HashMap<>();
    }
}
