/*
 * Exercises the video and user DAOs against the per-test database from AppTest. Each test stores
 * VideoSource rows through addVideo, which waits for the commit, then calls one DAO method and
 * reads the rows back. Writes that the DAO makes in the background are awaited with idleUntil on a
 * changed field before asserting. The Home tests build HomeActivity first, so saved and changed
 * videos must reach its list and tab title while it is open.
 */
package com.eltemex.capture

import android.os.Handler
import android.os.HandlerThread
import android.widget.TextView
import androidx.lifecycle.Observer
import com.eltemex.capture.db.models.VeoUser
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.util.AppPreferences
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class VideoDaoTest : AppTest() {
    private val dao get() = Realm.getDefaultInstance().videoDao()

    /**
     * Every row has one file source, the title "Video <id>" and owner 1 unless given; the status
     * ints are the raw values that the assertions compare.
     */
    private fun video(id: Long, guest: Boolean = false, owner: Int? = 1, transcode: Int = 0, upload: Int = 0,
                      path: String = "", deleted: Boolean = false) =
            VideoSource(id, arrayListOf(VideoFileSource("$id.mp4", 5)).toRealmList(), "Video $id", "", transcodeStatus = transcode,
                    transcodedVideoPath = path, uploadStatus = upload, guest = guest, owner = owner, deleted = deleted)

    /**
     * Sorted by id so assertions can list rows in order; deleted videos do not appear here, which
     * the delete test relies on.
     */
    private fun all() = dao.getAllUnuploadedVideos().sortedBy { it.id }

    @Test
    fun getAllVideosKeepsTheOwnersOrTheGuestVideosThatAreNotDeleted() {
        AppPreferences.userLoggedIn = 1
        // Only video 1 matches logged-in user 1: video 2 has another owner, 3 is a guest video and
        // 4 is deleted. The guest list gets just video 3.
        listOf(video(1), video(2, owner = 2), video(3, guest = true, owner = null), video(4, deleted = true)).forEach { addVideo(it) }

        assertEquals(listOf(1L), dao.getAllVideos(false).map { it.id })
        assertEquals(listOf(3L), dao.getAllVideos(true).map { it.id })
    }

    @Test
    fun theQueuesHoldQueuedVideosThatAreNotDeleted() {
        // Video 1 alone reaches the transcode queue, because 2 has the same status but is deleted;
        // only 3, with transcode 4 and upload 1, is in the upload queue, while 4 with transcode 2
        // is not.
        listOf(video(1, transcode = 1), video(2, transcode = 1, deleted = true), video(3, transcode = 4, upload = 1),
                video(4, transcode = 2, upload = 1), video(5)).forEach { addVideo(it) }

        assertEquals(listOf(1L), dao.getTranscodeQueue().map { it.id })
        assertEquals(listOf(3L), dao.getUploadQueue().map { it.id })
    }

    @Test
    fun aCompletedUploadRecordsTheUploaderAndReturnsToWaiting() {
        AppPreferences.userLoggedIn = 6
        addVideo(video(1, owner = 6, transcode = 4, upload = 2))
        var done = false
        // The second call runs in the first one's callback, so the id and progress are stored
        // before the completing write; afterwards the status reads 0 and logged-in user 6 is
        // listed as uploader.
        dao.setUploaded(1, uploadId = 42, uploadProgress = 100) { dao.setUploaded(1, VideoSource.STATUS_COMPLETE) { done = true } }
        idleUntil { done }

        val video = dao.getAllVideos()[0]
        assertEquals(listOf(6), video.uploaders.map { it.value })
        assertEquals(listOf(0, 42, 100), listOf(video.uploadStatus, video.uploadedId, video.uploadingProgress))
    }

    @Test
    fun addingAVideoAgainReplacesTheOneWithItsId() {
        addVideo(video(1))
        // Same id twice: the second write replaces the first instead of adding a row.
        addVideo(video(1).apply { title = "Edited" })
        assertEquals(listOf("Edited"), all().map { it.title })
    }

    @Test
    fun deleteVideoHidesItAndRemovesOnlyAFinishedCompression() {
        val finished = File(app.cacheDir, "1.mp4").apply { writeBytes(ByteArray(4)) }
        val partial = File(app.cacheDir, "2.mp4").apply { writeBytes(ByteArray(4)) }
        addVideo(video(1, transcode = 4, path = finished.path))
        addVideo(video(2, transcode = 2, path = partial.path))
        // Video 1 had finished compressing, so its output file goes; video 2 was still at status
        // 2, so its file stays.
        dao.deleteVideo(1)
        dao.deleteVideo(2)

        assertTrue(all().isEmpty())
        assertFalse(finished.exists())
        assertTrue(partial.exists())
    }

    @Test
    fun resetFailsSetsFailedWorkBackToWaiting() {
        addVideo(video(1, transcode = 3, upload = 3))
        addVideo(video(2, transcode = 4, upload = 1))
        dao.resetFails()
        // The first row's status turning 0 shows that the background write has landed.
        idleUntil { all()[0].transcodeStatus == 0 }

        // Transcode and upload status per video: video 1 goes from 3 and 3 to 0 and 0, while video
        // 2 keeps 4 and 1.
        assertEquals(listOf(0, 0, 4, 1), all().flatMap { listOf(it.transcodeStatus, it.uploadStatus) })
    }

    @Test
    fun invalidateAllSetsQueuedAndRunningWorkBackAndDropsPartialFiles() {
        val partial = File(app.cacheDir, "2.mp4").apply { writeBytes(ByteArray(4)) }
        addVideo(video(1, transcode = 1))
        addVideo(video(2, transcode = 2, path = partial.path).apply { transcodingProgress = 30 })
        addVideo(video(3, transcode = 4, upload = 2, path = "/movies/3.mp4").apply { uploadingProgress = 70 })
        addVideo(video(4, transcode = 4, upload = 3))
        dao.invalidateAll()
        idleUntil { all()[0].transcodeStatus == 0 }

        // Videos 1 and 2, queued or compressing, go back to 0; videos 3 and 4 keep compression 4.
        // Video 3's upload at 2 returns to 0, while video 4's 3 stays.
        assertEquals(listOf(0, 0, 4, 4), all().map { it.transcodeStatus })
        assertEquals(listOf(0, 0, 0, 3), all().map { it.uploadStatus })
        // The running compression's path is cleared and its file deleted, while video 3's finished
        // path survives.
        assertEquals(listOf("", "", "/movies/3.mp4"), all().take(3).map { it.transcodedVideoPath })
        assertEquals(listOf(0, 0), listOf(all()[1].transcodingProgress, all()[2].uploadingProgress))
        assertFalse(partial.exists())
    }

    @Test
    fun liveDataDeliversAfterEachWrite() {
        val delivered = mutableListOf<Int>()
        val live = dao.getLiveDataVideos(guest = true)
        live.observeForever(Observer { delivered += it.size })
        // The first delivery is the empty list, before any write.
        idleUntil { delivered == listOf(0) }
        addVideo(video(1, guest = true, owner = null))
        idleUntil { delivered.last() == 1 }
    }

    @Test
    fun savedVideosAndChangesFromAnotherThreadShowOnHomeLive() {
        // Home is open before the video is saved, so the row can only arrive through a live
        // update.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        addVideo(video(9, guest = true, owner = null))
        idleUntil { rowStatus(home) == "Awaiting compression" }
        val guestTab = home.findViewById<TabLayout>(R.id.homeScreenTabLayout).getTabAt(1)!!.customView!!
        assertEquals("Guest videos (1)", guestTab.findViewById<TextView>(R.id.text).text)

        // The DAO writes come from a HandlerThread with its own Realm instance, so Home must pick
        // up changes made off the main thread.
        val service = HandlerThread("service").apply { start() }
        Handler(service.looper).post {
            Realm.getDefaultInstance().videoDao().setTranscoded(9, VideoSource.STATUS_IN_PROGRESS, transcodeProgress = 40)
        }
        idleUntil { rowStatus(home) == "Compressing" }
        // The last visible text of the row is the compression progress.
        assertEquals("40%", texts(row(home)!!).last())
        Handler(service.looper).post { Realm.getDefaultInstance().videoDao().setTranscoded(9, VideoSource.STATUS_COMPLETE) }
        idleUntil { rowStatus(home) == "Awaiting upload" }
        service.quit()
    }

    @Test
    fun theCurrentUserIsTheLoggedInOne() {
        val users = Realm.getDefaultInstance().usersDao()
        users.addUser(VeoUser(1, "Ada", "Byron", "ada@nisl.example", "Teacher", 11))
        users.addUser(VeoUser(2, "Alan", "Moore", "alan@nisl.example", "Head", 12))
        // Same id 2 again with a new email; the final wait shows that the later write wins.
        users.addUser(VeoUser(2, "Alan", "Moore", "alan.moore@nisl.example", "Head", 12))
        // Preferences are fresh, so no user is logged in yet.
        assertNull(users.currentUser())
        AppPreferences.userLoggedIn = 2
        idleUntil { users.currentUser()?.email == "alan.moore@nisl.example" }
    }
}
