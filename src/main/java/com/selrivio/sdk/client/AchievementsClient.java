/*
 * Builds the Intent for the achievements screen and records an achievement version on the current
 * user. updateAchievementVersion saves the changed user locally through SignInHelper first and
 * then writes the whole user object to its remote player record keyed by uid.
 */
package com.selrivio.sdk.client;

import android.content.Context;
import android.content.Intent;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.achievements.AchievementsActivity;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;

public class AchievementsClient implements Client {
    private Context context;

    public AchievementsClient(Context context) {
        this.context = context;
    }

    public Intent getAchievementIntent() {
        return new Intent(context, AchievementsActivity.class);
    }

    public void increaseAchievement(String achievementId, int numSteps) {
    }

    public void unlockAchievement(String achievementId) {
    }

    public void updateAchievementVersion(int version) {
        User user = SelriVioSDK.getInstance().getUser();
        user.setAchVersion(version);
        SignInHelper.saveUser(context, user);

        // update to firebase
        SDKRemoteDatabaseHelper.playerRecord(user.getUid()).set(user);
    }
}
