/*
 * Runs the app under Robolectric on a fixed phone-size configuration and follows its start. It
 * asks the package manager for the LAUNCHER activity, starts it, and advances the paused main
 * looper's clock in steps. If the splash hands over, the next screen is built from the started
 * intent, and any further activity it opens is only reported. Progress, visible texts and finally
 * a PNG of the last screen built are printed or written for inspection.
 */
package com.selrivio.mancala

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Boots the app the way Android does: the manifest's application class, then the LAUNCHER
 * activity, whose timers run until it hands over to the next screen. Run by [StartApp]; not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class AppLaunch {

    @Test
    fun boot() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when no activity in this package answers MAIN/LAUNCHER, which fails the
        // run; when several answer, the first one returned is used.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        println("Launcher activity: $launcher")

        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, launch).setup().get()
        var screen: Activity = splash
        // Moves the looper clock 1000 ms ahead and runs only the tasks due by then, so the
        // progress printed next shows the state one second in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val bar = splash.findViewById<ProgressBar>(R.id.player_progress_bar)
        println("${splash.javaClass.simpleName} after 1 s: progress ${bar.progress}%, texts ${visibleTexts(splash.window.decorView)}")
        // Another 1100 ms, 2.1 s in all; if the splash has started nothing by then, the splash
        // itself is the screen reported and captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

        // nextStartedActivity removes and returns the oldest intent the activity started, or null
        // when it started none.
        var next = shadowOf(splash).nextStartedActivity
        if (next != null) {
            println("${splash.javaClass.simpleName} finished=${splash.isFinishing} and started ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            // idle runs only what is already due without moving the clock, so delayed work of the
            // new screen stays queued.
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(screen).nextStartedActivity
            // Only reported, not built, so the screen printed and captured stays the one above. An
            // intent with no component prints its action instead.
            if (next != null) println("${screen.javaClass.simpleName} also opened ${next.component?.className ?: next.action} on top (first launch)")
        }

        println("On screen: ${screen.javaClass.name}")
        println("Visible texts: ${visibleTexts(screen.window.decorView)}")
        savePng(screen)
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE drops its whole subtree, and
     * only non-blank TextView texts are kept, which includes buttons since they extend TextView.
     */
    private fun visibleTexts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val texts = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts.addAll(visibleTexts(view.getChildAt(i)))
        return texts
    }

    private fun savePng(activity: Activity) {
        try {
            val root = activity.window.decorView
            // createBitmap throws on a width or height of 0. For a root that has not been laid
            // out, coerceAtLeast(1) gives a 1x1 image instead.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // One file per activity class under the working directory's target folder, so a later
            // run on the same screen overwrites it.
            val file = File(System.getProperty("user.dir"), "target/screen-${activity.javaClass.simpleName}.png")
            file.parentFile.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.path} (${root.width}x${root.height})")
        } catch (e: Throwable) {
            println("Screenshot not saved: $e")
        }
    }
}
