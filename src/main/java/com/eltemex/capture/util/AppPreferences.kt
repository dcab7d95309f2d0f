/*
 * Stores session, navigation and language values in two private SharedPreferences files, one
 * reserved for language strings. Properties read with a fixed default for absent keys and write
 * through the private edit helper, which applies each change asynchronously. init must run before
 * any other member, since the preference handles are lateinit and reading them earlier throws.
 */
package com.eltemex.capture.util

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

object AppPreferences {

    private lateinit var preferences: SharedPreferences
    private lateinit var langPreferences: SharedPreferences
    private lateinit var gson: Gson

    // Keys for storage
    private const val logged_in_storage: String = "logged_in_key"
    private const val logged_in_user_id: String = "userLoggedIn"
    private const val page_to_show_key: String = "load_page_key"
    private const val skipped_login_storage: String = "skipped_login"
    private const val access_token_storage: String = "access_token_key"
    private const val refresh_token_storage: String = "refresh_token_key"
    private const val expires_in_storage: String = "expires_in"
    private const val installReferenceKey = "install_reference_key"
    private const val last_language_selected = "last_language"
    private const val last_language_version = "last_language_version"
    private const val last_home_tab = "latest_home_tab"

    /**
     * Both files are opened in private mode, so only this app can read them.
     */
    fun init(context: Context) {
        this.preferences = context.getSharedPreferences("veopreferences", Context.MODE_PRIVATE)
        this.langPreferences = context.getSharedPreferences("languagepreferences", Context.MODE_PRIVATE)
        gson = Gson()
    }

    /**
     * Returns null when the key has never been stored in the language file.
     */
    fun getFromLang(key: String): String?{
        return langPreferences.getString(key, null)
    }

    /**
     * A null value is skipped, so any existing entry for the key is kept rather than removed.
     */
    fun addToLang(key: String, value: String?) {
        // Add string representation to shared preferences
        value?.let {
            // The no-argument edit() here is the platform editor, not the private helper, so apply
            // is called explicitly below.
            with(langPreferences.edit()) {
                putString(key, value)
                apply()
            }
        }
    }

    /**
     * Each entry goes through its own editor and apply, so a map of n pairs makes n separate apply
     * calls.
     */
    fun addAllToLang(pairs: Map<String, String>) {
        pairs.keys.forEach { key ->
            addToLang(key, pairs[key])
        }
    }

    /**
     * Wraps the editor so each setter only lists its put call; apply updates memory at once and
     * saves to disk in the background.
     */
    private inline fun SharedPreferences.edit(
        operation: SharedPreferences.Editor.() -> Unit
    ) {
        val editor = this.edit()
        operation(editor)
        editor.apply()
    }

    /**
     * Defaults to -1 when no tab has been stored.
     */
    var latestHomeTab: Int
        get() = preferences.getInt(last_home_tab, -1)
        set(value) = preferences.edit {
            this.putInt(last_home_tab, value)
        }

    var lastLanguage: String?
        get() = preferences.getString(last_language_selected, null)
        set(value) = preferences.edit {
            this.putString(last_language_selected, value)
        }

    var lastLanguageVersion: Int
        get() = preferences.getInt(last_language_version, 0)
        set(value) = preferences.edit {
            this.putInt(last_language_version, value)
        }

    /**
     * Setting null removes the stored key, so the getter then returns null again.
     */
    var accessToken: String?
        get() {
            return preferences.getString(access_token_storage, null)
        }
        set(value) = preferences.edit {
            this.putString(access_token_storage, value)
        }

    var skippedLogin: Boolean
        get() = preferences.getBoolean(skipped_login_storage, false)
        set(value) = preferences.edit {
            this.putBoolean(skipped_login_storage, value)
        }

    var loggedIn: Boolean
        get() = preferences.getBoolean(logged_in_storage, false)
        set(value) = preferences.edit {
            this.putBoolean(logged_in_storage, value)
        }

    var userLoggedIn: Int
        get() = preferences.getInt(logged_in_user_id, -1)
        set(value) = preferences.edit {
            this.putInt(logged_in_user_id, value)
        }

    /**
     * A missing value comes back as an empty string, so callers never see null.
     */
    var refreshToken: String
        get() = preferences.getString(refresh_token_storage, "") ?: ""
        set(value) = preferences.edit {
            this.putString(refresh_token_storage, value)
        }

    /**
     * Stored as an Int under the expires_in key and read back as -1 when never set.
     */
    var expiresAt: Int
        get() = preferences.getInt(expires_in_storage, -1)
        set(value) = preferences.edit {
            this.putInt(expires_in_storage, value)
        }

    var installReference: String
        get() = preferences.getString(installReferenceKey, "") ?: ""
        set(value) = preferences.edit {
            this.putString(installReferenceKey, value)
        }

    var pageToLoad: Int
        get() = preferences.getInt(page_to_show_key, -1)
        set(value) = preferences.edit {
            this.putInt(page_to_show_key, value)
        }

}
