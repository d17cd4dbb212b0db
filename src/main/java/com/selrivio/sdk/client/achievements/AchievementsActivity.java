package com.selrivio.sdk.client.achievements;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;

/**
 * The achievements screen (AchievementsClient.getAchievementIntent). The SDK records no
 * achievements yet (increaseAchievement and unlockAchievement are empty), so it shows that none
 * are unlocked.
 */
public class AchievementsActivity extends SDKActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        if (validate()) {
            showAchievements();
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_Achievements", "SV_Achievements", "SV_Achievements", "SV_Achievements");
    }

    @Override
    public void onSignInSuccess() {
        showAchievements();
    }

    private void showAchievements() {
        ViewGroup rootView = rootView();
        View achievementsView = getLayoutInflater().inflate(R.layout.achievements_view, rootView, false);
        rootView.addView(achievementsView);
        achievementsView.findViewById(R.id.clAchievementsRoot).setBackground(getResources().getDrawable(theme.getBg()));
        ((ImageView) achievementsView.findViewById(R.id.iv_close)).setImageDrawable(getResources().getDrawable(theme.getCloseBG()));
        TextView tvEmpty = achievementsView.findViewById(R.id.tv_no_achievements);
        tvEmpty.setTypeface(theme.getTypeface());
        tvEmpty.setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        achievementsView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
