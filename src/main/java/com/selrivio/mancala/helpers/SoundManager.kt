/*
 * Plays short game sound effects through one shared SoundPool. loadSounds must run first: it loads
 * six asset files and stores the returned ids, which stay 0 until then. playSound checks the sound
 * setting in PrefDao, maps the SoundType to a stored id, and plays it on
 * ThreadPools.backgroundExecutor.
 */
package com.selrivio.mancala.helpers

import android.media.AudioManager
import android.media.SoundPool
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.setting.SettingStatus
import com.selrivio.mancala.model.setting.SettingType
import com.selrivio.mancala.util.CrashLogger

object SoundManager {
    //Sound Pool
    private val soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)

    //Sound ids loaded into the pool
    private var stoneDropSound = 0
    private var winSound = 0
    private var looseSound = 0
    private var captureSound = 0
    private var freeTurnSound = 0
    private var chatSound = 0

    fun playSound(soundType: SoundType) {
        // When no value is stored the default is ON, so sound plays unless the user has turned it
        // off.
        val soundSettingStatus = PrefDao.getInt(SelriVioApplication.instance,
                                SettingType.SOUND.description(), SettingStatus.ON.id())

        if (soundSettingStatus == SettingStatus.ON.id()) {
            try {
                ThreadPools.backgroundExecutor.execute {
                    try {
                        // Any SoundType without its own branch falls back to freeTurnSound.
                        var soundId = freeTurnSound
                        if (soundType == SoundType.LOOSE_GAME) {
                            soundId = looseSound
                        } else if (soundType == SoundType.WIN_GAME) {
                            soundId = winSound
                        } else if (soundType == SoundType.STONE_DROP) {
                            soundId = stoneDropSound
                        } else if (soundType == SoundType.CAPTURE) {
                            soundId = captureSound
                        } else if (soundType == SoundType.CHAT) {
                            soundId = chatSound
                        }
                        // Plays at volume 0.4 on both channels, priority 1, no loop, normal rate.
                        soundPool.play(soundId, 0.4f, 0.4f, 1, 0, 1.0f)
                    } catch (e: Exception) {
                        CrashLogger.logException(SoundManager::class.java.simpleName, e)
                    }
                }
            } catch (e: Exception) {
                CrashLogger.logException(SoundManager::class.java.simpleName, e)
            }
        }
    }

    fun loadSounds() {
        try {
            // Locking on the class object stops two concurrent calls from interleaving their
            // writes to the id fields.
            synchronized(SoundManager::class.java) {
                // use closes each asset descriptor after load returns. SoundPool.load returns the
                // id at once while decoding continues in the background.
                stoneDropSound = SelriVioApplication.instance.assets.openFd("sounds/stone_drop.mp3").use { soundPool.load(it, 1) }
                winSound = SelriVioApplication.instance.assets.openFd("sounds/win.mp3").use { soundPool.load(it, 1) }
                looseSound = SelriVioApplication.instance.assets.openFd("sounds/failed.mp3").use { soundPool.load(it, 1) }
                captureSound = SelriVioApplication.instance.assets.openFd("sounds/capture.mp3").use { soundPool.load(it, 1) }
                freeTurnSound = SelriVioApplication.instance.assets.openFd("sounds/free_turn.mp3").use { soundPool.load(it, 1) }
                chatSound = SelriVioApplication.instance.assets.openFd("sounds/chat.mp3").use { soundPool.load(it, 1) }
            }
        } catch (e: Exception) {
            CrashLogger.logException(SoundManager::class.java.simpleName, e)
        }
    }
}
