/*
 * Wraps a bottom sheet whose layout is inflated once, at construction. Each show() displays the
 * sheet and then binds its three rows (record, library, multiple library) to the optional
 * callbacks passed in. dismiss() closes that same sheet instance.
 */
package com.eltemex.capture.ui.home

import android.content.Context
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.eltemex.capture.R

class AddVideoBottomDialog(context: Context) {
    private lateinit var sheetDialog: BottomSheetDialog

    init {
        sheetDialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_add_video_bottom_layout, null)
        sheetDialog.setContentView(view)
    }

    fun dismiss() {
        sheetDialog.dismiss()
    }

    fun show(
        onVideoClick: (() -> Unit)? = null,
        onFileClick: (() -> Unit)? = null,
        onFileMultipleClick: (() -> Unit)?
    ) {
        sheetDialog.show()
        // Each call rebinds all three rows and replaces listeners from any earlier show(), so the
        // latest callbacks are the ones that run.
        initialiseUi(onVideoClick, onFileClick, onFileMultipleClick)
    }

    private fun initialiseUi(
        onVideoClick: (() -> Unit)?,
        onFileClick: (() -> Unit)?,
        onFileMultipleClick: (() -> Unit)?
    ) {
        // The !! throws if the layout lacks any of these ids; a null callback leaves the row
        // clickable but doing nothing.
        sheetDialog.findViewById<ConstraintLayout>(R.id.addVideoDialog_record)!!
            .setOnClickListener { onVideoClick?.invoke() }

        sheetDialog.findViewById<ConstraintLayout>(R.id.addVideoDialog_library)!!
            .setOnClickListener { onFileClick?.invoke() }

        sheetDialog.findViewById<ConstraintLayout>(R.id.addVideoDialog_libraryMultiple)!!
            .setOnClickListener { onFileMultipleClick?.invoke() }
    }
}
