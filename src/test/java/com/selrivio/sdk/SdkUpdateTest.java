/*
 * Checks that starting the SDK over a saved guest user from an older SDK version upgrades that
 * user. The saved user has version 40 and a name with an underscore. After initSDK runs and the
 * in-memory user is dropped, the reloaded user must have version 47 and a name of letters and
 * digits only, and that name and its lower-cased search key must match the Firestore player
 * document.
 */
package com.selrivio.sdk;

import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.document;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selrivio.sdk.entity.Client;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.utils.PrefDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkUpdateTest {

    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    @Test
    public void aNameWithOtherCharactersIsReplacedAndSavedWhenTheSdkVersionChanges() throws Exception {
        User old = new User.Builder().uid("u1").playerName("Ace_7").searchKey("ace_7").playerType(2)
                .playerImg("player_icons/icon2.png").sdkVersion(40).build();
        // The old user is written under the preference key the SDK loads its guest user from, so
        // initSDK finds it as a previous run would have left it.
        PrefDao.saveStringVal(app(), "pref_guest_user_data_v2", new Gson().toJson(old));

        // The app starts the SDK on every launch.
        SelriVioSDK.initSDK(SelriVioSDK.getInstance().getWebClientId(), SelriVioSDK.getInstance().getBannerAdUnitId(),
                SelriVioSDK.getInstance().getClientCallback(), app(), Client.MANCALA);
        // Runs whatever initSDK queued on the main looper, so the rename and its writes are done
        // before the checks.
        idle();

        // With the cached user gone, getUser loads it again, so the checks see the saved state and
        // not only the object in memory.
        SdkTestSupport.forgetUser();
        User user = SelriVioSDK.getInstance().getUser();
        assertEquals(47, user.getSdkVersion());
        // The name is also the failure message, so a name that still has other characters shows up
        // in the report.
        assertTrue(user.getPlayerName(), user.getPlayerName().matches("[a-zA-Z0-9]+"));
        assertEquals(user.getPlayerName(), document("players/u1").get("playerName"));
        assertEquals(user.getPlayerName().toLowerCase(), document("players/u1").get("searchKey"));
    }
}
