/*
 * Top-level wrappers that take the Context as an argument and pass it on to the Context
 * extensions, plus a lookup of the app's version name and opening a URL with ACTION_VIEW.
 */
package com.eltemex.capture.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes

fun getTranslatedString(context: Context, @StringRes resource: Int): String = context.getTranslatedString(resource)

fun isTablet(context: Context): Boolean = context.isTablet()

fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

fun openUrl(url: String, context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
