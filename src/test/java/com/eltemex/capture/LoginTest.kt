/*
 * Drives LoginActivity against StubServer by typing into its fields and clicking its buttons. It
 * then reads back toasts, field errors, dialogs, AppPreferences and the Realm store. Several tests
 * wait for the help text to change, because the server's translations arrive after the screen
 * starts and replace the bundled string. Failures come from withServerDown, a host that can't
 * resolve or a rejected token, and the logout and expiry cases check that login state is cleared
 * and the login screen is reached again.
 */
package com.eltemex.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.eltemex.capture.api.API
import com.eltemex.capture.api.services.ServiceFactory
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.getActionBarSize
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class LoginTest : AppTest() {
    /**
     * The help text as served in the server's translations; it differs from the bundled text, so
     * seeing it shows the fetch has finished.
     */
    private val helpFromServer = "Sign in with your NISL e-mail and password"

    /**
     * Defaults to a plain intent; passing in an intent the app itself started opens login the way
     * the app would.
     */
    private fun loginScreen(intent: Intent = Intent(app, LoginActivity::class.java)) =
            Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets both fields before each click, so a later call fully replaces what an earlier one
     * typed.
     */
    private fun LoginActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.loginEmailField).setText(email)
        findViewById<EditText>(R.id.loginPasswordField).setText(password)
        findViewById<Button>(R.id.loginLoginButton).performClick()
    }

    @Test
    fun rightPasswordStoresTheUserAndOpensHomeWithTheirImage() {
        val screen = loginScreen()
        screen.submit(ADA, ADA_PASSWORD)
        idleUntil { screen.isFinishing }

        assertTrue(AppPreferences.loggedIn)
        // A good login stores the logged-in flag and user id 1 in AppPreferences.
        assertEquals(1, AppPreferences.userLoggedIn)
        val home = nextActivity(screen) as HomeActivity
        // The user record reaches Realm after the screen finishes, so it is polled for.
        idleUntil { Realm.getDefaultInstance().usersDao().currentUser() != null }
        assertEquals("Byron", Realm.getDefaultInstance().usersDao().currentUser()!!.lastName)
        home.loadUserImage()
        val toolbar = home.findViewById<Toolbar>(R.id.homeScreenToolbar)
        // The user's image from the server, cropped to the avatar size; the placeholder icon is larger
        val size = (home.getActionBarSize() * 0.6f).toInt()
        // The navigation icon is expected at 60% of the action bar size, truncated; a 56 px bar,
        // for example, gives 33 px.
        idleUntil { (toolbar.navigationIcon as? BitmapDrawable)?.bitmap?.width == size }
    }

    @Test
    fun wrongPasswordShowsTheServersTextAndEnablesTheInputs() {
        val screen = loginScreen()
        // Submits only after the translations have loaded, so the error toast can show the
        // server's wording.
        idleUntil { screen.text(R.id.loginHelpText) == helpFromServer }
        screen.submit(ADA, "wrong")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("The e-mail or password is wrong", ShadowToast.getTextOfLatestToast())
        // After the failed request the field and the button are enabled again, so the user can
        // retry.
        assertTrue(screen.findViewById<EditText>(R.id.loginEmailField).isEnabled)
        assertTrue(screen.findViewById<Button>(R.id.loginLoginButton).isEnabled)
        assertFalse(AppPreferences.loggedIn)
    }

    @Test
    fun emptyEmailThenEmptyPasswordShowTheFieldErrorAndSendNothing() {
        val screen = loginScreen()
        screen.submit("", "secret")
        // An empty field sets its EditText error and stops the submit.
        assertEquals("Enter your e-mail", screen.findViewById<EditText>(R.id.loginEmailField).error)
        screen.submit(ADA, "")
        assertEquals("Enter your password", screen.findViewById<EditText>(R.id.loginPasswordField).error)

        // The wait gives any request time to finish; an enabled button and no toast show that
        // nothing was sent.
        idleFor(300)
        assertTrue(screen.findViewById<Button>(R.id.loginLoginButton).isEnabled)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverDownShowsTheErrorToast() {
        withServerDown {
            val screen = loginScreen()
            screen.submit(ADA, ADA_PASSWORD)
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            // A server that can't be reached gives the generic failure text, unlike the
            // unknown-host case below.
            assertEquals("Login failed", ShadowToast.getTextOfLatestToast())
            assertTrue(screen.findViewById<EditText>(R.id.loginEmailField).isEnabled)
        }
    }

    @Test
    fun anUnknownHostShowsTheNoInternetText() {
        val api = API(app)
        // Names under .invalid never resolve, so the request fails on an unknown host. The
        // services are rebuilt so the new base URL is used.
        API.nislApi = API.nislApi.newBuilder().baseUrl("http://nisl.invalid/").build()
        API.services = ServiceFactory(api)
        loginScreen().submit(ADA, ADA_PASSWORD)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun skipConfirmsThenOpensHomeAsAGuest() {
        val screen = loginScreen()
        screen.findViewById<Button>(R.id.loginSkipButton).performClick()
        assertEquals("Skip login?", dialogTexts()[0])
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        // skippedLogin is set before home opens, so polling on it waits for the switch.
        idleUntil { AppPreferences.skippedLogin }
        assertTrue(nextActivity(screen) is HomeActivity)
    }

    @Test
    fun forgotPasswordOpensItsUrl() {
        val screen = loginScreen()
        screen.findViewById<TextView>(R.id.loginForgotPassword).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URL comes from the app's forgotten_password string resource.
        assertEquals(app.getString(R.string.forgotten_password), intent.dataString)
    }

    @Test
    fun translationsAreFetchedSavedBroadcastAndShownFromTheFileOnALaterStart() {
        var broadcasts = 0
        // Counts LANGUAGE_FETCHED local broadcasts, one of which is expected when the translations
        // arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                broadcasts++
            }
        }, IntentFilter("LANGUAGE_FETCHED"))
        val screen = loginScreen()
        // Before the fetch the bundled text is shown.
        assertEquals("Log in with your NISL account", screen.text(R.id.loginHelpText))
        idleUntil { screen.text(R.id.loginHelpText) == helpFromServer }
        assertEquals(1, broadcasts)
        // The fetched translations are saved to en-US.json in filesDir.
        assertTrue(File(app.filesDir, "en-US.json").readText().contains(helpFromServer))

        // Clearing the language preferences and taking the server down leaves the saved file as
        // the only source, so the later screen has to read the help text from it.
        app.getSharedPreferences("languagepreferences", Context.MODE_PRIVATE).edit().clear().commit()
        withServerDown {
            val later = loginScreen()
            idleUntil { later.text(R.id.loginHelpText) == helpFromServer }
        }
    }

    @Test
    fun logoutFromTheSheetClearsTheLoginEndsTheServiceAndResetsVideos() {
        logIn()
        addVideo(VideoSource(3L, arrayListOf(VideoFileSource("a.mp4")).toRealmList(), "Trip", "",
                transcodeStatus = VideoSource.STATUS_IN_PROGRESS, owner = 1))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleFor(500)
        home.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        // For a logged-in user the navigation item opens the logout sheet naming their e-mail.
        assertTrue(dialogTexts().contains("Logged in as $ADA"))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.popupLogoutButton).performClick()

        assertFalse(AppPreferences.loggedIn)
        // Logout empties the token, sets the user id to -1, stops the service with foreground_end
        // and returns to login.
        assertEquals("", AppPreferences.accessToken)
        assertEquals(-1, AppPreferences.userLoggedIn)
        assertEquals("com.eltemex.capture.foreground_end", shadowOf(app).nextStartedService.action)
        assertTrue(nextActivity(home) is LoginActivity)
        // The video that was being compressed is reset to status 0.
        idleUntil { Realm.getDefaultInstance().videoDao().getAllUnTranscodedVideos()[0].transcodeStatus == 0 }
    }

    @Test
    fun expiredTokenEndsOnLoginWithTheTokenExpiredDialog() {
        logIn()
        AppPreferences.accessToken = "expired"
        // The empty handlers keep the failed call from throwing; what is checked is the activity
        // the app starts in response.
        API.services!!.userService.me().subscribe({}, {})
        // The app context starts the next activity, so the application's shadow is polled.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }

        val intent = shadowOf(app).nextStartedActivity
        assertFalse(AppPreferences.loggedIn)
        loginScreen(intent)
        // Opening login with the app's intent shows the Session expired dialog.
        assertEquals("Session expired", dialogTexts()[0])
    }
}
