package com.eltemex.capture

import android.app.Activity
import android.content.Intent
import com.eltemex.capture.util.AppPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: launches the app by its launcher intent, as Android would, with the stand-in server
 * running, lets it route, and prints the screen it reached with its texts.
 * -DskippedLogin=true starts as a user who skipped login.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        startServer()
        val context = RuntimeEnvironment.getApplication()
        if (System.getProperty("skippedLogin") == "true") {
            AppPreferences.init(context)
            AppPreferences.skippedLogin = true
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        println("Started ${launcher.simpleName}")
        idleUntil { splash.isFinishing }
        val screen = nextActivity(splash)
        idleFor(1500)
        println("Reached ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }
}
