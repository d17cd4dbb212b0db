package com.selrivio.sdk.client;

import android.content.Context;
import android.content.Intent;

import com.selrivio.sdk.SelriVioSDK;

/**
 * The host's entry to the match history screen; the intent is LeaderboardClient's.
 */
public class OnlineMatchResultClient implements Client {
    private Context context;

    public OnlineMatchResultClient(Context context) {
        this.context = context;
    }

    public Intent getMatchResultsIntent() {
        return SelriVioSDK.getInstance().leaderboardClient(context).getMatchResultsIntent();
    }
}
