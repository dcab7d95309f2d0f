/*
 * Sends tagged messages to the Crashlytics log at debug, info or error priority and, when a
 * throwable is given, records it as a non-fatal exception.
 */
package com.eltemex.capture.util

import android.util.Log

import com.crashlytics.android.Crashlytics

object Logs {

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Crashlytics.log(Log.DEBUG, tag, message)
        if (throwable != null) {
            Crashlytics.logException(throwable)
        }
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Crashlytics.log(Log.INFO, tag, message)
        if (throwable != null) {
            Crashlytics.logException(throwable)
        }
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Crashlytics.log(Log.ERROR, tag, message)
        // Only the error level also prints the stack trace to standard error.
        throwable?.printStackTrace()
        if (throwable != null) {
            Crashlytics.logException(throwable)
        }
    }
}
