package com.selrivio.sdk.client.leaderboard;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selrivio.sdk.entity.LeaderboardType;

import java.util.List;

/**
 * One LeaderboardFragment per tab, in the order of the tabs; the first tab is the default page
 * and loads at once.
 */
public class LeaderboardPagerAdapter extends FragmentStateAdapter {
    private final int gameVariant;
    private final List<LeaderboardType> tabs;
    private final SparseArray<LeaderboardFragment> fragments = new SparseArray<>();

    public LeaderboardPagerAdapter(FragmentActivity activity, int gameVariant, List<LeaderboardType> tabs) {
        super(activity);
        this.gameVariant = gameVariant;
        this.tabs = tabs;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        LeaderboardFragment fragment = LeaderboardFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("leaderboard_type", tabs.get(position).id());
        args.putBoolean("is_default_leaderboard", position == 0);
        args.putInt("game_variant", gameVariant);
        fragment.setArguments(args);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    public LeaderboardFragment getFragment(int position) {
        return fragments.get(position);
    }
}
