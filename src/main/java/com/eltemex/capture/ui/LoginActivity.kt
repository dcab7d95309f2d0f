/*
 * Shows a login form, checks that the email and password fields are not empty and subscribes to
 * LoginHelper's login observable. On success it stores the returned user in Realm, records it in
 * AppPreferences and replaces itself with HomeActivity. On failure it re-enables the form and
 * shows a toast with an error message. Screen texts are set in onCreate and set again whenever a
 * LanguageController.BROADCAST arrives; the receiver is registered in onResume, just before
 * LanguageController.fetch, and unregistered in onPause. Login subscriptions are kept in
 * disposables and disposed in onDestroy.
 */
package com.eltemex.capture.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.razir.progressbutton.DrawableButton
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.eltemex.capture.R
import com.eltemex.capture.api.LoginHelper
import com.eltemex.capture.api.models.ErrorObject
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.language.LanguageController
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.util.getVersionName
import com.eltemex.capture.util.isTablet
import com.eltemex.capture.util.openUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_login.*
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.net.UnknownHostException

class LoginActivity : AppCompatActivity() {

    /**
     * Holds every subscription that loginClicked starts, so onDestroy can dispose them and a late
     * response no longer runs its callbacks.
     */
    val disposables: ArrayList<Disposable> = arrayListOf()
    val TAG = "LoginActivity"
    /**
     * The receiver ignores the intent's contents and sets every translated text again. It only
     * fires while registered, which is between onResume and onPause.
     */
    val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadTextForLanguages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Initialises preferences here too, so the AppPreferences writes in the login and skip
        // callbacks do not depend on an earlier screen having done it.
        AppPreferences.init(applicationContext)
        OverScrollDecoratorHelper.setUpOverScroll(loginScrollView)

        // Tablets follow the sensor, and phones are locked to portrait.
        requestedOrientation = if (isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_SENSOR
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        loadTextForLanguages()

        // The expired-token dialog appears only when the extra is present and true; a missing
        // extra reads as false.
        if (intent.hasExtra(UNAUTHORISED_EXTRA) && intent.getBooleanExtra(UNAUTHORISED_EXTRA, false)) {
            showUnauthorizedDialog()
        }

        // Binds the progress button to this activity, which the library needs before
        // setInputsEnabled can show or hide its spinner.
        bindProgressButton(loginLoginButton)

        loadUi()
    }

    companion object {
        const val UNAUTHORISED_EXTRA = "unauthorized"
    }

    private fun loadTextForLanguages() {
        loginHelpText.text = getTranslatedString(R.string.captureApp_screens_login_helpText)
        loginEmailField.hint = getTranslatedString(R.string.captureApp_screens_login_emailPlaceholder)
        loginPasswordField.hint = getTranslatedString(R.string.captureApp_screens_login_passwordPlaceholder)
        loginLoginButton.text = getTranslatedString(R.string.captureApp_screens_login_loginButton)
        loginSkipButton.text = getTranslatedString(R.string.captureApp_screens_login_skip)
        // The translated version text is a format pattern, and it takes the app's version name as
        // its only argument.
        loginVersionNumber.text = String.format(getTranslatedString(R.string.captureApp_screens_login_version), getVersionName(this))
    }

    fun showUnauthorizedDialog() {
        AlertDialog.Builder(this)
                .setTitle(getTranslatedString(R.string.captureApp_prompt_tokenExpired_title))
                .setMessage(getTranslatedString(R.string.captureApp_prompt_tokenExpired_message))
                .setPositiveButton(getTranslatedString(R.string.captureApp_core_ok), null)
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.forEach { it.dispose() }
    }

    /**
     * Toggles the fields and the login, skip and forgot-password controls together, so nothing can
     * be tapped twice while a request runs. Passing false also replaces the login label with a
     * centred white spinner, and passing true removes the spinner and restores the label.
     */
    fun setInputsEnabled(enabled: Boolean) {
        loginEmailField.isEnabled = enabled
        loginPasswordField.isEnabled = enabled
        loginLoginButton.isEnabled = enabled
        loginSkipButton.isEnabled = enabled
        loginForgotPassword.isEnabled = enabled
        if (!enabled) {
            loginLoginButton.showProgress {
                progressColorRes = R.color.colorDefWhite
                gravity = DrawableButton.GRAVITY_CENTER
            }
        } else {
            loginLoginButton.hideProgress(R.string.captureApp_screens_login_loginButton)
        }
    }

    fun loadUi() {
        val text = getTranslatedString(R.string.captureApp_screens_login_forgotPassword)
        val spannableString = SpannableString(text)
        // Underlines the whole link text, from index 0 to text.length.
        spannableString.setSpan(UnderlineSpan(), 0, text.length, 0)
        loginForgotPassword.text = spannableString

        loginLoginButton.setOnClickListener { loginClicked() }
        loginSkipButton.setOnClickListener { skipClicked() }
        loginForgotPassword.setOnClickListener { forgotPasswordClicked() }
    }

    /**
     * Re-enables the inputs before starting HomeActivity, and finish removes the login screen so
     * Back does not return to it.
     */
    fun loginComplete() {
        Logs.i(TAG, "Successfully logged in! Yayyy")
        Toast.makeText(this, "Logged In!", Toast.LENGTH_LONG).show()
        setInputsEnabled(true)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    fun loginClicked() {
        val email = loginEmailField.text.toString()
        val password = loginPasswordField.text.toString()

        // An empty field stops here with an inline error and no network call. Only emptiness is
        // checked, so any non-empty text is sent unchanged.
        if (email.length == 0) {
            loginEmailField.error = getTranslatedString(R.string.captureApp_screens_login_invalidEmail)
            return
        }

        if (password.length == 0) {
            loginPasswordField.error = getTranslatedString(R.string.captureApp_screens_login_invalidPassword)
            return
        }

        setInputsEnabled(false)

        // Results are observed on the main thread because both callbacks touch views and start
        // activities. If getLoginObservable returns null, no subscription is made and nothing is
        // added to disposables.
        val disposable = LoginHelper.getLoginObservable(email, password)?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    // use closes the Realm instance after the user is stored, even if addUser
                    // throws.
                    Realm.getDefaultInstance().use { realm -> realm.usersDao().addUser(it) }

                    AppPreferences.userLoggedIn = it.id
                    // SplashActivity checks loggedIn on later launches and goes straight to
                    // HomeActivity when it is set.
                    AppPreferences.loggedIn = true
                    loginComplete()
                }, {
                    setInputsEnabled(true)
                    Logs.e(TAG, "Couldn't log in.. hmm...", it)
                    // The generic translated message is the default. An HttpException replaces it
                    // with the ErrorObject parsed from the response body, and an
                    // UnknownHostException replaces it with the no-internet text. Any other error,
                    // or a failed parse, keeps the default.
                    var errorObject = ErrorObject("", getTranslatedString(R.string.captureApp_screens_login_errorMessage))
                    if (it is HttpException) {
                        try {
                            // A missing error body is parsed as an empty string.
                            errorObject = Gson().fromJson(it.response().errorBody()?.string() ?: "", ErrorObject::class.java)
                        } catch (ex: Exception) {
                            Logs.i(TAG, "no error found")
                        }
                    } else if (it is UnknownHostException) {
                        errorObject = ErrorObject("", getTranslatedString(R.string.captureApp_screens_login_noInternet))
                    }

                    Toast.makeText(this, errorObject.errorDescription, Toast.LENGTH_LONG).show()
                })

        if (disposable != null) {
            disposables.add(disposable)
        }
    }

    /**
     * Only Continue sets skippedLogin and opens HomeActivity; Cancel just closes the dialog and
     * leaves the flag unchanged.
     */
    fun skipClicked() {
        AlertDialog.Builder(this)
                .setTitle(getTranslatedString(R.string.captureApp_screens_login_skipTitle))
                .setMessage(getTranslatedString(R.string.captureApp_screens_login_skipMessage))
                .setPositiveButton(getTranslatedString(R.string.captureApp_core_continue), { _, _ ->
                    AppPreferences.skippedLogin = true
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                })
                .setNegativeButton(getTranslatedString(R.string.captureApp_core_cancel), null)
                .show()
    }

    fun forgotPasswordClicked() {
        // The link target is read from a translated string, so it can differ per language.
        openUrl(getTranslatedString(R.string.forgotten_password), this)
    }

    override fun onResume() {
        super.onResume()

        // Registering before calling fetch means a LanguageController.BROADCAST sent as a result
        // of that fetch reaches the receiver.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, IntentFilter(LanguageController.BROADCAST))
        LanguageController.fetch(applicationContext)
    }

    override fun onPause() {
        super.onPause()

        // Unregistering here pairs with the registration in onResume, so each resume leaves
        // exactly one registration.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }
}
