/*
 * Runs TranscodingUploadingService end to end. Videos are saved through AddDetailsActivity or
 * seeded with addVideo, the upload button queues them, and runServices steps the services until a
 * row's status or the service itself reaches the expected state. A gated H.264 encoder can hold
 * compression part way, so a test can see progress or stop the service mid-job. StubServer's
 * upload directory shows which bytes arrived, and login state decides whether a compressed video
 * goes on to upload.
 */
package com.eltemex.capture

import android.content.Intent
import android.widget.EditText
import android.widget.ImageButton
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.ui.create.AddDetailsActivity
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaCodec
import stubserver.StubServer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class ServiceTest : AppTest() {

    /** The device's H.264 encoder, which holds input buffers from the given one on until the gate opens. */
    private fun gatedEncoder(holdAt: Int): CountDownLatch {
        // The gate opens once; after countDown, every waiting call and every later call passes.
        val gate = CountDownLatch(1)
        val calls = AtomicInteger()
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(512, 512) { input: ByteBuffer, output: ByteBuffer ->
            if (calls.incrementAndGet() >= holdAt) gate.await()
            output.put(input)
        })
        return gate
    }

    private fun saveInAddDetails(vararg paths: String) {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val details = Robolectric.buildActivity(AddDetailsActivity::class.java, Intent(app, AddDetailsActivity::class.java)
                .putExtra(AddDetailsActivity.URI_EXTRA, paths.joinToString(","))).setup().get()
        details.findViewById<EditText>(R.id.addDetailsTitle).setText("Field trip")
        // Confirming saves the video with the typed title; without logIn it is stored as a guest
        // video.
        details.onOptionsItemSelected(RoboMenuItem(R.id.action_add_confirm))
    }

    /**
     * Each clip has a duration of 10. Owner and guest follow the login state at the time of the
     * call, so logIn must come first for a user's video.
     */
    private fun waitingVideo(vararg paths: String, id: Long = 7L) = VideoSource(id, ArrayList(paths.map { VideoFileSource(it, 10) }).toRealmList(),
            "Assembly", "", owner = AppPreferences.userLoggedIn, guest = !AppPreferences.loggedIn)

    private fun uploadButton(home: HomeActivity, position: Int = 0) = row(home, position)!!.findViewById<ImageButton>(R.id.videoListItemUpload)

    @Test
    fun loggedInSaveCompressesThenUploadsWithProgress() {
        val user = logIn()
        val gate = gatedEncoder(holdAt = 6)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        saveInAddDetails(clip("a.mp4"), clip("b.mp4"))

        idleUntil { rowStatus(home) == "Queued for compression" }
        // With the encoder held at its 6th call, the two-clip job stops at 50% progress, which is
        // the row's last text.
        runServices { rowStatus(home) == "Compressing" && videos()[0].transcodingProgress == 50 }
        assertEquals("50%", texts(row(home)!!).last())
        gate.countDown()
        // service == null means the service has stopped after uploading.
        runServices { rowStatus(home) == "Uploaded" && service == null }

        val video = videos()[0]
        assertEquals(listOf(user.id), video.uploaders.map { it.value })
        // The server holds the same bytes as the compressed file.
        assertArrayEquals(File(video.transcodedVideoPath).readBytes(), StubServer.uploadedFile(uploads, video.uploadedId).readBytes())
        assertFalse(TranscodingUploadingService.IS_ALIVE)
    }

    @Test
    fun loggedOutSaveIsCompressedButNotUploaded() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        saveInAddDetails(clip("a.mp4"), clip("b.mp4"))
        // Logged out, the job stops after compression at "Awaiting upload".
        runServices { rowStatus(home) == "Awaiting upload" && service == null }

        val video = videos(guest = true)[0]
        assertEquals(VideoSource.STATUS_COMPLETE, video.transcodeStatus)
        assertTrue(File(video.transcodedVideoPath).length() > 0)
        uploadButton(home).performClick()
        // A guest's upload tap asks for login.
        assertEquals("Log in to upload", dialogTexts()[0])
    }

    @Test
    fun uploadButtonOnWaitingRowCompressesThenUploads() {
        logIn()
        addVideo(waitingVideo(clip("a.mp4")))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { rowStatus(home) == "Awaiting compression" }

        uploadButton(home).performClick()
        runServices { rowStatus(home) == "Uploaded" && service == null }
        assertTrue(StubServer.uploadedFile(uploads, videos()[0].uploadedId).exists())
    }

    @Test
    fun unreadableClipFailsAndRetryQueuesItAgain() {
        // This file is never written, so compressing it fails.
        addVideo(waitingVideo(File(app.cacheDir, "unreadable.mp4").absolutePath))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { rowStatus(home) == "Awaiting compression" }

        uploadButton(home).performClick()
        runServices { rowStatus(home) == "Compression failed" && service == null }
        assertEquals(VideoSource.STATUS_FAILED, videos(guest = true)[0].transcodeStatus)
        // Tapping upload on a failed row queues compression again.
        uploadButton(home).performClick()
        idleUntil { rowStatus(home) == "Queued for compression" }
    }

    @Test
    fun serverDownDuringUploadFails() {
        logIn()
        // The video is already compressed with a 100-byte file, so only the upload runs.
        val compressed = File(app.cacheDir, "compressed.mp4").apply { writeBytes(ByteArray(100)) }
        addVideo(waitingVideo(clip("a.mp4")).apply {
            transcodeStatus = VideoSource.STATUS_COMPLETE
            transcodedVideoPath = compressed.absolutePath
        })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { rowStatus(home) == "Awaiting upload" }

        withServerDown {
            uploadButton(home).performClick()
            runServices { rowStatus(home) == "Upload failed" && service == null }
        }
        // The failed upload is stored as the video's upload status.
        assertEquals(VideoSource.STATUS_FAILED, videos()[0].uploadStatus)
    }

    @Test
    fun foregroundEndAndLogoutStopTheService() {
        logIn()
        // Holding at the 2nd call keeps each compression running until the gate opens.
        val gate = gatedEncoder(holdAt = 2)
        addVideo(waitingVideo(clip("a.mp4"), id = 1L))
        addVideo(waitingVideo(clip("b.mp4"), id = 2L))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { rowStatus(home, 1) == "Awaiting compression" }
        uploadButton(home, 0).performClick()
        runServices { rowStatus(home, 0) == "Compressing" }
        assertTrue(TranscodingUploadingService.IS_ALIVE)

        // Sending foreground_end stops the running job and the service.
        TranscodingUploadingService.startService(app, "com.eltemex.capture.foreground_end")
        runServices { service == null }
        assertFalse(TranscodingUploadingService.IS_ALIVE)

        uploadButton(home, 1).performClick()
        runServices { rowStatus(home, 1) == "Compressing" }
        // Logout stops the service the same way.
        home.doLogout()
        runServices { service == null }
        // Opening the gate frees any encoder call still blocked on it after the service has
        // stopped.
        gate.countDown()
        assertFalse(TranscodingUploadingService.IS_ALIVE)
        // Both stopped jobs are reset to status 0, so neither is left marked as compressing.
        idleUntil { Realm.getDefaultInstance().videoDao().getAllUnTranscodedVideos().map { it.transcodeStatus } == listOf(0, 0) }
    }
}
