/*
 * Opens the achievements screen from the intent the SDK's achievements client builds. With nothing
 * unlocked it must show the no-achievements message, and the close button must finish it with
 * RESULT_OK.
 */
package com.selrivio.sdk.client.achievements;

import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.click;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.selrivio.sdk.R;
import com.selrivio.sdk.SdkTestSupport;
import com.selrivio.sdk.SelriVioSDK;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    @Test
    public void opensFromTheAchievementsClientAndCloses() {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first load has begun before idle().
        AchievementsActivity activity = Robolectric.buildActivity(AchievementsActivity.class,
                SelriVioSDK.getInstance().achievementsClient(app()).getAchievementIntent()).setup().get();
        idle();
        assertEquals(app().getString(R.string.sdk_no_achievements), ((TextView) activity.findViewById(R.id.tv_no_achievements)).getText().toString());

        click(activity, R.id.iv_close);
        assertTrue(activity.isFinishing());
        // The result code is what the caller receives in onActivityResult.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    }
}
