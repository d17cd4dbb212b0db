/*
 * Wipes the app's private data directory, the parent of its cache directory, except the lib entry,
 * and reads and writes the single-player difficulty through PrefDao.
 */
package com.selrivio.mancala.cache

import android.content.Context
import com.selrivio.mancala.database.dao.PrefDao
import java.io.File

object CacheCleaner {

    /**
     * Deletes children before their directory, since File.delete fails on a non-empty directory; a
     * null file is ignored.
     */
    private fun deleteRecursively(file: File?) {
        if (file != null && file.isDirectory) {
            for (child in file.list()!!) {
                deleteRecursively(File(file, child))
            }
        }
        file?.delete()
    }

    // Deletes everything in the app's data directory except "lib".
    fun clearCache(context: Context) {
        val dir = File(context.cacheDir.parent)
        if (dir.exists()) {
            for (name in dir.list()!!) {
                if (name != "lib") {
                    deleteRecursively(File(dir, name))
                }
            }
        }
    }

    /**
     * Returns 1 when no difficulty has been stored yet or the read fails.
     */
    fun getSinglePlayerDifficulty(context: Context): Int {
        return PrefDao.getInt(context, "PREF_SINGLE_PLAYER_DIFFICULTY_LEVEL", 1)
    }

    fun setSinglePlayerDifficulty(context: Context, difficulty: Int) {
        PrefDao.putInt(context, "PREF_SINGLE_PLAYER_DIFFICULTY_LEVEL", difficulty)
    }
}
