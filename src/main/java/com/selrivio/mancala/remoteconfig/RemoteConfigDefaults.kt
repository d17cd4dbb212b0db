package com.selrivio.mancala.remoteconfig

/**
 * Default values for the remote config keys.
 */
object RemoteConfigDefaults {

    /**
     * Numeric keys must hold Int values. getInt casts directly, so reading a Boolean or String key
     * through it throws.
     */
    private val defaults = HashMap<String, Any>()

    /**
     * This section is for building the [defaults] by taking key-value pair.
     */
    init {
        // Online mode min points.
        defaults["online_mode_min_points"] = 1000
        defaults["online_mode_percentage_opponent"] = 0
        defaults["online_mode_max_points"] = 5000
        defaults["online_mode_margin_points"] = 50
        defaults["max_time_easy_mode"] = 1000
        defaults["max_time_medium_mode"] = 2500
        defaults["max_time_hard_mode"] = 3000
        defaults["max_depth_easy_mode"] = 2
        defaults["max_depth_medium_mode"] = 4
        defaults["max_depth_hard_mode"] = 8

        // Empty strings make the more-games getters return null until remote JSON arrives.
        defaults["more_games"] = ""
        defaults["more_games_order"] = ""

        // Rate Popup
        defaults["rate_popup_online_points"] = 2000
        defaults["rate_popup_single_player_wins"] = 2
        defaults["rate_popup_challenges_wins"] = 2

        // 1 * 60 * 60 * 1000 = 3,600,000 ms.
        defaults["level_sync_time"] = 1 * 60 * 60 * 1000 // 1 hour

        defaults["max_depth_online_0"] = 0
        defaults["max_depth_online_1"] = 0
        defaults["max_depth_online_2"] = 0
        defaults["max_depth_online_3"] = 0
        defaults["show_ad_on_exit"] = true
    }

    /**
     * This function is the Getter for the `values`. It returns a `value of any type`.
     * The name of the value is `key`
     *
     * @param key name of the parameter
     * @return return a value in case key is available
     */
    private fun getValue(key: String): Any? {
        return defaults[key]
    }

    /**
     * This function is the Getter for Variable `integer`. It returns a `integer`
     * value associate with a key.
     * @param key name of the parameter
     * @return int
     */
    fun getInt(key: String): Int {
        // An unknown key yields null here, and the cast then throws.
        return getValue(key) as Int
    }

    /**
     * This function is the Getter for All The [defaults] `values`. It returns a map of `String
     * ` and `Any`.
     */
    fun getDefaults(): Map<String, Any> {
        // Returns the backing map itself, not a copy.
        return defaults
    }
}
