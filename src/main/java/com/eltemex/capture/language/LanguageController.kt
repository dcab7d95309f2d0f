/*
 * Keeps the app's translated strings in step with the device locale. fetch first reloads any
 * cached "<lang>.json" from internal storage, then asks the language service for a version number
 * and then the translations on an IO thread, and on the main thread saves a non-empty result and
 * sends a local broadcast. Saving flattens the JSON into AppPreferences and writes the cache file,
 * so string lookups later only read that flattened map. getStringFromResources falls back to the
 * bundled resource when the stored language differs from the current one or the key is absent.
 */
package com.eltemex.capture.language

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.StringRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.eltemex.capture.api.API
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.FileUtils
import com.eltemex.capture.util.Logs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileReader
import java.util.HashMap
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate", "unused")
class LanguageController {
    companion object {
        const val TAG = "LanguageController"
        const val BROADCAST = "LANGUAGE_FETCHED"
        const val dev = true

        /**
         * Builds a tag such as "en-US" from the first configured locale, using the locales list on
         * N and newer and the single locale field before that; a locale with no country gives a
         * tag like "fr-".
         */
        fun getCurrentLanguage(context: Context): String {
            val locale: Locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.resources.configuration.locales.get(0)
            } else {
                locale = context.resources.configuration.locale
            }

            return locale.language + '-' + locale.country
        }

        @SuppressLint("CheckResult")
        fun fetch(context: Context) {
            val lang = getCurrentLanguage(context)
            Logs.i(TAG, "Fetching for language $lang")
            // Switching language resets the stored version to 0 before the network chain records
            // the new one.
            if (lang != AppPreferences.lastLanguage)
                AppPreferences.lastLanguageVersion = 0
            updateFromLocaleFile(context, getCurrentLanguage(context))
            // The chain runs only when API.services and languageService are both non-null;
            // otherwise nothing is fetched and no broadcast is sent.
            API.services?.languageService?.getLocalVersion(lang)?.toObservable()
                    ?.subscribeOn(Schedulers.io())
                    ?.flatMap {
                        AppPreferences.lastLanguageVersion = it
                        API.services?.languageService?.getTranslations(lang)?.toObservable()
                    }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.map { it.toString() }
                    ?.subscribe({ response ->
                        if (response != "{}") {
                            AppPreferences.lastLanguage = lang
                            val jsonObject = Gson().fromJson(response, JsonObject::class.java)
                            saveLanguageToFile(context, lang, jsonObject)
                            broadcastCompletion(context)
                        }
                    }, { e ->
                        Logs.e(TAG, "Error loading languages for $lang", e)
                        // A failure sends the same broadcast as a success.
                        broadcastCompletion(context)
                    })
        }

        // Flattens nested objects into dot-separated keys
        private fun turnJsonToMap(jsonObject: JsonObject, currentKey: String,
                          mapProgress :HashMap<String, String>): HashMap<String, String> {
            // Nested objects recurse with a longer prefix into the same map, so
            // {"a":{"b":"x"},"c":"y"} yields "a.b" to "x" and "c" to "y"; a repeated flattened key
            // keeps the last value seen.
            for (key in jsonObject.keySet()) {
                val element = jsonObject[key]
                if(element.isJsonObject) {
                    turnJsonToMap(element.asJsonObject, currentKey + key + ".",
                            mapProgress)
                }
                else
                    mapProgress[currentKey + key] = element.asString
            }
            return mapProgress
        }

        fun saveLanguageToFile(context: Context, locale: String, source: JsonObject) {
            val path = context.filesDir.absolutePath + "/" + locale + ".json"
            // AppPreferences receives the flattened keys, while the file keeps the original nested
            // JSON so it can be reparsed later.
            val map = turnJsonToMap(source, "", HashMap())
            AppPreferences.addAllToLang(map)
            FileUtils.writeToFile(path, source.toString())
        }

        fun updateFromLocaleFile(context: Context, locale: String) {
            val path = context.filesDir.absolutePath + "/" + locale + ".json"
            val file = File(path)

            if (!file.exists()) {
                Logs.i(TAG, "File for $locale doesn't exist")
                return
            }
            val jsonReader = JsonReader(FileReader(file))
            val jsonObject = Gson().fromJson<JsonObject>(jsonReader, JsonObject::class.java)
            jsonReader.close()
            // Re-saving writes the parsed content back to the same path and reloads its flattened
            // keys into AppPreferences.
            saveLanguageToFile(context, locale, jsonObject)
        }

        fun getStringFromResources(context: Context, @StringRes resource: Int): String {
            // The resource's entry name, e.g. "app_name", is the lookup key, so the flattened JSON
            // keys are expected to match resource names.
            val name = context.resources.getResourceEntryName(resource)
            Logs.i(TAG, "name of resource $resource is $name")
            var string: String? = null
            if (AppPreferences.lastLanguage == getCurrentLanguage(context))
                string = AppPreferences.getFromLang(name)
            if (string == null)
                string = context.resources.getString(resource)
            return string
        }

        fun broadcastCompletion(context: Context) {
            val localIntent = Intent(BROADCAST)
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
        }
    }
}
