/*
 * Shows a logout popup as an alert dialog built from a custom layout, and runs the given callback
 * when its logout button is pressed. The dialog's window background is made transparent, so only
 * the inflated layout is drawn.
 */
package com.eltemex.capture.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import com.eltemex.capture.R

class LogoutDialog(
    val activity: Activity,
    val onLogoutButtonPress: () -> Unit
) {
    fun show() {
        with(AlertDialog.Builder(activity)) {
            setView(getView())

            val dialog = create()

            dialog?.show()
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun getView(): View {
        val view = activity.layoutInflater.inflate(
            R.layout.popup_logout_menu,
            null,
            false
        )
        // The click only invokes the callback and does not dismiss the dialog itself.
        view.findViewById<View>(R.id.popupLogoutButton).setOnClickListener { onLogoutButtonPress() }

        return view
    }
}
