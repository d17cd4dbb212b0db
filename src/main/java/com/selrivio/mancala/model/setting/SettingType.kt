/*
 * Lists the setting kinds, currently only SOUND with id 1, and maps ids back to constants through
 * a companion lookup table.
 */
package com.selrivio.mancala.model.setting

enum class SettingType(private val id: Int, private val description: String) {
    SOUND(1, "Sound")
    ;

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val settings = HashMap<Int, SettingType>()

        init {
            for (setting in SettingType.values()) {
                settings[setting.id] = setting
            }
        }

        /**
         * Yields null for any unknown id.
         */
        fun valueOf(id: Int): SettingType? {
            return settings[id]
        }
    }
}
