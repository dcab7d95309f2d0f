/*
 * Runs as a foreground service that works through two database queues on one HandlerThread. Each
 * pass of processNext takes the first video to compress, or, when there is none, the first to
 * upload while logged in, and the DAO callback of each status write starts the next pass. Starts
 * arriving through onStartCommand only post to the worker, and the running flag keeps a second
 * loop from starting while one is going. When both queues are empty the main thread runs finished,
 * which stops the service unless a newer start arrived. ACTION_END and onDestroy set stopped,
 * which each step checks before writing or going on.
 */
package com.eltemex.capture.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.eltemex.capture.R
import com.eltemex.capture.api.API
import com.eltemex.capture.api.models.VideoInformationBody
import com.eltemex.capture.api.services.UploadingService
import com.eltemex.capture.db.factories.VideoDao
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.getTranslatedString
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.File

/**
 * Compresses the videos queued for compression, then uploads those queued for upload while a user
 * is logged in, one at a time on a worker thread, until both queues are empty. Each step waits
 * for the database to commit the step before it, so the next query sees it.
 */
class TranscodingUploadingService : Service() {

    companion object {
        const val ACTION_START = "com.eltemex.capture.foreground_start"
        const val ACTION_END = "com.eltemex.capture.foreground_end"
        private const val TAG = "TranscodingUploadingService"
        private const val CHANNEL_ID = "transcoding_uploading"
        private const val WORKING_NOTIFICATION = 1
        private const val DONE_NOTIFICATION = 2

        @Volatile
        var IS_ALIVE = false

        /**
         * ACTION_START goes through startForegroundService, which obliges the service to call
         * startForeground soon, as onStartCommand does first for that action; ACTION_END is an
         * ordinary start.
         */
        fun startService(context: Context, action: String) {
            val intent = Intent(context, TranscodingUploadingService::class.java).setAction(action)
            if (action == ACTION_START)
                ContextCompat.startForegroundService(context, intent)
            else
                context.startService(intent)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var worker: HandlerThread? = null
    private lateinit var workHandler: Handler
    private lateinit var dao: VideoDao

    /**
     * stopped and latestStartId are written on the main thread and read on the worker, hence
     * volatile.
     */
    @Volatile
    private var stopped = false
    @Volatile
    private var latestStartId = 0
    // Read and written on the worker thread only
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_END stops at once; the worker sees stopped at its next check and returns without
        // writing a final status for the current video.
        if (intent?.action == ACTION_END) {
            stopped = true
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }
        IS_ALIVE = true
        // Lets finished tell whether a start came in after the queues were found empty: the loop
        // ends holding id 2, but if start 3 arrives before finished(2) runs, finished returns and
        // the loop that start 3 posted carries on.
        latestStartId = startId
        startForeground(WORKING_NOTIFICATION, notification(getTranslatedString(R.string.captureApp_service_working), 0))
        // The worker and its DAO are made once per service instance; the Realm is opened on the
        // worker because a Realm instance is bound to the thread that opened it.
        if (worker == null) {
            worker = HandlerThread(TAG).also { it.start() }
            workHandler = Handler(worker!!.looper)
            workHandler.post { dao = Realm.getDefaultInstance().videoDao() }
        }
        // Posted behind the DAO setup, so dao is set before processNext first runs.
        workHandler.post {
            if (!running) {
                running = true
                processNext()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopped = true
        worker?.quitSafely()
        IS_ALIVE = false
        super.onDestroy()
    }

    /**
     * Compression comes first, so an upload waits until the compress queue is empty; the upload
     * queue is read only while logged in.
     */
    private fun processNext() {
        if (stopped) return
        val toCompress = dao.getTranscodeQueue().firstOrNull()
        val toUpload = if (AppPreferences.loggedIn) dao.getUploadQueue().firstOrNull() else null
        when {
            toCompress != null -> compress(toCompress)
            toUpload != null -> upload(toUpload)
            else -> {
                running = false
                // The id is captured on the worker at the moment the queues were empty, before any
                // later start can change it.
                val startId = latestStartId
                mainHandler.post { finished(startId) }
            }
        }
    }

    private fun finished(startId: Int) {
        // A start that came in since the queues were found empty goes on working
        if (stopped || startId != latestStartId) return
        notificationManager().notify(DONE_NOTIFICATION, notification(getTranslatedString(R.string.captureApp_service_done), null))
        stopForeground(true)
        stopSelf()
    }

    private fun compress(video: VideoSource) {
        // The IN_PROGRESS write is made first, and the rest of the work runs in the callback
        // passed to the DAO.
        dao.setTranscoded(video.id, VideoSource.STATUS_IN_PROGRESS, transcodeProgress = 0) {
            val output = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "${video.id}.mp4")
            val compressed = try {
                // The stopped flag is the compressor's cancel check, so ACTION_END ends a
                // compression mid-file with a CancellationException; that is an Exception, so it
                // lands in the catch, which deletes the partial output.
                VideoCompressor(video.sourcePath.map { it.filePath }, output, { stopped }) { percent ->
                    dao.setTranscoded(video.id, transcodeProgress = percent)
                    showProgress(percent)
                }.compress()
                true
            } catch (e: Exception) {
                Logs.e(TAG, "Compression of ${video.id} failed", e)
                output.delete()
                false
            }
            if (stopped) return@setTranscoded
            if (!compressed) {
                dao.setTranscoded(video.id, VideoSource.STATUS_FAILED) { processNext() }
            } else {
                // On success the path and 100 percent are stored; a video marked for upload after
                // compression is queued for upload only if a user is still logged in.
                dao.setTranscoded(video.id, VideoSource.STATUS_COMPLETE, output.absolutePath, 100) {
                    if (video.uploadAfterTranscoding && AppPreferences.loggedIn)
                        dao.setUploaded(video.id, VideoSource.STATUS_IN_QUEUE) { processNext() }
                    else
                        processNext()
                }
            }
        }
    }

    private fun upload(video: VideoSource) {
        dao.setUploaded(video.id, VideoSource.STATUS_IN_PROGRESS, uploadProgress = 0) {
            try {
                // Any failure, from a missing API to a network error, ends in the catch below and
                // marks the video FAILED.
                val service = API.services?.uploadingService ?: throw IllegalStateException("The API isn't set up")
                // Three blocking steps run on the worker: the metadata post returns an upload id,
                // which is stored at once and then exchanged for the upload URL.
                val uploadId = service.postVideoMetadata(VideoInformationBody(video.title, video.description)).blockingGet()
                dao.setUploaded(video.id, uploadId = uploadId)
                val url = service.getVideoUploadToken(uploadId).blockingGet()
                var error: Throwable? = null
                // Starts at -1 so that 0 percent is reported; later fractions pass only when the
                // whole percent changes, e.g. 0.421 and 0.429 both give 42 and are written once.
                var progress = -1
                UploadingService.UploadingServiceHelper.uploadVideoToUrl(url, File(video.transcodedVideoPath))!!
                        .subscribeOn(Schedulers.io())
                        .blockingSubscribe({ fraction ->
                            val percent = (fraction * 100).toInt()
                            if (percent != progress) {
                                progress = percent
                                dao.setUploaded(video.id, uploadProgress = percent)
                                showProgress(percent)
                            }
                        }, { error = it })
                // blockingSubscribe hands errors to the callback instead of throwing, so the kept
                // error is thrown here to reach the catch.
                error?.let { throw it }
                if (!stopped) dao.setUploaded(video.id, VideoSource.STATUS_COMPLETE) { processNext() }
            } catch (e: Throwable) {
                Logs.e(TAG, "Upload of ${video.id} failed", e)
                if (!stopped) dao.setUploaded(video.id, VideoSource.STATUS_FAILED) { processNext() }
            }
        }
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun showProgress(percent: Int) {
        if (!stopped)
            notificationManager().notify(WORKING_NOTIFICATION, notification(getTranslatedString(R.string.captureApp_service_working), percent))
    }

    private fun notification(text: String, progress: Int?): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(NotificationChannel(CHANNEL_ID,
                    getTranslatedString(R.string.captureApp_service_channel), NotificationManager.IMPORTANCE_LOW))
        }
        // A null progress gives a plain notification, as the done message uses; a number adds a
        // 0..100 bar and makes the notification ongoing.
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_button_upload)
                .setContentTitle(getTranslatedString(R.string.app_name))
                .setContentText(text)
                .apply { progress?.let { setProgress(100, it, false).setOngoing(true) } }
                .build()
    }
}
