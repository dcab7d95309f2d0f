package com.eltemex.capture.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.util.TypedValue
import android.view.View
import androidx.annotation.StringRes
import com.eltemex.capture.language.LanguageController
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The translation fetched from the server while the device language matches, else the bundled
 * string.
 */
fun Context.getTranslatedString(@StringRes resource: Int): String =
        LanguageController.getStringFromResources(this, resource)

/**
 * Screens 600dp wide or more, in their smaller dimension, count as tablets.
 */
fun Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

/**
 * The file path behind a file or media store Uri, or null when there is none.
 */
fun Uri.toFilePath(context: Context): String? {
    if (scheme == "file") return path
    return context.contentResolver.query(this, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}

private fun File.trackFormats(): List<MediaFormat> {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(absolutePath)
        return (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
    } finally {
        extractor.release()
    }
}

fun File.hasAudioTrack(): Boolean =
        trackFormats().any { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }

/**
 * Width over height of the first video track.
 */
fun File.getAspectRatio(): Float {
    val video = trackFormats().first { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
    return video.getInteger(MediaFormat.KEY_WIDTH).toFloat() / video.getInteger(MediaFormat.KEY_HEIGHT)
}

fun Activity.getActionBarSize(): Int {
    val value = TypedValue()
    theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
    return TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
}

fun Activity.getSize(): Point = Point().also { windowManager.defaultDisplay.getSize(it) }

fun Int.getDp(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}
