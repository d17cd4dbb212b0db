/*
 * Shows the player's online match history for one game variant, or for all variants when the
 * caller asks, inside the activity's root layout. onCreate reads the two intent extras, then
 * either builds the screen at once or asks the player to sign in, and onSignInSuccess builds it
 * after a successful sign-in. showMatches inflates and themes the panel, fills the win, loss and
 * draw summary row through checkForUserView, sets up an optional banner ad, and hands the stored
 * match list to OnlineMatchResultAdapter. The ad view is kept in a field so the lifecycle
 * callbacks can pause, resume and destroy it.
 */
package com.selrivio.sdk.client.matchresult;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.dao.PlayerDao;
import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.OnlineMatchResult;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKGoogleAdManager;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class OnlineMatchResultActivity extends SDKActivity {

    /**
     * Intent extra holding the int game variant to show; when it is absent, the SDK client's
     * default variant is used.
     */
    public static final String EXTRA_GAME_VARIANT = "game_variant";
    /**
     * Intent extra; true lists matches of every variant, while false, the default, lists only
     * those of gameVariant.
     */
    public static final String EXTRA_SHOW_ALL_VARIANTS = "show_all_variants";
    private int gameVariant;
    private boolean showAllVariants;

    /**
     * Created only when the layout's ad container is visible, so it stays null otherwise, and each
     * lifecycle callback below checks for null first.
     */
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);

        gameVariant = getIntent().getIntExtra(EXTRA_GAME_VARIANT, SelriVioSDK.getInstance().getClient().defaultGameVariant());
        showAllVariants = getIntent().getBooleanExtra(EXTRA_SHOW_ALL_VARIANTS, false);

        // Nothing is shown when validate() fails, but the analytics event below is still sent. A
        // signed-out player gets the sign-in popup, and the list is built later in
        // onSignInSuccess.
        if (validate()) {
            if (GameServiceUtils.isLoggedIn(this)) {
                showMatches();
            } else {
                showSignInOptionPopup(true);
            }
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_OnlineMatchResult", "SV_OnlineMatchResult", "SV_OnlineMatchResult", "SV_OnlineMatchResult");
    }

    /**
     * Fills the summary row with the player's win, loss and draw counts, each followed by its
     * share of all games to one decimal place. The row is hidden when there is no SDK user or no
     * leaderboard data for the variant.
     */
    private void checkForUserView(View mhView) {
        if (SelriVioSDK.getInstance().getUser() != null) {
            LeaderBoardData userData = SelriVioSDK.getInstance().leaderboardClient(OnlineMatchResultActivity.this).leaderBoardData(true, gameVariant);
            if (userData != null) {
                mhView.findViewById(R.id.cl_player_row).setVisibility(View.VISIBLE);
                int count = userData.getwCnt() + userData.getlCnt() + userData.getdCnt();
                // A total of zero or less shows bare counts, which avoids dividing by zero.
                // Otherwise, with 3 wins, 1 loss and 0 draws the total is 4 and the texts read
                // 3(75.0%), 1(25.0%) and 0(0.0%). String.format uses the default locale, so the
                // decimal separator may differ.
                if (count <= 0) {
                    ((TextView) mhView.findViewById(R.id.tv_win_desc)).setText(userData.getwCnt() + "");
                    ((TextView) mhView.findViewById(R.id.tv_lost_desc)).setText(userData.getlCnt() + "");
                    ((TextView) mhView.findViewById(R.id.tv_draw_desc)).setText(userData.getdCnt() + "");
                } else {
                    try {
                        ((TextView) mhView.findViewById(R.id.tv_win_desc)).setText(userData.getwCnt() + "(" + String.format("%.1f", userData.getwCnt() * 100 / (double) count) + "%)");
                        ((TextView) mhView.findViewById(R.id.tv_lost_desc)).setText(userData.getlCnt() + "(" + String.format("%.1f", userData.getlCnt() * 100 / (double) count) + "%)");
                        ((TextView) mhView.findViewById(R.id.tv_draw_desc)).setText(userData.getdCnt() + "(" + String.format("%.1f", userData.getdCnt() * 100 / (double) count) + "%)");
                    } catch (Exception e) {
                        // If formatting throws, the exception is logged and all three texts are
                        // rewritten as bare counts, so the row does not keep a mix of the two
                        // styles.
                        SDKLoggingHelper.logException(OnlineMatchResultActivity.class.getSimpleName(), e);
                        ((TextView) mhView.findViewById(R.id.tv_win_desc)).setText(userData.getwCnt() + "");
                        ((TextView) mhView.findViewById(R.id.tv_lost_desc)).setText(userData.getlCnt() + "");
                        ((TextView) mhView.findViewById(R.id.tv_draw_desc)).setText(userData.getdCnt() + "");
                    }
                }
            } else {
                mhView.findViewById(R.id.cl_player_row).setVisibility(View.GONE);
            }
        } else {
            mhView.findViewById(R.id.cl_player_row).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the whole panel and adds a newly inflated view to the root each time it runs. The
     * theme used throughout is the one inherited from SDKActivity.
     */
    private void showMatches() {

        ViewGroup rootView = rootView();
        final View mhView = getLayoutInflater().inflate(R.layout.online_match_result_view, rootView, false);
        rootView.addView(mhView);

        mhView.findViewById(R.id.clMatchHistory).setBackground(getResources().getDrawable(theme.getBg()));

        ((ImageView) mhView.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));

        mhView.findViewById(R.id.cl_top).setBackgroundColor(getResources().getColor(theme.getPrimaryColor()));
        mhView.findViewById(R.id.clTopBorder).setBackgroundColor(getResources().getColor(theme.getCardBorderColor()));
        ((TextView) mhView.findViewById(R.id.tv_connecting)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_connecting)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));

        mhView.findViewById(R.id.cl_player_row).setBackgroundColor(getResources().getColor(theme.getPrimaryColor()));

        ((TextView) mhView.findViewById(R.id.tv_win_title)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_win_title)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView) mhView.findViewById(R.id.tv_win_desc)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_draw_title)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_draw_title)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView) mhView.findViewById(R.id.tv_draw_desc)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_lost_title)).setTypeface(theme.getTypeface());
        ((TextView) mhView.findViewById(R.id.tv_lost_title)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView) mhView.findViewById(R.id.tv_lost_desc)).setTypeface(theme.getTypeface());
        mhView.findViewById(R.id.separator).setBackgroundColor(getResources().getColor(theme.getCardBorderColor()));

        // The loading indicator is tinted with the primary text color and shown while the list is
        // read. It is hidden again at the end of this same call, once the adapter is set.
        mhView.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
        ((ProgressBar)mhView.findViewById(R.id.pb_loading)).getIndeterminateDrawable().setColorFilter(
                getResources().getColor(theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);

        // Runs after the row has been themed, and then either sets its texts or hides it.
        checkForUserView(mhView);

        mhView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SDKAnalyticsCommon.sendCustomEvent(OnlineMatchResultActivity.this, "OnlineResultsClosed", "LeaderboardClosed", "Closed", "Closed");
                // Closing reports RESULT_OK to the caller before the activity finishes.
                setResult(RESULT_OK);
                finish();
            }
        });

        // The layout decides whether an ad appears: only a visible container gets an AdView, which
        // is loaded right away.
        if ((mhView.findViewById(R.id.adView)).getVisibility() == View.VISIBLE) {
            adView = SDKGoogleAdManager.initAdView(this);
            ((LinearLayout) mhView.findViewById(R.id.adView)).addView(adView);
            SDKGoogleAdManager.refreshAd(adView, this);
        }

        RecyclerView rvMatches = mhView.findViewById(R.id.rv_matches);
        rvMatches.setLayoutManager(new LinearLayoutManager(this));
        rvMatches.setHasFixedSize(true);
        // Matches are read from PlayerDao for the chosen variant, or for all variants when
        // showAllVariants is set.
        List<OnlineMatchResult> onlineMatchResultList = PlayerDao.onlineMatchResultList(gameVariant, showAllVariants);
        rvMatches.setAdapter(new OnlineMatchResultAdapter(this, onlineMatchResultList, theme));

        mhView.findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSignInSuccess() {
        // Runs only after a sign-in started from the popup in onCreate, so the panel is built at
        // that point.
        showMatches();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad, if one was created, follows the activity's lifecycle here and in onPause and
        // onResume.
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
}
