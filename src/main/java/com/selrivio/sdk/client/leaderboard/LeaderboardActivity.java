/*
 * Shows the leaderboard screen. onCreate reads the game variant, then either builds the
 * leaderboard or shows a sign-in popup, and onSignInSuccess builds it after sign-in.
 * showLeaderBoard inflates the themed view, adds a banner ad when its container is visible, and
 * wires a swipe-disabled ViewPager2 whose pages and three tab labels come from the remote-config
 * tab order. Tab clicks move the pager, send analytics and recolor the tabs, and page selection
 * asks the selected fragment to load lazily. The ad view, when present, follows the activity's
 * pause, resume and destroy calls.
 */
package com.selrivio.sdk.client.leaderboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.entity.LeaderboardType;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKGoogleAdManager;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class LeaderboardActivity extends SDKActivity {

    /**
     * Intent extra key for the variant; when it is absent, the SDK client's default variant is
     * used.
     */
    public static final String EXTRA_GAME_VARIANT = "game_variant";

    private int gameVariant;
    /**
     * Assigned only in showLeaderBoard; lazyLoadLeaders dereferences it, so that method must not
     * run before the leaderboard is built.
     */
    private ViewPager2 vpLeaderboard;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        Intent intent = getIntent();
        gameVariant = intent.getIntExtra(LeaderboardActivity.EXTRA_GAME_VARIANT, SelriVioSDK.getInstance().getClient().defaultGameVariant());
        // When validate() returns false nothing is shown here, but the screen-view event below is
        // still sent.
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                // A signed-in deprecated guest gets the popup with false and a signed-out user
                // gets it with true; only a regular signed-in user sees the leaderboard directly.
                if (GameServiceUtils.isDeprecatedGuestLoggedIn()) {
                    showSignInOptionPopup(false);
                } else {
                    showLeaderBoard();
                }
            } else {
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_Leaderboard", "SV_Leaderboard", "SV_Leaderboard", "SV_Leaderboard");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView stays null until showLeaderBoard runs with a visible ad container, so these
        // lifecycle hooks do nothing before then.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Builds the leaderboard the same way as for a user who was already signed in at creation.
     */
    @Override
    public void onSignInSuccess() {
        showLeaderBoard();
    }


    /**
     * Each call inflates and adds a fresh leaderboard view to the root, then sets up the theme,
     * ad, close button, pager and tabs. tabsOrder is read at indexes 0 to 2, so it needs at least
     * three entries.
     */
    private void showLeaderBoard() {
        ViewGroup rootView = rootView();
        View leaderBoardView = getLayoutInflater().inflate(R.layout.leader_board_view, rootView, false);
        // Inflating against rootView without attaching gives the view the root's layout params;
        // addView then attaches it.
        rootView.addView(leaderBoardView);

        //Setup Theme for leaderboard
        leaderBoardView.findViewById(R.id.clLeaderBoardRoot).setBackground(getResources().getDrawable(theme.getBg()));
        ((ImageView) leaderBoardView.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        leaderBoardView.findViewById(R.id.cl_top).setBackgroundColor(getResources().getColor(theme.getPrimaryColor()));
        //Setup Theme for first row
        leaderBoardView.findViewById(R.id.clTopBorder).setBackgroundColor(getResources().getColor(theme.getTabColor()));
        leaderBoardView.findViewById(R.id.leaders_border).setBackgroundColor(getResources().getColor(theme.getTabColor()));
        // An alpha of 0.4 draws both tab-colored borders at 40% opacity.
        leaderBoardView.findViewById(R.id.clTopBorder).setAlpha(0.4f);
        leaderBoardView.findViewById(R.id.leaders_border).setAlpha(0.4f);

        ((TextView) leaderBoardView.findViewById(R.id.tv_connecting)).setTypeface(theme.getTypeface());
        ((TextView) leaderBoardView.findViewById(R.id.tv_connecting)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        final List<LeaderboardType> tabsOrder = SDKRemoteConfigHelper.leaderboardTabsOrder();
        // The ad is created only when the layout's ad container is visible; this is the only place
        // adView becomes non-null for the lifecycle hooks.
        if (leaderBoardView.findViewById(R.id.adView).getVisibility() == View.VISIBLE) {
            adView = SDKGoogleAdManager.initAdView(this);
            LinearLayout adContainer = leaderBoardView.findViewById(R.id.adView);
            adContainer.addView(adView);
            SDKGoogleAdManager.refreshAd(adView, this);
        }
        leaderBoardView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDKAnalyticsCommon.sendCustomEvent(LeaderboardActivity.this, "LeaderboardClosed",
                        "LeaderboardClosed", "Closed", "Closed");
                // Hands RESULT_OK back to the caller before closing.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        vpLeaderboard = leaderBoardView.findViewById(R.id.vp_leaderboard);
        // Swiping is off, so pages change only when a tab click calls setCurrentItem.
        vpLeaderboard.setUserInputEnabled(false);
        final LeaderboardPagerAdapter adapter = new LeaderboardPagerAdapter(this, gameVariant, tabsOrder);
        vpLeaderboard.setAdapter(adapter);
        vpLeaderboard.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // If the adapter has no fragment for this position yet, nothing is loaded from
                // here.
                LeaderboardFragment fragment = adapter.getFragment(position);
                if(fragment != null) {
                    lazyLoadLeaders(fragment, position);
                }
            }
        });

        TextView tvTab1 = leaderBoardView.findViewById(R.id.tv_tab_1);
        tvTab1.setTypeface(theme.getTypeface());
        tvTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCurrentItem leads to onPageSelected above, which triggers the lazy load for
                // this page.
                vpLeaderboard.setCurrentItem(0);
                SDKAnalyticsCommon.sendCustomEvent(LeaderboardActivity.this, "SV_LeadersTab1", "SV_LeadersTab1", "SV_LeadersTab1",
                        "SV_LeadersTab1_" + tabsOrder.get(0).id());
                setSelectedLeaderboardView(leaderBoardView, 0);
            }
        });
        TextView tvTab2 = leaderBoardView.findViewById(R.id.tv_tab_2);
        tvTab2.setTypeface(theme.getTypeface());
        tvTab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpLeaderboard.setCurrentItem(1);
                SDKAnalyticsCommon.sendCustomEvent(LeaderboardActivity.this, "SV_LeadersTab2", "SV_LeadersTab2", "SV_LeadersTab2",
                        "SV_LeadersTab2_" + tabsOrder.get(1).id());
                setSelectedLeaderboardView(leaderBoardView, 1);
            }
        });
        TextView tvTab3 = leaderBoardView.findViewById(R.id.tv_tab_3);
        tvTab3.setTypeface(theme.getTypeface());
        tvTab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vpLeaderboard.setCurrentItem(2);
                SDKAnalyticsCommon.sendCustomEvent(LeaderboardActivity.this, "SV_LeadersTab3", "SV_LeadersTab3", "SV_LeadersTab3",
                        "SV_LeadersTab3_" + tabsOrder.get(2).id());
                setSelectedLeaderboardView(leaderBoardView, 2);
            }
        });
        // The initial state highlights the first tab and logs it as Tab0, an event name different
        // from the Tab1 event sent when that same tab is clicked.
        setSelectedLeaderboardView(leaderBoardView,0);
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_LeadersTab0", "SV_LeadersTab0", "SV_LeadersTab0",
                "SV_LeadersTab0_" + tabsOrder.get(0).id());
        // Labels are read from the same tabsOrder list that was passed to the pager adapter.
        tvTab1.setText(tabsOrder.get(0).tabName(this));
        tvTab2.setText(tabsOrder.get(1).tabName(this));
        tvTab3.setText(tabsOrder.get(2).tabName(this));
    }

    /**
     * The selected tab shows the tab text color on the tab color, and the other two get those
     * colors swapped. Any index other than 0 or 1 selects the third tab.
     */
    private void setSelectedLeaderboardView(View leaderBoardView, int index) {
        TextView tvTab1 = leaderBoardView.findViewById(R.id.tv_tab_1);
        TextView tvTab2 = leaderBoardView.findViewById(R.id.tv_tab_2);
        TextView tvTab3 = leaderBoardView.findViewById(R.id.tv_tab_3);

        if(index == 0) {
            tvTab1.setTextColor(getResources().getColor(theme.getTabTextColor()));
            tvTab1.setBackgroundColor(getResources().getColor(theme.getTabColor()));
            tvTab2.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab2.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
            tvTab3.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab3.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
        } else if (index == 1) {
            tvTab2.setTextColor(getResources().getColor(theme.getTabTextColor()));
            tvTab2.setBackgroundColor(getResources().getColor(theme.getTabColor()));
            tvTab1.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab1.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
            tvTab3.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab3.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
        } else {
            tvTab3.setTextColor(getResources().getColor(theme.getTabTextColor()));
            tvTab3.setBackgroundColor(getResources().getColor(theme.getTabColor()));
            tvTab1.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab1.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
            tvTab2.setTextColor(getResources().getColor(theme.getTabColor()));
            tvTab2.setBackgroundColor(getResources().getColor(theme.getTabTextColor()));
        }
    }

    /**
     * Loads only when index is still the current page, so a call for a page the user has left is
     * ignored. Only pages 1 and 2 load from here. For example, selecting the third tab gives index
     * 2 and calls onLazyLoad, while selecting the first tab gives index 0 and does nothing.
     */
    public void lazyLoadLeaders(LeaderboardFragment leaderboardFragment, int index) {
        if(index != vpLeaderboard.getCurrentItem()) return;
        if(index == 1 || index == 2) {
            leaderboardFragment.onLazyLoad();
        }
    }
}
