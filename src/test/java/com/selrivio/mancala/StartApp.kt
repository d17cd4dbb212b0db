package com.selrivio.mancala

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The program's start (README: `mvn -q test-compile exec:java`). Android here is Robolectric, so
 * this runs [AppLaunch] under JUnit, which boots the app from its manifest and reports the screen.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppLaunch::class.java)
        result.failures.forEach { println("Start failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
