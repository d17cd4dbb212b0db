package com.selrivio.sdk.client.leaderboard;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.selrivio.sdk.entity.LeaderboardType;

import java.util.ArrayList;
import java.util.List;

/**
 * One LeaderboardFragment per tab, in the order of the tabs; the first tab is the default page
 * and loads at once. The fragments are made up front, so a tab selected before its page is shown
 * can already be told to load (LeaderboardActivity.lazyLoadLeaders).
 */
public class LeaderboardPagerAdapter extends FragmentStateAdapter {
    private final List<LeaderboardFragment> fragments = new ArrayList<>();

    public LeaderboardPagerAdapter(FragmentActivity activity, int gameVariant, List<LeaderboardType> tabs) {
        super(activity);
        for (int position = 0; position < tabs.size(); position++) {
            LeaderboardFragment fragment = LeaderboardFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("leaderboard_type", tabs.get(position).id());
            args.putBoolean("is_default_leaderboard", position == 0);
            args.putInt("game_variant", gameVariant);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public LeaderboardFragment getFragment(int position) {
        return fragments.get(position);
    }
}
