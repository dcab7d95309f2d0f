/*
 * Drives HomeActivity through its tabs, rows, speed-dial options and dialogs. Before each screen
 * is built, tests seed videos with addVideo and the login state with logIn, then wait with
 * idleUntil for the rows or tab titles to appear. Storage space, permissions, a camera app and
 * media rows are faked through Robolectric shadows and MediaStoreProvider before the option that
 * needs them is tapped. Started activities and services are then read back from the shadows.
 */
package com.eltemex.capture

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.eltemex.capture.db.models.MyRealmInteger
import com.eltemex.capture.db.models.VideoFileSource
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.toRealmList
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.ui.create.AddDetailsActivity
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.ui.home.VideoListAdapter
import com.eltemex.capture.util.AppPreferences
import com.google.android.material.tabs.TabLayout
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import gun0912.tedimagepicker.TedImagePickerActivity
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeTest : AppTest() {

    /**
     * Each call builds and resumes a new HomeActivity, so a test that needs a second start after
     * logIn or after a changed preference calls it again.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * The two files of 50 and 85 add up to 135, which a row shows as 02:15. A non-guest video is
     * owned by AppPreferences.userLoggedIn, so logIn must run first for it to count as the user's.
     * The id is also read as the creation time in milliseconds.
     */
    private fun video(id: Long, guest: Boolean = true, transcode: Int = 0, path: String = "") = VideoSource(id,
            arrayListOf(VideoFileSource("a.mp4", 50), VideoFileSource("b.mp4", 85)).toRealmList(), "Clip $id", "",
            transcodeStatus = transcode, transcodedVideoPath = path, guest = guest, owner = if (guest) null else AppPreferences.userLoggedIn)

    /**
     * Titles live in each tab's custom view rather than in the tab's own text, so R.id.text is
     * read from each custom view; !! fails the test if a tab has none.
     */
    private fun tabTitles(home: HomeActivity) = home.findViewById<TabLayout>(R.id.homeScreenTabLayout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.text).text.toString() }
    }

    private fun pageTexts(home: HomeActivity, item: Int): List<String> {
        // Setting currentItem first makes currentPage return this page before its texts are read.
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = item
        return texts(currentPage(home))
    }

    /**
     * Registers the movies directory with a total of 1 block and 1 free block; only the available
     * count varies. At 4096 bytes per block, 1.5 GB gives 1.5 × 1073741824 / 4096 = 393216 blocks,
     * and 3.0 GB gives 786432.
     */
    private fun space(home: HomeActivity, gigabytes: Double) = ShadowStatFs.registerStats(
            home.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 1, 1, (gigabytes * (1 shl 30) / 4096).toInt())

    /**
     * Depth-first search that tests a view before its children and returns the first match in
     * child order, or null when nothing in the tree matches.
     */
    private fun <T : View> find(root: View, type: Class<T>, test: (T) -> Boolean): T? = when {
        type.isInstance(root) && test(type.cast(root)!!) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), type, test) }.firstOrNull()
        else -> null
    }

    /** Opens the speed dial and taps the option with that id. */
    private fun HomeActivity.add(option: Int) {
        val dial = findViewById<SpeedDialView>(R.id.homeScreenAddFab)
        // Passing false opens the dial without animation, so the options can be searched straight
        // away.
        dial.open(false)
        // Matches the option by its action item id, which is where HomeActivity's CAMERA_ID,
        // LIBRARY_ID and LIBRARY_MULTIPLE_ID are used; !! fails the test when no option has that
        // id.
        find(dial, FabWithLabelView::class.java) { it.speedDialActionItem.id == option }!!.fab.performClick()
    }

    /**
     * Assumes the latest dialog is an appcompat AlertDialog; any other dialog type fails with a
     * cast error.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun tabsCountTheStoredVideos() {
        logIn()
        addVideo(video(1, guest = false))
        addVideo(video(2, guest = false))
        addVideo(video(3))
        val home = home()
        // Two videos owned by the logged-in user and one guest video give the counts 2 and 1 in
        // the titles. The titles are polled rather than read once.
        idleUntil { tabTitles(home) == listOf("My videos (2)", "Guest videos (1)") }
        // A fresh start opens on the first tab, My videos.
        assertEquals(0, home.findViewById<ViewPager>(R.id.homeViewPager).currentItem)
    }

    @Test
    fun emptyPagesExplainThemselvesAndTheirButtonsLead() {
        val home = home()
        // For a guest, page 1 (guest videos) is empty, and its button opens the speed dial rather
        // than starting an activity.
        assertEquals(listOf("No videos yet. Add one with the button below.", "Add a video"), pageTexts(home, 1))
        currentPage(home).findViewById<View>(R.id.homeScreenEmptyButton).performClick()
        assertTrue(home.findViewById<SpeedDialView>(R.id.homeScreenAddFab).isOpen)
        // Page 0 asks a guest to log in, and the button with the same id leads to LoginActivity
        // there.
        assertEquals(listOf("Log in to see your videos.", "Log in"), pageTexts(home, 0))
        currentPage(home).findViewById<View>(R.id.homeScreenEmptyButton).performClick()
        assertTrue(nextActivity(home) is LoginActivity)

        logIn()
        // Once logged in, an empty guest page shows only its message with no button. A new home()
        // is built because the first one started while logged out.
        assertEquals(listOf("There are no guest videos on this device."), pageTexts(home(), 1))
    }

    @Test
    fun pageToLoadIsHonouredOnceAndTheLastTabRemembered() {
        AppPreferences.pageToLoad = 0
        val home = home()
        assertEquals(0, home.findViewById<ViewPager>(R.id.homeViewPager).currentItem)
        // pageToLoad is used once: 0 opens the first tab and is then reset to -1, so later starts
        // ignore it.
        assertEquals(-1, AppPreferences.pageToLoad)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 1
        // Changing the page stores its index in latestHomeTab.
        assertEquals(1, AppPreferences.latestHomeTab)
        AppPreferences.latestHomeTab = 0
        // With pageToLoad back at -1, a new start opens on latestHomeTab.
        assertEquals(0, home().findViewById<ViewPager>(R.id.homeViewPager).currentItem)
    }

    @Test
    fun aGuestsNavigationIconOpensLogin() {
        val home = home()
        // For a guest, the toolbar's navigation item goes to login and finishes home; LoginTest
        // shows that a logged-in user gets the logout sheet instead.
        home.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(nextActivity(home) is LoginActivity)
        assertTrue(home.isFinishing)
    }

    @Test
    fun rowsShowTheirDetailsAndStatus() {
        addVideo(video(1_700_000_000_000))
        val home = home()
        idleUntil { row(home) != null }
        // The date is formatted from the same millisecond id in the default locale. The texts come
        // in row order: title, date, total duration 02:15 from 50 + 85, then the status for a
        // transcodeStatus of 0.
        assertEquals(listOf("Clip 1700000000000", SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000)),
                "02:15", "Awaiting compression"), texts(row(home)!!))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletsShowAGrid() {
        addVideo(video(1))
        val home = home()
        idleUntil { row(home) != null }
        // Under the sw600dp qualifier the tablet resources are used, and the row's title carries
        // the grid layout's id.
        assertEquals("Clip 1", row(home)!!.findViewById<TextView>(R.id.videoGridListItemTitle).text)
    }

    @Test
    fun lowStorageWarnsWithTheFreeSpaceThenGoesOn() {
        val home = home()
        space(home, 1.5)
        home.add(HomeActivity.CAMERA_ID)
        // 1.5 GB available is low enough to warn, and the message repeats that figure as "1.5GB".
        assertEquals(listOf("Low storage", "Only 1.5GB of space is left on this device. Compressing videos may fail."), dialogTexts().take(2))
        // Accepting the warning carries on with the camera option, and because CAMERA isn't
        // granted in this test, the next dialog asks for access.
        positive()
        idleFor(100)
        assertEquals("Camera access needed", dialogTexts()[0])
    }

    @Test
    fun aRefusedPermissionShowsTheDialogThatOpensTheAppsSettings() {
        val home = home()
        // 3.0 GB passes the storage check, so the library option goes straight to its permission
        // dialog.
        space(home, 3.0)
        home.add(HomeActivity.LIBRARY_ID)
        assertEquals("Library access needed", dialogTexts()[0])
        // The positive button opens the system details screen for this package, where the refused
        // permission can be granted.
        positive()
        idleFor(100)
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.eltemex.capture", settings.dataString)
    }

    @Test
    fun theCamerasVideoOpensAddDetails() {
        // Both permissions are granted up front, so the camera option starts recording without
        // asking.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        // Registering an activity for ACTION_VIDEO_CAPTURE gives the package manager a camera app
        // to resolve, so the capture intent can be started for a result.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Record" } })
        val home = home()
        space(home, 3.0)
        home.add(HomeActivity.CAMERA_ID)
        val capture = shadowOf(home).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)

        // A result with no data URI shows the generic error toast and starts nothing.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        val recorded = File(app.cacheDir, "recorded.mp4")
        // With a file URI, the file's path rather than the URI string is passed on to
        // AddDetailsActivity.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(recorded)))
        val details = shadowOf(home).nextStartedActivity
        assertEquals(AddDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(recorded.path, details.getStringExtra(AddDetailsActivity.URI_EXTRA))
    }

    @Test
    fun thePickersChoicesOpenAddDetails() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // The provider serves rows from a shared list, so rows left by earlier tests are cleared.
        // Each row holds an id, a display name, a date in seconds and a path.
        MediaStoreProvider.videos.clear()
        MediaStoreProvider.videos += arrayOf<Any>(4L, "older.mp4", 1_600_000_000L, "/sdcard/older.mp4")
        MediaStoreProvider.videos += arrayOf<Any>(5L, "newer.mp4", 1_700_000_000L, "/sdcard/newer.mp4")
        val home = home()
        space(home, 3.0)

        home.add(HomeActivity.LIBRARY_ID)
        var picker = Robolectric.buildActivity(TedImagePickerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = find(picker.window.decorView, ListView::class.java) { true }!!
        val day = { seconds: Long -> SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(seconds * 1000)) }
        // The picker lists the newest first and shows each name above its day, with the seconds
        // multiplied by 1000 to build the Date.
        assertEquals(listOf("newer.mp4\n" + day(1_700_000_000L), "older.mp4\n" + day(1_600_000_000L)),
                (0 until list.count).map { list.adapter.getItem(it) })
        assertTrue(texts(picker.window.decorView).contains("Choose a video"))
        list.performItemClick(null, 0, 0)
        // A chosen row is drawn with the accent colour as a plain ColorDrawable background.
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), (list.adapter.getView(0, null, list).background as android.graphics.drawable.ColorDrawable).color)
        find(picker.window.decorView, Button::class.java) { it.text == "Next" }!!.performClick()
        idleFor(100)
        // A single choice hands its one path straight to AddDetailsActivity.
        assertEquals("/sdcard/newer.mp4", shadowOf(home).nextStartedActivity.getStringExtra(AddDetailsActivity.URI_EXTRA))

        home.add(HomeActivity.LIBRARY_MULTIPLE_ID)
        picker = Robolectric.buildActivity(TedImagePickerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Clicking the older clip (position 1) before the newer one (position 0) tests whether the
        // selection keeps click order.
        find(picker.window.decorView, ListView::class.java) { true }!!.apply { performItemClick(null, 1, 1); performItemClick(null, 0, 0) }
        // The multiple picker has its own title and shows how many clips are chosen.
        assertTrue(texts(picker.window.decorView).containsAll(listOf("Choose clips", "2")))
        find(picker.window.decorView, Button::class.java) { it.text == "Next" }!!.performClick()
        idleFor(100)
        // The paths are joined with commas in the order they were chosen.
        assertEquals("/sdcard/older.mp4,/sdcard/newer.mp4", shadowOf(home).nextStartedActivity.getStringExtra(AddDetailsActivity.URI_EXTRA))
    }

    @Test
    fun editModeRemovesRowsAfterConfirming() {
        // The compressed file really exists, so the test can see that deletion removes it from
        // disk.
        val compressed = File(app.cacheDir, "1.mp4").apply { writeBytes(ByteArray(8)) }
        addVideo(video(1, transcode = VideoSource.STATUS_COMPLETE, path = compressed.path))
        addVideo(video(2))
        val home = home()
        idleUntil { row(home, 1) != null }
        val remove = { position: Int -> row(home, position)!!.findViewById<View>(R.id.videoListItemRemove) }
        // Outside edit mode the remove button is hidden.
        assertEquals(View.GONE, remove(0).visibility)

        // The toolbar's first menu item toggles edit mode; the same call near the end turns it off
        // again.
        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.homeScreenToolbar).menu.getItem(0))
        idleFor(100)
        assertEquals(View.VISIBLE, remove(1).visibility)
        // Video 2 is listed first, so row 1 holds video 1. Removing it asks for confirmation
        // first.
        remove(1).performClick()
        assertEquals("Delete video", dialogTexts()[0])
        positive()
        // Polls until row 1 is gone. After that only video 2 is left, and video 1's compressed
        // file has been deleted.
        idleUntil { rowStatus(home, 1) == null }
        assertEquals(listOf(2L), videos(guest = true).map { it.id })
        assertFalse(compressed.exists())

        home.onOptionsItemSelected(home.findViewById<Toolbar>(R.id.homeScreenToolbar).menu.getItem(0))
        idleFor(100)
        assertEquals(View.GONE, remove(0).visibility)
    }

    @Test
    fun aReusedRowFollowsOnlyItsNewVideo() {
        addVideo(video(1))
        addVideo(video(2, transcode = VideoSource.STATUS_IN_PROGRESS))
        val home = home()
        idleUntil { row(home, 1) != null }
        val list = currentPage(home).findViewById<RecyclerView>(R.id.homeScreenRecyclerView)
        val adapter = list.adapter as VideoListAdapter
        adapter.setEditing(true)
        val holder = adapter.createViewHolder(list, VideoListAdapter.ITEM_VIEW)
        adapter.bindViewHolder(holder, 1)
        // Binds one holder to video 1 (row 1) and then to video 2 (row 0), as a recycled row would
        // be. Video 2 is compressing, and its remove button stays hidden even in edit mode.
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.videoListItemRemove).visibility)

        idleFor(300)
        // A change to video 1 after the holder has moved on must not reach it, so the status stays
        // at video 2's "Compressing". The idleFor calls on either side give pending updates time
        // to arrive.
        Realm.getDefaultInstance().videoDao().setTranscoded(1, VideoSource.STATUS_FAILED)
        idleFor(300)
        assertEquals("Compressing", holder.itemView.findViewById<TextView>(R.id.videoListItemStatus).text)
    }

    @Test
    fun playOpensTheCompressedVideo() {
        addVideo(video(1, transcode = VideoSource.STATUS_COMPLETE, path = "/movies/1.mp4"))
        val home = home()
        idleUntil { row(home) != null }
        row(home)!!.findViewById<View>(R.id.videoListItemPlayIcon).performClick()
        val play = shadowOf(home).nextStartedActivity
        // Play sends the compressed path, not the source clips, as ACTION_VIEW with the video/mp4
        // type.
        assertEquals(listOf(Intent.ACTION_VIEW, "/movies/1.mp4", "video/mp4"), listOf(play.action, play.dataString, play.type))
    }

    @Test
    fun uploadWhileLoggedOutQueuesCompression() {
        addVideo(video(1))
        val home = home()
        idleUntil { rowStatus(home) == "Awaiting compression" }
        row(home)!!.findViewById<View>(R.id.videoListItemUpload).performClick()
        // A guest's upload tap can only queue compression. It starts the service with the
        // foreground_start action and sets the upload status to waiting.
        idleUntil { rowStatus(home) == "Queued for compression" }
        assertEquals("com.eltemex.capture.foreground_start", shadowOf(app).nextStartedService.action)
        assertEquals(VideoSource.STATUS_WAITING, videos(guest = true)[0].uploadStatus)
    }

    @Test
    fun aVideoThisUserUploadedAsksBeforeUploadingAgain() {
        val user = logIn()
        addVideo(video(1, guest = false, transcode = VideoSource.STATUS_COMPLETE, path = "/movies/1.mp4").apply {
            // The user's id in uploaders marks the video as already uploaded by them, so the row
            // says Uploaded and the upload tap asks before going on.
            uploaders = RealmList<MyRealmInteger>().apply { add(MyRealmInteger(user.id)) }
        })
        val home = home()
        idleUntil { rowStatus(home) == "Uploaded" }
        row(home)!!.findViewById<View>(R.id.videoListItemUpload).performClick()
        assertEquals(listOf("Already uploaded", "You have already uploaded this video. Upload it again?"), dialogTexts().take(2))
        positive()
        // The video is already compressed, so confirming queues the upload directly.
        idleUntil { rowStatus(home) == "Queued for upload" }
    }
}
