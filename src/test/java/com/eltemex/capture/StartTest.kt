/*
 * Checks where a cold start leads and what it cleans up. Each test builds the splash screen from
 * the launcher intent and runs the main Looper until the splash finishes. It then builds the
 * activity the splash started and inspects that screen, the notifications or the stored videos.
 * AppTest gives each test fresh preferences and a database of its own.
 */
package com.eltemex.capture

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.ui.SplashActivity
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class StartTest : AppTest() {

    /** Starts the app by its launcher intent and returns the screen it routes to. */
    private fun launch(): Activity {
        // The double bang fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The next activity is recorded only once the splash is finishing, so wait for that;
        // idleUntil throws after 15 seconds if it never happens.
        idleUntil { splash.isFinishing }
        return nextActivity(splash)
    }

    @Test
    fun newUserReachesLoginWithTheNotificationsCleared() {
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A notification posted before launch must be gone afterwards, which shows that start-up
        // cancels existing notifications.
        notifications.notify(5, NotificationCompat.Builder(app, "any").setSmallIcon(R.drawable.ic_button_done).build())

        assertTrue(launch() is LoginActivity)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun skippedLoginReachesHome() {
        AppPreferences.skippedLogin = true
        assertTrue(launch() is HomeActivity)
    }

    @Test
    fun startWithoutTheServiceResetsHalfDoneWork() {
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().name("veo-capture.realm").build())
        val partial = File(app.cacheDir, "partial.mp4").apply { writeBytes(ByteArray(10)) }
        // AppTest marks the service as not alive, so this video is left mid-way: compression at
        // 40% with a partial output file, and an upload queued.
        addVideo(VideoSource(11L, arrayListOf(VideoFileSource("a.mp4")).toRealmList(), "Trip", "", guest = true,
                transcodeStatus = VideoSource.STATUS_IN_PROGRESS, transcodingProgress = 40, transcodedVideoPath = partial.absolutePath,
                uploadStatus = VideoSource.STATUS_IN_QUEUE))

        launch()
        // The reset is written in the background, so the test waits for the status to change
        // rather than reading it straight after launch.
        idleUntil { videos(guest = true).first { it.id == 11L }.transcodeStatus == VideoSource.STATUS_WAITING }
        val video = videos(guest = true).first { it.id == 11L }
        assertEquals(listOf(0, 0, 0), listOf(video.transcodingProgress, video.uploadStatus, video.uploadingProgress))
        assertFalse(partial.exists())
    }
}
