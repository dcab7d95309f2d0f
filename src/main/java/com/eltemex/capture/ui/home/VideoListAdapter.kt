/*
 * Shows the recorded videos in a RecyclerView, one row per VideoSource, as a list on phones and a
 * grid on tablets, with a blank trailing row on phones. Each row shows a thumbnail, title,
 * recording date, total length and a status line built from the video's transcode and upload
 * statuses, and offers play, upload and, in editing mode, delete actions. Rows observe Realm live
 * data for their video id, so database changes redraw that row through decideOnState without
 * refreshing the list. The list changes only through update, which diffs against the previous
 * contents, and setEditing, which redraws every row; both work on the shared items list and the
 * editingMode flag.
 */
package com.eltemex.capture.ui.home

import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.eltemex.capture.R
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.format
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.util.isVisible
import com.eltemex.capture.util.makeGone
import com.eltemex.capture.util.makeVisible
import com.eltemex.capture.views.MyPercentage
import io.realm.Realm
import io.realm.RealmResults
import java.util.ArrayList
import java.util.Calendar

/**
 * update clears and refills the items ArrayList in place, so any other holder of that list sees
 * the new contents. isTablet is fixed for the adapter's life and decides both the row layout and
 * whether the blank trailing row exists.
 */
class VideoListAdapter(
    val activity: FragmentActivity,
    val items: ArrayList<VideoSource>,
    val isTablet: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Log tag for the row holders' Logs calls; the per-status logs in decideOnState use their own
     * tag.
     */
    val tag = "VideoListAdapter"
    /**
     * Read by decideOnState on every bind and every live update; change it through setEditing so
     * that rows already on screen are redrawn.
     */
    var editingMode = false
    /**
     * Runs from update when a change leaves the list empty while editingMode is on; setEditing
     * replaces it, and passing no callback clears it.
     */
    var ifNoMore: (() -> Unit)? = null

    companion object {
        /**
         * View types returned by getItemViewType; EMPTY_VIEW marks the blank row past the last
         * item.
         */
        const val ITEM_VIEW = 0
        const val EMPTY_VIEW = 1
    }

    /**
     * newItems must be a different list object from items: items is cleared before newItems is
     * copied in, so passing items itself would leave the adapter with nothing.
     */
    fun update(newItems: ArrayList<VideoSource>) {

        // Copy the current items so DiffUtil can compare against them
        val oldItems = ArrayList<VideoSource>()
        oldItems.addAll(items)

        items.clear()
        items.addAll(newItems)
        // With no old rows there is nothing to diff against, and with no new rows the trailing
        // empty row goes too, which the diff does not count, so a full refresh is used instead.
        if (oldItems.size == 0 || newItems.size == 0) {
            notifyDataSetChanged()
        } else {
            // Because areContentsTheSame gives the same answer as areItemsTheSame, the diff
            // reports only insertions, removals and moves. Matched rows are not rebound here; they
            // pick up status changes from their own observers.
            val diffResult = DiffUtil.calculateDiff(VideoSourceDiffUtil(oldItems, newItems))
            diffResult.dispatchUpdatesTo(this)
        }

        // When editing and no items are left, notify the caller
        if (editingMode && items.isEmpty()) {
            ifNoMore?.invoke()
        }
    }

    /**
     * Always does a full refresh, so every holder re-runs decideOnState in the new mode, which
     * shows or hides the remove button and enables or disables upload.
     */
    fun setEditing(editing: Boolean, ifNoMore: (() -> Unit)? = null) {
        Logs.i("EDIT", "item edit change to $editing")
        editingMode = editing
        this.ifNoMore = ifNoMore
        notifyDataSetChanged()
    }

    /**
     * Any position at or past the end of items is the blank row. On a phone with three videos,
     * positions 0 to 2 are ITEM_VIEW and position 3 is EMPTY_VIEW.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position >= items.size -> EMPTY_VIEW
            else -> ITEM_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The blank row uses the same layout on both device types. Video rows use a grid item on
        // tablets and a list item on phones, each with a holder that looks up that layout's view
        // ids.
        return when (viewType) {
            EMPTY_VIEW -> {
                val view =
                    LayoutInflater.from(activity).inflate(R.layout.item_empty_bottom, parent, false)
                EmptyListItemView(view)
            }
            else -> {
                when {
                    isTablet -> {
                        val view =
                            LayoutInflater.from(activity)
                                .inflate(R.layout.item_home_video_grid_item, parent, false)
                        TabletListItemViewHolder(view)
                    }
                    else -> {
                        val view = LayoutInflater.from(activity)
                            .inflate(R.layout.item_home_video_item, parent, false)
                        PhoneListItemViewHolder(view)
                    }
                }
            }
        }
    }


    override fun getItemCount(): Int {
        // Phones get one blank row after a non-empty list, so 3 videos give 4 rows. Tablets get
        // none, and an empty list gives 0 rows on either device.
        return items.size + (if (isTablet || items.isEmpty()) 0 else 1)
    }


    /**
     * Payloads are ignored and the row is fully rebound. The blank row is not a
     * VideoListItemViewHolder, so it is skipped, and its position, which is past the end of items,
     * is never used as an index.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        when (holder) {
            is VideoListItemViewHolder -> {
                holder.bind(items[position])
            }
        }
    }

    /**
     * Binds the same way as the payload overload; only video holders index into items.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VideoListItemViewHolder -> {
                holder.bind(items[position])
            }
        }
    }

    /**
     * Holds the blank row's view; it carries no data and is never bound.
     */
    inner class EmptyListItemView(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Compares the snapshots passed in by update: oldList is the copy taken before items was
     * replaced, and newList is the incoming list.
     */
    inner class VideoSourceDiffUtil(
        val oldList: ArrayList<VideoSource>,
        val newList: ArrayList<VideoSource>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Identity rests on VideoSource equality as that type defines it.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }


        /**
         * Gives the same answer as areItemsTheSame, so a matched item is always treated as
         * unchanged.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }

        /**
         * A non-null payload would send a change through the payload overload of onBindViewHolder,
         * which ignores it and rebinds.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any {
            return true
        }
    }

    /**
     * Holds the row logic shared by both layouts. Subclasses must assign every lateinit view
     * before calling super.bind, because bind, decideOnState and the click listeners all read
     * them. videoSource and liveData survive recycling, so each bind replaces both.
     */
    open inner class VideoListItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        lateinit var videoThumbnail: ImageView
        lateinit var videoTitle: TextView
        lateinit var videoDate: TextView
        lateinit var videoLength: TextView
        lateinit var videoRemoveButton: ImageButton
        lateinit var videoUploadButton: ImageButton
        lateinit var videoDoneButton: ImageButton
        lateinit var videoPercentage: MyPercentage
        lateinit var videoStatusText: TextView
        lateinit var videoPlayIcon: ImageView
        /**
         * Starts as the item from items and is replaced by the Realm object each time the observer
         * fires, so the button handlers read the latest statuses.
         */
        var videoSource: VideoSource? = null
        /**
         * Kept so the next bind of this holder can drop the observers on the previous video's
         * data.
         */
        var liveData: LiveData<RealmResults<VideoSource>>? = null

        open fun bind(source: VideoSource) {
            videoSource = source

            Logs.i(tag, videoSource.toString())

            // Only the first path's file is used for the thumbnail; with no paths, no image is
            // requested.
            if (source.sourcePath.isNotEmpty()) {
                Glide.with(activity)
                    .load(source.sourcePath.first().filePath)
                    .fitCenter()
                    .into(videoThumbnail)
            }

            val title = source.title

            // The id is read as epoch milliseconds to get the recording date shown on the row.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = source.id
            val date = calendar.time
            val dateString = date.format("dd/MM/yyyy, HH:mm")

            videoTitle.text = title
            // Each path's duration is truncated to a whole number, the values are summed, and the
            // total is formatted as elapsed seconds; clips of 65 and 30 give 95, shown as 01:35.
            videoLength.text =
                DateUtils.formatElapsedTime(
                    source.sourcePath.sumBy {
                        it.duration.toInt()
                    }.toLong()
                )
            videoDate.text = dateString

            videoPlayIcon.setOnClickListener {
                val uri = Uri.parse(source.transcodedVideoPath)
                val videoIntent = Intent(Intent.ACTION_VIEW, uri)
                // setDataAndType sets the uri and the MIME type together; setting the type on its
                // own would clear the uri given to the constructor.
                videoIntent.setDataAndType(
                    Uri.parse(source.transcodedVideoPath),
                    "video/mp4"
                )

                activity.startActivity(videoIntent)
            }

            // Removal always asks for confirmation first; the button itself is shown only in
            // editing mode, when no step is in progress.
            videoRemoveButton.setOnClickListener {
                deleteButtonPressed()
            }

            // Ignored in editing mode; otherwise the press runs the already-uploaded check first.
            videoUploadButton.setOnClickListener {
                if (!editingMode) {
                    doButtonPressed(true)
                }
            }

            // Draws the state once from the bound item now, then again on each database change
            // through subscribe.
            decideOnState()

            subscribe()
        }


        /*
         * Queues transcoding and/or uploading for this video, depending on
         * its current statuses. Asks the user to log in when nothing
         * can be started without an account.
         */
        fun doButtonPressed(checkForOtherUploaders: Boolean = false) {
            // When the check shows its dialog, this press ends here; the dialog's yes calls back
            // in with the check off, so the dialog is not shown twice.
            if (checkForOtherUploaders) {
                if (maybeShowAlreadyUploadedDialog()) {
                    return
                }
            }
            var needToUpload = false
            // Transcoding is queued for a waiting or failed video whatever the login state;
            // uploading also needs a login.
            val needToTranscode =
                videoSource!!.transcodeStatus == VideoSource.STATUS_WAITING ||
                        videoSource!!.transcodeStatus == VideoSource.STATUS_FAILED
            // calledUpload ends true only if something will be queued. Logged out with transcode
            // waiting queues the transcode alone and shows no prompt. Logged in with transcode
            // complete and upload failed queues the upload alone. Logged out with transcode
            // complete shows the login prompt and queues nothing.
            var calledUpload = needToTranscode
            if (AppPreferences.loggedIn) {
                if (videoSource!!.uploadStatus == VideoSource.STATUS_WAITING ||
                    videoSource!!.uploadStatus == VideoSource.STATUS_FAILED
                ) {
                    calledUpload = true
                    needToUpload = true
                }
            } else if (!calledUpload) {
                showLoginPrompt()
            }
            // Each queued step sets its status to 1 first. The service is started only after the
            // DAO's onSuccess callback runs.
            if (calledUpload) {
                if (needToTranscode) {
                    // Each step opens its own default Realm instance and closes it once the DAO
                    // call returns.
                    Realm.getDefaultInstance().apply {
                        videoDao()
                            .setTranscoded(videoSource!!.id, transcodedStatus = VideoSource.STATUS_IN_QUEUE, onSuccess = {
                                TranscodingUploadingService.startService(
                                    activity,
                                    TranscodingUploadingService.ACTION_START
                                )
                            })
                    }.close()
                }
                if (needToUpload) {
                    Realm.getDefaultInstance().apply {
                        videoDao()
                            .setUploaded(videoSource!!.id, uploadedStatus = VideoSource.STATUS_IN_QUEUE, onSuccess = {
                                TranscodingUploadingService.startService(
                                    activity,
                                    TranscodingUploadingService.ACTION_START
                                )
                            })
                    }.close()
                }
            }
        }

        /**
         * Deletes the video from the database by id, then passes update every item except those
         * with that id. update diffs the removal, or refreshes fully when the last row goes, and
         * fires ifNoMore in editing mode once nothing is left.
         */
        fun doDelete() {
            videoSource?.let {
                Realm.getDefaultInstance().use { realm -> realm.videoDao().deleteVideo(it.id) }
                update(ArrayList(items.filter { item ->
                    item.id != it.id
                }))
            }
        }

        /**
         * The delete runs only on yes; no closes the dialog without any action.
         */
        fun deleteButtonPressed() {
            AlertDialog.Builder(activity)
                .setTitle(
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_delete_confirmTitle
                    )
                )
                .setMessage(
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_delete_confirmMessage
                    )
                )
                .setPositiveButton(
                    activity.getTranslatedString(
                        R.string.captureApp_core_yes
                    )
                ) { _, _ ->

                    doDelete()
                }
                .setNegativeButton(
                    activity.getTranslatedString(
                        R.string.captureApp_core_no
                    ), null
                )
                .show()
        }

        /**
         * Returns true only when the video has uploaders and the user is logged in; the dialog is
         * then shown and the caller must stop. The message depends on whether any uploader's value
         * equals the logged-in user. The message comes from getString, while the title and buttons
         * use getTranslatedString.
         */
        fun maybeShowAlreadyUploadedDialog(): Boolean {
            return if (videoSource!!.uploaders.isNotEmpty() && AppPreferences.loggedIn) {
                val loggedInUserHasVideo =
                    videoSource!!.uploaders.any {
                        it.value == AppPreferences.userLoggedIn
                    }
                val textToShow =
                    when {
                        loggedInUserHasVideo -> R.string.captureApp_prompt_videoAlreadyUploaded_currentUserMessage
                        else -> R.string.captureApp_prompt_videoAlreadyUploaded_otherUserMessage
                    }
                val alertText =
                    activity.getString(textToShow)
                AlertDialog.Builder(activity)
                    .setTitle(
                        activity.getTranslatedString(
                            R.string.captureApp_prompt_videoAlreadyUploaded_title
                        )
                    )
                    .setMessage(
                        alertText
                    )
                    .setPositiveButton(
                        activity.getTranslatedString(
                            R.string.captureApp_core_yes
                        )
                    ) { _, _ ->
                        doButtonPressed()
                    }
                    .setNegativeButton(
                        activity.getTranslatedString(
                            R.string.captureApp_core_no
                        ), null
                    )
                    .show()
                true
            } else {
                false
            }
        }

        /*
         * Shows a prompt if the user isn't logged in asking if they want to be if they press upload
         */
        fun showLoginPrompt() {
            AlertDialog.Builder(activity)
                .setTitle(
                    activity.getTranslatedString(
                        R.string.captureApp_prompt_loginToUpload_title
                    )
                )
                .setMessage(
                    activity.getTranslatedString(
                        R.string.captureApp_prompt_loginToUpload_message
                    )
                )
                .setPositiveButton(
                    activity.getTranslatedString(
                        R.string.captureApp_core_yes
                    )
                ) { _, _ ->
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    // The current activity is finished after login is started, so this screen is
                    // closed rather than left underneath.
                    activity.finish()
                }
                .setNegativeButton(
                    activity.getTranslatedString(
                        R.string.captureApp_core_no
                    ), null
                )
                .show()
        }

        // Status codes: 0 waiting, 1 queued, 2 in progress, 3 failed, 4 complete
        fun decideOnState(source: VideoSource? = null) {
            // A live update passes the managed object, which replaces videoSource. A call from
            // bind passes nothing and keeps the bound item.
            source?.let {
                this.videoSource = it
            }
            var statusText = ""
            val transcodeStatus = videoSource!!.transcodeStatus
            // A local copy, so it can be changed for display below without touching the stored
            // video.
            var uploadStatus = videoSource!!.uploadStatus

            // Outside editing the remove button is always hidden. While editing it is shown only
            // when neither transcoding nor uploading is in progress (status 2), and hidden
            // otherwise.
            if (!editingMode) {
                Logs.i(tag, "Removing remove button")
                videoRemoveButton.makeGone()

                // Outside editing the upload button is always re-enabled, undoing the disable set
                // in editing mode.
                videoUploadButton.isEnabled = true
            } else {
                if (videoSource!!.transcodeStatus != VideoSource.STATUS_IN_PROGRESS &&
                    videoSource!!.uploadStatus != VideoSource.STATUS_IN_PROGRESS
                ) {
                    Logs.i(tag, "Showing remove button")
                    videoRemoveButton.makeVisible()

                    // While the remove button shows, upload is disabled.
                    videoUploadButton.isEnabled = false
                } else {
                    videoRemoveButton.makeGone()
                }
            }

            // Show play icon only once the video is transcoded
            if (transcodeStatus == VideoSource.STATUS_COMPLETE) {
                videoPlayIcon.makeVisible()
                // A waiting upload counts as complete if the logged-in user already uploaded it
                if (videoSource!!.uploaders.any {
                        it.value == AppPreferences.userLoggedIn
                    }) {
                    if (videoSource!!.uploadStatus == VideoSource.STATUS_WAITING) {
                        // Only the displayed value changes; the stored upload status stays
                        // waiting, and the row then shows the uploaded text.
                        uploadStatus = VideoSource.STATUS_COMPLETE
                    }
                }
            } else {
                videoPlayIcon.makeGone()
            }

            // Defaults: retry image, no percentage, no upload button, progress 0. Each status
            // branch below overrides only what it needs.
            var uploadButtonImage =
                R.drawable.ic_button_retry
            var singleLineStatus = false
            var showPercentage = false
            var progress = 0
            var showUploadButton = false

            // Transcode states take priority. Upload status is read only when transcoding is
            // complete or has a value that none of these branches match.
            if (transcodeStatus == VideoSource.STATUS_WAITING) {
                Logs.i("STATEHERE", "transcode waiting")
                statusText =
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_status_awaitingCompression
                    )
                showUploadButton = true
            } else if (transcodeStatus == VideoSource.STATUS_IN_PROGRESS) {
                Logs.i("STATEHERE", "transcode doing")
                showPercentage = true
                singleLineStatus = true
                statusText =
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_status_compressing
                    )
                progress = videoSource!!.transcodingProgress
                uploadButtonImage =
                    R.drawable.ic_button_upload
            } else if (transcodeStatus == VideoSource.STATUS_IN_QUEUE) {
                Logs.i("STATEHERE", "transcode queue")
                // Queued transcoding shows the percentage view at 0, since progress keeps its
                // default.
                showPercentage = true
                statusText =
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_status_compressionQueue
                    )
                uploadButtonImage =
                    R.drawable.ic_button_upload
            } else if (transcodeStatus == VideoSource.STATUS_FAILED) {
                Logs.i("STATEHERE", "transcode failed")
                statusText =
                    activity.getTranslatedString(
                        R.string.captureApp_screens_home_status_compressionFailed
                    )
                showUploadButton = true
            } else {
                if (uploadStatus == VideoSource.STATUS_WAITING) {
                    Logs.i("STATEHERE", "upload waiting")
                    statusText =
                        activity.getTranslatedString(
                            R.string.captureApp_screens_home_status_awaitingUpload
                        )
                    showUploadButton = true
                    uploadButtonImage =
                        R.drawable.ic_button_upload
                } else if (uploadStatus == VideoSource.STATUS_IN_QUEUE) {
                    Logs.i("STATEHERE", "upload in queue")
                    showPercentage = true
                    statusText =
                        activity.getTranslatedString(
                            R.string.captureApp_screens_home_status_uploadQueue
                        )
                    uploadButtonImage =
                        R.drawable.ic_button_upload
                } else if (uploadStatus == VideoSource.STATUS_IN_PROGRESS) {
                    Logs.i("STATEHERE", "upload doing")
                    singleLineStatus = true
                    showPercentage = true
                    statusText =
                        activity.getTranslatedString(
                            R.string.captureApp_screens_home_status_uploading
                        )
                    progress = videoSource!!.uploadingProgress
                    uploadButtonImage =
                        R.drawable.ic_button_upload
                } else if (uploadStatus == VideoSource.STATUS_FAILED) {
                    Logs.i("STATEHERE", "upload failed")
                    statusText =
                        activity.getTranslatedString(
                            R.string.captureApp_screens_home_status_uploadingFailed
                        )
                    // A failed upload keeps the default retry image on the button it shows.
                    showUploadButton = true
                } else if (uploadStatus == VideoSource.STATUS_COMPLETE) {
                    Logs.i("STATEHERE", "upload complete")
                    statusText =
                        activity.getTranslatedString(
                            R.string.captureApp_screens_home_status_uploaded
                        )
                    showUploadButton = true
                    uploadButtonImage =
                        R.drawable.ic_button_upload
                }
            }

            videoStatusText.text = statusText
            // In-progress states limit the text to one line and all others allow two;
            // requestLayout makes the new limit take effect.
            videoStatusText.maxLines = when {
                singleLineStatus -> 1
                else -> 2
            }
            videoStatusText.requestLayout()

            // The percentage view wins when both flags are set, and the done button is hidden in
            // both branches. If no status branch matched, neither branch runs, the status text
            // stays blank, and these views keep their previous visibility.
            when {
                showPercentage -> {
                    // Progress is clamped to 0..100, so 130 shows as 100 and -5 as 0.
                    val percentage =
                        Math.min(
                            Math.max(
                                0,
                                progress
                            ), 100
                        )
                    // Visibility is read before makeVisible, so setProgress is told whether the
                    // view was already showing.
                    val isVisible = videoPercentage.isVisible()
                    videoPercentage.makeVisible()
                    videoDoneButton.makeGone()
                    videoUploadButton.makeGone()
                    videoPercentage.setProgress(
                        percentage,
                        isVisible
                    )
                }
                showUploadButton -> {
                    videoPercentage.makeGone()
                    videoDoneButton.makeGone()
                    videoUploadButton.makeVisible()
                    // Shows the image the status branch chose: retry for a waiting or failed
                    // transcode and for a failed upload, upload for a waiting or complete upload.
                    videoUploadButton.setImageDrawable(
                        AppCompatResources.getDrawable(
                            activity,
                            uploadButtonImage
                        )
                    )
                }
            }
        }

        // Function to subscribe to object changes
        private fun subscribe() {
            // A reused row stops following the video it showed before
            liveData?.removeObservers(activity)
            // Create listener for object
            Realm.getDefaultInstance().videoDao().getLiveDataForId(videoSource!!.id)
                .also { liveData = it }
                .observe(
                    activity,
                    Observer { videoSourceRealm ->
                        val videoSourceManaged = videoSourceRealm.first()

                        // Each emission takes the first result for this id, redraws the row and
                        // makes that object the holder's videoSource. The observer is tied to the
                        // activity's lifecycle, so it stops when the activity is destroyed.
                        decideOnState(videoSourceManaged)
                    }
                )
        }
    }

    /**
     * Phone rows look up the list layout's views on every bind, then run the shared bind.
     */
    inner class PhoneListItemViewHolder(itemView: View) : VideoListItemViewHolder(itemView) {
        override fun bind(source: VideoSource) {
            videoThumbnail = itemView.findViewById(R.id.videoListItemThumbnail)
            videoTitle = itemView.findViewById(R.id.videoListItemTitle)
            videoDate = itemView.findViewById(R.id.videoListItemDate)
            videoLength = itemView.findViewById(R.id.videoListItemLength)
            videoRemoveButton = itemView.findViewById(R.id.videoListItemRemove)
            videoUploadButton = itemView.findViewById(R.id.videoListItemUpload)
            videoDoneButton = itemView.findViewById(R.id.videoListItemDone)
            videoPercentage = itemView.findViewById(R.id.videoListItemPercentage)
            videoStatusText = itemView.findViewById(R.id.videoListItemStatus)
            videoPlayIcon = itemView.findViewById(R.id.videoListItemPlayIcon)

            super.bind(source)
        }
    }

    /**
     * Tablet rows work like phone rows, using the grid layout's view ids.
     */
    inner class TabletListItemViewHolder(itemView: View) : VideoListItemViewHolder(itemView) {
        override fun bind(source: VideoSource) {
            videoThumbnail = itemView.findViewById(R.id.videoGridListItemThumbnail)
            videoTitle = itemView.findViewById(R.id.videoGridListItemTitle)
            videoDate = itemView.findViewById(R.id.videoGridListItemDate)
            videoLength = itemView.findViewById(R.id.videoGridListItemLength)
            videoRemoveButton = itemView.findViewById(R.id.videoGridListItemRemove)
            videoUploadButton = itemView.findViewById(R.id.videoGridListItemUpload)
            videoDoneButton = itemView.findViewById(R.id.videoGridListItemDone)
            videoPercentage = itemView.findViewById(R.id.videoGridListItemPercentage)
            videoStatusText = itemView.findViewById(R.id.videoGridListItemStatus)
            videoPlayIcon = itemView.findViewById(R.id.videoGridListItemPlayIcon)

            super.bind(source)
        }
    }
}
