/*
 * Groups a point, a hole position, current and per-hole state strings, and a restart flag.
 */
package com.selrivio.mancala.model

class StoneIssueLogs(
    val point: Point,
    val holePosition:Int,
    val currentHolesState: String,
    val holesState:List<String>,
    val activityRestart: Boolean
)
