/*
 * Checks the points an online game result gives, first with the app's local remote config defaults
 * and then with values set as new defaults through FirebaseRemoteConfig, which getInt and
 * getDouble return when no fetched value exists.
 */
package com.selrivio.mancala.helpers

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHelperTest {

    @Test
    fun remoteConfigDefaultsAndOnlinePoints() {
        // The app start has set the local defaults.
        assertEquals(1000, RemoteConfigHelper.getInt("online_mode_min_points"))
        assertEquals(5000.0, RemoteConfigHelper.getDouble("online_mode_max_points"), 0.0)
        // With the local defaults, a win gives 1000 even against an opponent with 50,000 points,
        // and a draw gives half of that, 500.
        assertEquals(1000, AppHelper.calculateOnlinePoints(GameResult.PLAYER_ONE_WIN, 50_000))
        assertEquals(500, AppHelper.calculateOnlinePoints(GameResult.DRAW, 50_000))

        // Remote values: 10% of the opponent's points; a minimum of 0 falls back to the default 1000.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>(
            "online_mode_min_points" to 0, "online_mode_max_points" to 3000, "online_mode_percentage_opponent" to 10))
        assertEquals(1000, RemoteConfigHelper.getInt("online_mode_min_points"))
        assertEquals(10.0, RemoteConfigHelper.getDouble("online_mode_percentage_opponent"), 0.0)
        // 10% of 23,450 is 2,345, which comes back as 2400.
        assertEquals(2400, AppHelper.calculateOnlinePoints(GameResult.PLAYER_ONE_WIN, 23_450))
        // Player two's win gives 1000 here, the minimum.
        assertEquals(1000, AppHelper.calculateOnlinePoints(GameResult.PLAYER_TWO_WIN, 5_000))
        // 10% of 100,000 is 10,000, which is held down to the 3000 maximum.
        assertEquals(3000, AppHelper.calculateOnlinePoints(GameResult.PLAYER_ONE_WIN, 100_000))
    }
}
