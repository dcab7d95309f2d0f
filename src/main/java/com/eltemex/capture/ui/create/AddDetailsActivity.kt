/*
 * Lets the user add a title and description to a set of videos before queuing them for
 * transcoding. The launching intent carries the video paths. loadUi reads each path's duration
 * into fileSourceList and fills the preview, and any failure while doing so ends the screen
 * through a dialog. On confirm, onContinueClicked checks the title, requests storage permission,
 * saves a VideoSource built from fileSourceList and the form, and starts the transcoding/uploading
 * service. While the activity is resumed, a local broadcast receiver reapplies translated strings
 * whenever LanguageController announces new ones.
 */
package com.eltemex.capture.ui.create

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.android.material.switchmaterial.SwitchMaterial
import com.tbruyelle.rxpermissions2.RxPermissions
import com.eltemex.capture.R
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.language.LanguageController
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.getAspectRatio
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.util.hasAudioTrack
import com.eltemex.capture.util.isTablet
import com.eltemex.capture.util.makeGone
import com.eltemex.capture.util.makeVisible

import io.realm.Realm

import java.io.File

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class AddDetailsActivity : AppCompatActivity() {
    companion object {
        /**
         * The extra's value is split on commas into fileList, so one string carries all selected
         * paths.
         */
        const val URI_EXTRA = "DETAILS_URI_EXTRA"
    }

    /**
     * Paths in the order received; the first one also supplies the preview thumbnail.
     */
    var fileList: java.util.ArrayList<String> = arrayListOf()
    /**
     * Filled by loadUi with one entry per path, each holding its duration in whole seconds, then
     * stored with the saved video.
     */
    var fileSourceList = arrayListOf<VideoFileSource>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_details)
        // Tablets follow the sensor; phones stay locked to portrait.
        requestedOrientation = if (isTablet())
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Initialized here so Realm.getDefaultInstance in onContinueClicked has a configured
        // Realm.
        Realm.init(applicationContext)

        setSupportActionBar(findViewById<Toolbar>(R.id.addDetailsToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Logged-out users never see the upload switch, and onContinueClicked also forces its
        // value to false for them.
        if (!AppPreferences.loggedIn)
            findViewById<SwitchMaterial>(R.id.addDetailsUploadAfterCompressionCheckBox).makeGone()

        loadTextForLanguages()
        OverScrollDecoratorHelper.setUpOverScroll(findViewById<ScrollView>(R.id.addDetailsScrollingView))
        // The extra is required; without it the !! makes onCreate throw a NullPointerException.
        intent.getStringExtra(URI_EXTRA)!!.also {
            fileList = ArrayList(it.split(","))
        }

        // Runs only after fileList is set, since it reads those paths.
        loadUi()
    }

    private fun loadTextForLanguages() {
        supportActionBar?.title = getTranslatedString(R.string.captureApp_screens_addDetails_screenTitle)
        findViewById<AppCompatEditText>(R.id.addDetailsTitle).hint = getTranslatedString(R.string.captureApp_screens_addDetails_title)
        findViewById<AppCompatEditText>(R.id.addDetailsDescription).hint = getTranslatedString(R.string.captureApp_screens_addDetails_description)
        findViewById<SwitchMaterial>(R.id.addDetailsUploadAfterCompressionCheckBox).text =
            getTranslatedString(R.string.captureApp_screens_addDetails_uploadAfterCompression)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_add_details, menu)
        return true
    }

    fun loadUi() {
        try {
            // Any exception thrown in this block, including the deliberate one below, reaches the
            // catch and shows the invalid-choice dialog.
            fileList.let { fileList ->
                if (fileList.isEmpty()) return

                Glide.with(this)
                        .load(fileList.first())
                        .fitCenter()
                        .into(findViewById<ImageView>(R.id.addDetailsPreviewThumbnail))

                fileList.forEach { path ->
                    var duration: Long = 0

                    MediaMetadataRetriever().also { retriever ->
                        retriever.setDataSource(this, Uri.fromFile(File(path)))
                        try {
                            // The metadata is in milliseconds and integer division truncates, e.g.
                            // 2999 ms becomes 2 s. Missing or unparsable metadata leaves the
                            // duration at 0.
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt().div(1000).toLong()
                        } catch (e: Exception) {}
                        retriever.release()
                    }

                    fileSourceList.add(VideoFileSource(path, duration))
                }

                findViewById<TextView>(R.id.addDetailsPreviewTitle).text = String.format(
                        getString(R.string.captureApp_screens_addDetails_amountOfSelectedVideos),
                        fileSourceList.size)

                // Sums the per-file seconds, e.g. 75 + 50 = 125, which formatElapsedTime shows as
                // 02:05.
                var duration = 0
                fileSourceList.forEach { duration += it.duration.toInt() }
                findViewById<TextView>(R.id.addDetailsPreviewLength).text = DateUtils.formatElapsedTime(duration.toLong())

                // A selection in which no file has an audio track is rejected
                if (fileList.none { File(it).hasAudioTrack() })
                    // The exception has no message because the catch only uses it to reach the
                    // dialog.
                    throw IllegalArgumentException()

                // Shows the warning only for a mixed selection, since a selection with no audio at
                // all was already rejected above.
                if (fileList.any { !File(it).hasAudioTrack() })
                    findViewById<TextView>(R.id.addDetailsNoAudioWarning).makeVisible()

                val withAudio = fileList.filter { File(it).hasAudioTrack() }

                // Only files with audio are compared; two or more different ratios among them
                // reveal the aspect warning.
                val aspectRatios = withAudio.map { File(it).getAspectRatio() }
                if (aspectRatios.distinct().size > 1)
                    findViewById<TextView>(R.id.addDetailsAspectWarning).makeVisible()
            }
        } catch (e: Exception) {
            showInvalidChoiceDialog()
        }
    }

    fun showInvalidChoiceDialog() {
        // The dialog cannot be dismissed by tapping outside it; both OK and a cancel end the
        // activity.
        AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setTitle(getTranslatedString(R.string.captureApp_screens_addDetails_invalidVideo_title))
                .setMessage(getTranslatedString(R.string.captureApp_screens_addDetails_invalidVideo_message))
                .setPositiveButton(getTranslatedString(R.string.captureApp_core_ok)) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
    }

    @SuppressLint("CheckResult")
    private fun onContinueClicked() {
        // A title made only of whitespace counts as blank, so an error is set on the field and
        // nothing is saved.
        if (findViewById<AppCompatEditText>(R.id.addDetailsTitle).text?.isBlank() == true) {
            findViewById<AppCompatEditText>(R.id.addDetailsTitle)
                    .error = getTranslatedString(R.string.captureApp_screens_addDetails_titleRequired)
            return
        }

        RxPermissions(this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe {
                    // The current time in milliseconds serves as the video's id.
                    val id = System.currentTimeMillis()
                    val fileSources = fileSourceList.toRealmList()
                    val title = findViewById<AppCompatEditText>(R.id.addDetailsTitle).text.toString().trim()
                    val description = findViewById<AppCompatEditText>(R.id.addDetailsDescription).text.toString().trim()

                    // Uploading after compression needs both a logged-in user and the switch
                    // checked.
                    val uploadAfterCompression =
                            AppPreferences.loggedIn &&
                            findViewById<SwitchMaterial>(R.id.addDetailsUploadAfterCompressionCheckBox).isChecked
                    val guest = !AppPreferences.loggedIn

                    // New videos enter the queue status; guest marks videos created while logged
                    // out.
                    val video = VideoSource(id, fileSources, title, description, transcodeStatus = VideoSource.STATUS_IN_QUEUE, uploadAfterTranscoding = uploadAfterCompression, guest = guest)
                    if (AppPreferences.loggedIn)
                        video.owner = AppPreferences.userLoggedIn

                    // The page index depends only on the login state at save time.
                    AppPreferences.pageToLoad = if (AppPreferences.loggedIn) 0 else 1

                    // use closes the Realm instance after the add call. The service start is
                    // passed to addVideo as its callback.
                    Realm.getDefaultInstance().use { it.videoDao().addVideo(video) {
                        TranscodingUploadingService.startService(this, TranscodingUploadingService.ACTION_START)
                    } }

                    // Leaves the screen right after the add call returns.
                    onBackPressed()
                }
    }

    /**
     * Both handled items still fall through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        if (item.itemId == R.id.action_add_confirm) {
            onContinueClicked()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reapplies the translated title, hints and switch label when a language broadcast arrives.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadTextForLanguages()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registering before fetch means a broadcast sent as a result of the fetch can already
        // reach the receiver.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, IntentFilter(LanguageController.BROADCAST))
        LanguageController.fetch(applicationContext)
    }

    override fun onPause() {
        super.onPause()

        // Unregisters on every pause, matching the registration in onResume, so the receiver is
        // registered only while the activity is resumed.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }
}
