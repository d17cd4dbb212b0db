/*
 * Shows one leaderboard as a list with a loading spinner. The type, a default flag and the game
 * variant come from the fragment arguments in onCreateView. The list is filled only by onLazyLoad,
 * which runs at once for the default leaderboard or when a load was requested earlier. onLazyLoad
 * picks the monthly, weekly or lifetime adapter by type and gives it the leaderboard id for the
 * variant and the theme; the adapter's load callback then hides the spinner.
 */
package com.selrivio.sdk.client.leaderboard;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.entity.LeaderboardType;
import com.selrivio.sdk.entity.SDKTheme;

public class LeaderboardFragment extends Fragment {

    /**
     * Only the adapter matching leaderboardType is ever created for a given view; the other two
     * stay null.
     */
    private WeeklyLeaderBoardAdapter weeklyLeaderBoardAdapter;
    private LifeTimeLeaderBoardAdapter lifeTimeLeaderBoardAdapter;
    private MonthlyLeaderBoardAdapter monthlyLeaderBoardAdapter;
    private LeaderboardType leaderboardType;
    private SDKTheme theme;
    private int gameVariant;
    private boolean forceLoad = false;
    /**
     * Read from the arguments; when true, the list loads as soon as the view is made, without
     * waiting for onLazyLoad from the pager.
     */
    private boolean defaultLeaderboard = false;
    private View rootView;

    /**
     * Returns a fragment with no arguments, yet onCreateView reads leaderboard_type,
     * is_default_leaderboard and game_variant from getArguments(), so the caller must set that
     * bundle before the view is created.
     */
    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.leader_board_fragment_view, container, false);
        // The spinner starts visible and is hidden only by the adapter's onLoad callback.
        rootView.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        // The theme must be fetched before the spinner tint below. The tint uses the theme's
        // primary text color with SRC_IN, so the drawable keeps its shape but takes that color.
        theme = SelriVioSDK.getInstance().getClientCallback().sdkTheme();
        ((ProgressBar)rootView.findViewById(R.id.pb_loading)).getIndeterminateDrawable()
                .setColorFilter(
                        getResources().getColor(theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
        RecyclerView rvLeaders = rootView.findViewById(R.id.rv_leaders);
        rvLeaders.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvLeaders.setHasFixedSize(true);
        leaderboardType = LeaderboardType.valueOf(getArguments().getInt("leaderboard_type"));
        defaultLeaderboard = getArguments().getBoolean("is_default_leaderboard");
        gameVariant = getArguments().getInt("game_variant");
        // This must come after the arguments are read, since onLazyLoad uses leaderboardType and
        // gameVariant.
        if(defaultLeaderboard || forceLoad) onLazyLoad();
        return rootView;
    }

    /**
     * The adapters belong to the view: a view made again (pager, back stack) builds and loads its
     * own, and a load that ends after this finds no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        monthlyLeaderBoardAdapter = null;
        weeklyLeaderBoardAdapter = null;
        lifeTimeLeaderBoardAdapter = null;
    }

    /**
     * forceLoad is set first so that a call arriving before onCreateView is not lost; the load
     * then runs once the view is made. Each adapter is built only once per view, so repeat calls
     * don't replace it.
     */
    public void onLazyLoad() {
        forceLoad = true;
        if(rootView == null) return;
        // Any type other than monthly or weekly falls through to the lifetime adapter and the
        // client's general leaderboard id.
        if(leaderboardType == LeaderboardType.MONTHLY_LEADERBOARD) {
            if(monthlyLeaderBoardAdapter == null) {
                String leaderboardId = SelriVioSDK.getInstance().getClient().monthlyLeaderboardId(gameVariant);
                monthlyLeaderBoardAdapter = new MonthlyLeaderBoardAdapter(getActivity(), new MonthlyLeaderBoardAdapter.LoadingCallback() {
                    @Override
                    public void onLoad() {
                        if(rootView != null)
                            rootView.findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
                    }
                }, leaderboardId, theme);
                RecyclerView rvLeaders = rootView.findViewById(R.id.rv_leaders);
                rvLeaders.setAdapter(monthlyLeaderBoardAdapter);
            }
        } else if(leaderboardType == LeaderboardType.WEEKLY_LEADERBOARD) {
            if(weeklyLeaderBoardAdapter == null){
                String leaderboardId = SelriVioSDK.getInstance().getClient().weeklyLeaderboardId(gameVariant);
                weeklyLeaderBoardAdapter = new WeeklyLeaderBoardAdapter(getActivity(), new WeeklyLeaderBoardAdapter.LoadingCallback() {
                    @Override
                    public void onLoad() {
                        if(rootView != null)
                            rootView.findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
                    }
                }, leaderboardId, theme);
                RecyclerView rvLeaders = rootView.findViewById(R.id.rv_leaders);
                rvLeaders.setAdapter(weeklyLeaderBoardAdapter);
            }
        } else {
            if(lifeTimeLeaderBoardAdapter == null) {
                String leaderboardId = SelriVioSDK.getInstance().getClient().leaderboardId(gameVariant);
                lifeTimeLeaderBoardAdapter = new LifeTimeLeaderBoardAdapter(getActivity(), new LifeTimeLeaderBoardAdapter.LoadingCallback() {
                    @Override
                    public void onLoad() {
                        if(rootView != null)
                            rootView.findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
                    }
                }, leaderboardId, theme);
                RecyclerView rvLeaders = rootView.findViewById(R.id.rv_leaders);
                rvLeaders.setAdapter(lifeTimeLeaderBoardAdapter);
            }
        }
    }

}
