/*
 * Shows a bottom sheet that prompts the user to log out and names the current user's email in its
 * title. The sheet and its layout are built once in the constructor. Each show() displays the
 * sheet and then binds the logout button and title text. The logout itself is left to the caller's
 * callback, and dismiss() only closes the sheet.
 */
package com.eltemex.capture.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.eltemex.capture.R
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.views.RoundedButton
import io.realm.Realm

//Dialog to prompt logout
class LogoutBottomDialog(var context: Context) {
    private val sheetDialog: BottomSheetDialog
    private val sheetView : View

    init {
        sheetDialog = BottomSheetDialog(context)
        sheetView = LayoutInflater.from(context).inflate(R.layout.popup_logout_menu, null)
        sheetDialog.setContentView(sheetView)
    }

    fun dismiss(){
        sheetDialog.dismiss()
    }

    /**
     * Each call re-binds the button listener and re-reads the email, so a reused dialog shows the
     * current user.
     */
    fun show(onLogoutClick : ()->Unit){
        sheetDialog.show()

        //Initialise the screen details
        initialiseUi(onLogoutClick)
    }

    private fun initialiseUi(onLogoutClick: (() -> Unit)?) {
        sheetDialog.findViewById<RoundedButton>(R.id.popupLogoutButton)!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                onLogoutClick?.invoke()
            }
        })

        //Get the email address for the current user and set the popup title to explain to user
        val loggedInView = sheetDialog.findViewById<TextView>(R.id.popupLogoutLoggedInUser)!!
        val loggedInPhrase = getTranslatedString(context, R.string.captureApp_screens_home_loggedInAs)
        // use closes the Realm after the read. With no current user or no email, the title gets an
        // empty string.
        val userEmail = Realm.getDefaultInstance().use { it.usersDao().currentUser()?.email } ?: ""
        loggedInView.text = String.format(loggedInPhrase, userEmail)
    }
}
