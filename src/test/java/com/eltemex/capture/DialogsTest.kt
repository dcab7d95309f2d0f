/*
 * Builds each dialog on a freshly set-up LoginActivity and reads the texts it shows through
 * dialogTexts. It then clicks the dialog's views by id and checks that each click reaches the
 * lambda passed to the constructor or to show. A last check covers data binding's lookup from a
 * generated id to its name.
 */
package com.eltemex.capture

import android.view.View
import androidx.databinding.DataBindingUtil
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.ui.dialogs.LogoutDialog
import com.eltemex.capture.ui.home.AddVideoBottomDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class DialogsTest : AppTest() {
    private fun screen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun logoutDialogShowsItsLayoutAndItsButtonCallsBack() {
        var pressed = false
        LogoutDialog(screen()) { pressed = true }.show()

        assertTrue(dialogTexts().contains("Log out"))
        // getLatestDialog returns the dialog just shown, so the button is looked up in its layout
        // rather than in the activity's.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.popupLogoutButton).performClick()
        assertTrue(pressed)
    }

    @Test
    fun addVideoSheetShowsItsRowsAndEachCallsItsCallback() {
        val calls = mutableListOf<String>()
        // The lambdas are passed in record, library, multiple order and the rows below are clicked
        // in that same order, so the expected call list follows both.
        AddVideoBottomDialog(screen()).show({ calls += "record" }, { calls += "library" }, { calls += "multiple" })

        assertEquals(listOf("Record a video", "Choose from library", "Choose several clips"), dialogTexts())
        val dialog = ShadowDialog.getLatestDialog()
        listOf(R.id.addVideoDialog_record, R.id.addVideoDialog_library, R.id.addVideoDialog_libraryMultiple)
                .forEach { dialog.findViewById<View>(it).performClick() }
        assertEquals(listOf("record", "library", "multiple"), calls)
    }

    @Test
    fun dataBindingReachesTheAppsMapper() {
        // Getting "items" back for BR.items shows that DataBindingUtil consults the app's
        // generated mapper.
        assertEquals("items", DataBindingUtil.convertBrIdToString(BR.items))
    }
}
