/*
 * Defines the ON and OFF setting states, each with an id, display text and an isOn answer, plus a
 * companion table for id lookup.
 */
package com.selrivio.mancala.model.setting

enum class SettingStatus(private val id: Int, private val description: String) {
    ON(1, "ON") {
        override fun isOn(): Boolean {
            return true
        }
    },
    OFF( 2, "OFF") {
        override fun isOn(): Boolean {
            return false
        }
    };

    fun description(): String {
        return description
    }

    fun id(): Int {
        return id
    }

    abstract fun isOn(): Boolean

    companion object {
        private val statuses = HashMap<Int, SettingStatus>()

        init {
            for (status in SettingStatus.values()) {
                statuses[status.id] = status
            }
        }

        /**
         * Returns ON for 1, OFF for 2 and null for any other id.
         */
        fun valueOf(id: Int): SettingStatus? {
            return statuses[id]
        }
    }
}
