/*
 * Stores one video in Realm: its source files, title and description, and the status and progress
 * of transcoding and uploading, with both status fields using the STATUS_ codes in the companion.
 * Two objects count as equal whenever their ids match, while contentsSame checks the displayed
 * fields, so two objects with the same id can still differ in contents.
 */
package com.eltemex.capture.db.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VideoSource(
    @PrimaryKey var id: Long,
    var sourcePath: RealmList<VideoFileSource>,
    var title: String,
    var description: String,
    var transcodeStatus: Int = STATUS_WAITING,
    var transcodedVideoPath: String = "",
    var uploadAfterTranscoding: Boolean = true,
    @SerializedName("transcoding_progress") var transcodingProgress: Int = 0,
    @SerializedName("uploading_progress") var uploadingProgress: Int = 0,
    var uploadStatus: Int = STATUS_WAITING,
    var guest: Boolean = false,
    var owner: Int? = null,
    var uploaders: RealmList<MyRealmInteger> = RealmList(),
    @SerializedName("uploaded_id") var uploadedId: Int = -1,
    var deleted: Boolean = false
) : RealmObject() {

    companion object {
        const val STATUS_WAITING = 0
        const val STATUS_IN_QUEUE = 1
        const val STATUS_IN_PROGRESS = 2
        const val STATUS_FAILED = 3
        const val STATUS_COMPLETE = 4
    }

    /**
     * The default id is the current time in milliseconds, so two objects made in the same
     * millisecond get the same id.
     */
    constructor() : this(System.currentTimeMillis(), RealmList(), "", "")

    override fun equals(other: Any?): Boolean {
        if (other !is VideoSource) {
            return false
        }
        return other.id == this.id
    }

    // Compares the displayed fields, unlike equals which only compares ids
    fun contentsSame(other: Any?): Boolean {
        if (other !is VideoSource) {
            return false
        }
        // sourcePath, owner, uploaders, uploadedId, guest, transcodedVideoPath and deleted are not
        // part of this comparison.
        return this.title == other.title &&
                this.description == other.description &&
                this.transcodeStatus == other.transcodeStatus &&
                this.transcodingProgress == other.transcodingProgress &&
                this.uploadingProgress == other.uploadingProgress &&
                this.uploadStatus == other.uploadStatus
    }
}
