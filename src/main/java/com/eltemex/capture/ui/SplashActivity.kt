/*
 * Sets up app-wide services in onCreate: preferences, Crashlytics, the API object and the default
 * Realm configuration. It also clears the app's notifications there. onResume depends on that
 * setup because it opens the default Realm. If TranscodingUploadingService is not alive, it
 * invalidates all stored videos, then after half a second opens HomeActivity or LoginActivity.
 */
package com.eltemex.capture.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.eltemex.capture.R
import com.eltemex.capture.api.API
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.isTablet
import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AppPreferences.init(this)
        Fabric.with(this, Crashlytics())
        requestedOrientation = if (isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_SENSOR
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        API(this)
        clearCompleteNotifications()

        Realm.init(this)

        // With schema version 0 and deleteRealmIfMigrationNeeded, Realm deletes the local database
        // instead of migrating it when the schema no longer matches, so stored users and videos
        // are lost.
        val config = RealmConfiguration.Builder().name("veo-capture.realm")
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .build()

        Realm.setDefaultConfiguration(config)
    }

    private fun clearCompleteNotifications() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only finished ones.
        notificationManager.cancelAll()
    }

    override fun onResume() {
        super.onResume()

        if (!TranscodingUploadingService.IS_ALIVE) {
            Realm.getDefaultInstance().use { it.videoDao().invalidateAll() }
        }

        var intent = Intent(this, LoginActivity::class.java)
        // Either flag is enough to go to HomeActivity; with neither set, the user goes to
        // LoginActivity.
        if (AppPreferences.loggedIn || AppPreferences.skippedLogin) {
            intent = Intent(this, HomeActivity::class.java)
        }
        // Posts to the main thread's looper with a 500 ms delay, and finish keeps the splash
        // screen off the back stack.
        Handler().postDelayed({
            startActivity(intent)
            finish()
        }, 500)
    }
}
