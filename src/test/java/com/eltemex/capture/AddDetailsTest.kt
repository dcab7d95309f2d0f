/*
 * Robolectric tests of the add-details screen. details opens the screen with clip paths joined by
 * commas, and the checks read view visibility, dialog text, the stored videos and the started
 * service. save grants storage permission, fills in the title and a padded description, then
 * presses the confirm menu item.
 */
package com.eltemex.capture

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.ui.create.AddDetailsActivity
import com.eltemex.capture.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class AddDetailsTest : AppTest() {

    /**
     * The paths travel as one comma-separated extra; two paths p1 and p2 become "p1,p2".
     */
    private fun details(vararg paths: String) = Robolectric.buildActivity(AddDetailsActivity::class.java,
            Intent(app, AddDetailsActivity::class.java).putExtra(AddDetailsActivity.URI_EXTRA, paths.joinToString(",")))
            .setup().get()

    private fun AddDetailsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun AddDetailsActivity.save(title: String) {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        findViewById<EditText>(R.id.addDetailsTitle).setText(title)
        findViewById<EditText>(R.id.addDetailsDescription).setText(" On the beach ")
        onOptionsItemSelected(RoboMenuItem(R.id.action_add_confirm))
    }

    @Test
    fun twoClipsWithAudioShowTheCountAndTotalLengthWithoutWarnings() {
        val screen = details(clip("a.mp4", seconds = 10), clip("b.mp4", seconds = 65))

        // 10 s plus 65 s makes 75 s, shown as 01:15.
        assertEquals("2 videos selected", screen.findViewById<TextView>(R.id.addDetailsPreviewTitle).text)
        assertEquals("01:15", screen.findViewById<TextView>(R.id.addDetailsPreviewLength).text)
        assertFalse(screen.shown(R.id.addDetailsNoAudioWarning))
        assertFalse(screen.shown(R.id.addDetailsAspectWarning))
    }

    @Test
    fun aClipWithoutAudioOrWithAnotherAspectRatioIsWarnedOf() {
        assertTrue(details(clip("a.mp4"), clip("b.mp4", audio = false)).shown(R.id.addDetailsNoAudioWarning))
        // A 720×1280 clip next to a clip built with the defaults triggers the aspect warning,
        // while both clips still have audio.
        val rotated = details(clip("c.mp4"), clip("d.mp4", width = 720, height = 1280))
        assertTrue(rotated.shown(R.id.addDetailsAspectWarning))
        assertFalse(rotated.shown(R.id.addDetailsNoAudioWarning))
    }

    @Test
    fun noClipWithAudioShowsTheInvalidChoiceDialogWhichClosesTheScreen() {
        val screen = details(clip("a.mp4", audio = false))
        // When no clip carries audio, this dialog shows, and pressing its positive button finishes
        // the screen.
        assertEquals("Invalid choice", dialogTexts()[0])
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { screen.isFinishing }
    }

    @Test
    fun anEmptyTitleIsRefused() {
        val screen = details(clip("a.mp4"))
        // A title of only a space counts as empty, and nothing is saved.
        screen.save(" ")
        idleFor(200)
        assertEquals("A title is required", screen.findViewById<EditText>(R.id.addDetailsTitle).error)
        assertTrue(videos(guest = true).isEmpty())
    }

    @Test
    fun savingWhileLoggedOutStoresAQueuedGuestVideoAndStartsTheService() {
        val screen = details(clip("a.mp4"), clip("b.mp4"))
        // Title and description are stored trimmed: " Field trip " and " On the beach " become
        // "Field trip" and "On the beach".
        screen.save(" Field trip ")
        idleUntil { shadowOf(app).peekNextStartedService() != null }

        val video = videos(guest = true).single()
        assertEquals(listOf("Field trip", "On the beach"), listOf(video.title, video.description))
        assertEquals(2, video.sourcePath.size)
        assertEquals(VideoSource.STATUS_IN_QUEUE, video.transcodeStatus)
        // While logged out, the guest video is not marked for upload after compression, and page 1
        // is chosen next.
        assertFalse(video.uploadAfterTranscoding)
        // The string matches TranscodingUploadingService.ACTION_START.
        assertEquals("com.eltemex.capture.foreground_start", shadowOf(app).nextStartedService.action)
        assertEquals(1, AppPreferences.pageToLoad)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun savingWhileLoggedInStoresAnOwnedVideo() {
        val user = logIn()
        details(clip("a.mp4")).save("Assembly")
        idleUntil { videos().isNotEmpty() }

        val video = videos().single()
        assertEquals(user.id, video.owner)
        assertFalse(video.guest)
        // While logged in, the video belongs to the user and is marked for upload after
        // compression, and page 0 is chosen.
        assertTrue(video.uploadAfterTranscoding)
        assertEquals(0, AppPreferences.pageToLoad)
    }
}
