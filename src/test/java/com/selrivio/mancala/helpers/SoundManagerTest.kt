/*
 * Checks that SoundManager plays the win sound only while the sound setting is on. It points
 * SoundManager's static win sound at a pool entry loaded under a known path, then plays the sound
 * once with the setting off and once with it on, and counts how many times that path was played.
 */
package com.selrivio.mancala.helpers

import android.media.SoundPool
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.setting.SettingStatus
import com.selrivio.mancala.model.setting.SettingType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {

    @Test
    fun playsOnlyWhenTheSoundSettingIsOn() {
        val context = RuntimeEnvironment.getApplication()
        // The private static pool is read by reflection, so the test watches the same pool that
        // SoundManager plays through.
        val pool = ReflectionHelpers.getStaticField<SoundPool>(SoundManager::class.java, "soundPool")
        val shadowPool = shadowOf(pool)
        // Clears plays recorded by earlier tests in the same process, so they do not add to the
        // final count.
        shadowPool.clearPlayed()
        // Robolectric records plays per loaded path, so the win sound is loaded under a path.
        ReflectionHelpers.setStaticField(SoundManager::class.java, "winSound", pool.load("sounds/win.mp3", 1))

        PrefDao.putInt(context, SettingType.SOUND.description(), SettingStatus.OFF.id())
        SoundManager.playSound(SoundType.WIN_GAME)
        PrefDao.putInt(context, SettingType.SOUND.description(), SettingStatus.ON.id())
        SoundManager.playSound(SoundType.WIN_GAME)

        val deadline = System.currentTimeMillis() + 5000
        // A play may be recorded off the test thread, so this polls for at most 5 s until the
        // first play shows up.
        while (!shadowPool.wasPathPlayed("sounds/win.mp3") && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The extra 100 ms gives a wrongly recorded second play time to appear before the count is
        // checked.
        Thread.sleep(100)
        // Exactly one play is expected: the call made while the setting is OFF adds nothing, and
        // the call made while it is ON adds one.
        assertEquals(1, shadowPool.getPathPlaybacks("sounds/win.mp3").size)
    }
}
