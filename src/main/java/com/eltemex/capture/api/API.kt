/*
 * Sets up the three Retrofit clients held in the companion object and the ServiceFactory built
 * from them; all of them share Gson conversion and RxJava2 call adapters. Only apiApi goes through
 * the interceptor that adds a Bearer header and watches for 401; authApi and nislApi use plain
 * OkHttpClient instances. An API must be constructed before anything reads the lateinit fields,
 * and services stays null until then.
 */
package com.eltemex.capture.api

import android.content.Context
import android.content.Intent
import com.eltemex.capture.R
import com.eltemex.capture.api.services.ServiceFactory
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.util.AppPreferences
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit clients: authApi and apiApi on the VEO server, nislApi on the NISL server.
 * apiApi sends the stored access token, and a 401 from it logs the user out and opens Login.
 */
class API(context: Context) {

    /**
     * These fields are shared by the whole process, so a second API construction replaces every
     * client and the factory.
     */
    companion object {
        var services: ServiceFactory? = null
        lateinit var authApi: Retrofit
        lateinit var apiApi: Retrofit
        lateinit var nislApi: Retrofit

        private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    init {
        val appContext = context.applicationContext
        // The token is read at each request, so a token saved after construction is sent without
        // rebuilding the client.
        val apiClient = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer ${AppPreferences.accessToken}")
                    .build())
            // The 401 response is still returned to the caller after the logout has started.
            if (response.code() == 401) {
                unauthorized(appContext)
            }
            response
        }.build()

        authApi = retrofit(context.getString(R.string.api_url), OkHttpClient())
        apiApi = retrofit(context.getString(R.string.api_url), apiClient)
        nislApi = retrofit(context.getString(R.string.nisl_url), OkHttpClient())
        services = ServiceFactory(this)
    }

    /**
     * Clears the stored login state before opening Login; NEW_TASK is required because the
     * application context is not an Activity, and CLEAR_TASK drops the screens underneath.
     */
    private fun unauthorized(context: Context) {
        AppPreferences.loggedIn = false
        AppPreferences.accessToken = ""
        AppPreferences.skippedLogin = false
        AppPreferences.userLoggedIn = -1
        context.startActivity(Intent(context, LoginActivity::class.java)
                .putExtra(LoginActivity.UNAUTHORISED_EXTRA, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
