/*
 * Wraps one Realm instance to read and write VideoSource records, whose transcode and upload
 * status fields hold VideoSource's STATUS_ codes. Writes other than deletion run in
 * executeTransactionAsync on a background Realm and can report completion through an optional
 * callback. Reads either return findAllAsync results wrapped as LiveData or run synchronously and
 * return copies made with copyFromRealm in an ArrayList. Deletion is soft: the deleted flag is
 * set, and every list query except getLiveDataForId filters it out. AppPreferences.userLoggedIn is
 * read for owner filtering and written into uploaders when an upload completes.
 */
package com.eltemex.capture.db.factories

import androidx.lifecycle.LiveData
import com.eltemex.capture.db.asLiveData
import com.eltemex.capture.db.copyFromRealm
import com.eltemex.capture.db.models.MyRealmInteger
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import io.realm.Realm
import io.realm.RealmResults
import java.io.File

/**
 * Provides functions to interact with the Realm database and VideoSource class specifically
 *
 * Transcode/upload status values are VideoSource's STATUS_ codes
 */
class VideoDao(val realm: Realm) {
    /**
     * insertOrUpdate overwrites a stored record with the same primary key instead of adding a
     * second one; onComplete runs only when the transaction succeeds.
     */
    fun addVideo(videoSource: VideoSource, onComplete: (() -> Unit)? = null) {
        realm.executeTransactionAsync({ r ->
            r.insertOrUpdate(videoSource)
        }, {
            onComplete?.invoke()
        })
    }

    // Resets all failed transcoding and uploading to 0
    fun resetFails() {
        // Only FAILED statuses change; progress values and transcoded paths are kept, and no
        // callback reports when the reset is done.
        realm.executeTransactionAsync { newRealm ->
            newRealm.where(VideoSource::class.java)
                    .equalTo("transcodeStatus", VideoSource.STATUS_FAILED)
                    .findAll()
                    .forEach {
                        it.transcodeStatus = VideoSource.STATUS_WAITING
                    }

            // The two passes are independent, so a video that failed both transcoding and
            // uploading has both statuses reset.
            newRealm.where(VideoSource::class.java)
                    .equalTo("uploadStatus", VideoSource.STATUS_FAILED)
                    .findAll()
                    .forEach {
                        it.uploadStatus = VideoSource.STATUS_WAITING
                    }
        }
    }

    // Resets all Transcode/Upload values that are in progress or queued
    fun invalidateAll() {
        // The or() makes each query match either IN_PROGRESS or IN_QUEUE.
        realm.executeTransactionAsync { newRealm ->
            newRealm.where(VideoSource::class.java)
                    .equalTo("transcodeStatus", VideoSource.STATUS_IN_PROGRESS)
                    .or()
                    .equalTo("transcodeStatus", VideoSource.STATUS_IN_QUEUE)
                    .findAll()
                    .forEach {
                        // Work in progress is reset together with queued work.
                        it.transcodeStatus = VideoSource.STATUS_WAITING
                        it.transcodingProgress = 0
                        // An empty path means no transcoded output exists, so there is nothing to
                        // delete; otherwise the partial file is removed and the path is cleared so
                        // it is not reused later.
                        if (!it.transcodedVideoPath.isEmpty()) {
                            File(it.transcodedVideoPath).delete()
                            it.transcodedVideoPath = ""
                        }
                    }

            // Upload progress goes back to 0, but uploadedId is not changed.
            newRealm.where(VideoSource::class.java)
                    .equalTo("uploadStatus", VideoSource.STATUS_IN_PROGRESS)
                    .or()
                    .equalTo("uploadStatus", VideoSource.STATUS_IN_QUEUE)
                    .findAll()
                    .forEach {
                        it.uploadStatus = VideoSource.STATUS_WAITING
                        it.uploadingProgress = 0
                    }
        }
    }

    // Updates the transcoding fields of a video
    // Runs in a RealmAsync transaction, null values are left unchanged
    fun setTranscoded(
            videoId: Long,
            transcodedStatus: Int? = null,
            outputLocation: String? = null,
            transcodeProgress: Int? = null,
            onSuccess: (() -> Unit)? = null
    ) {
        // If no video has this id, the transaction changes nothing, yet onSuccess still fires.
        realm.executeTransactionAsync({ r ->
            val videoSource = r.where(VideoSource::class.java)
                    .equalTo("id", videoId)
                    .findFirst()
            // For example, setTranscoded(5, transcodeProgress = 40) changes only the progress of
            // video 5 and leaves its status and path as they were.
            videoSource?.let { source ->
                transcodedStatus?.let {
                    source.transcodeStatus = transcodedStatus
                }
                transcodeProgress?.let {
                    source.transcodingProgress = transcodeProgress
                }
                outputLocation?.let {
                    source.transcodedVideoPath = outputLocation
                }
            }
        }, {
            onSuccess?.invoke()
        })
    }


    /**
     * Updates a video's upload fields in an async transaction with the same lookup and
     * null-skipping rules as setTranscoded, except that a COMPLETE status is never stored and
     * instead records the logged-in user in uploaders.
     */
    fun setUploaded(
            videoId: Long,
            uploadedStatus: Int? = null,
            uploadId: Int? = null,
            uploadProgress: Int? = null,
            onSuccess: (() -> Unit)? = null
    ) {
        realm.executeTransactionAsync({ r ->
            val vid = r.where(VideoSource::class.java)
                    .equalTo("id", videoId)
                    .findFirst()
            vid?.let {
                uploadId?.let { id ->
                    it.uploadedId = id
                }

                uploadProgress?.let { progress ->
                    it.uploadingProgress = progress
                }

                uploadedStatus?.let { status ->
                    // A completed upload records the current user as uploader and resets the status
                    if (status == VideoSource.STATUS_COMPLETE) {
                        // add() appends without checking, so a repeated COMPLETE call for the same
                        // user adds another entry.
                        it.uploaders.add(MyRealmInteger(AppPreferences.userLoggedIn))
                        // After completion the stored status is WAITING, so
                        // getAllUnuploadedVideos, which excludes only COMPLETE, still returns this
                        // video.
                        it.uploadStatus = VideoSource.STATUS_WAITING
                    } else {
                        it.uploadStatus = status
                    }
                }
            }
        }, {
            onSuccess?.invoke()
        })
    }

    /**
     * A null guest returns all non-deleted videos, true returns only guest videos, and false
     * returns non-guest videos owned by the logged-in user.
     */
    fun getLiveDataVideos(guest: Boolean? = null): LiveData<RealmResults<VideoSource>> {
        val query = realm.where(VideoSource::class.java)
                .equalTo("deleted", false)
        guest?.let {
            query.equalTo("guest", it)
            if (!it)
                query.equalTo("owner", AppPreferences.userLoggedIn)
        }

        return query.findAllAsync().asLiveData()
    }

    /**
     * There is no deleted filter here, so a soft-deleted video can still be observed by its id.
     */
    fun getLiveDataForId(id: Long): LiveData<RealmResults<VideoSource>> = realm.where(VideoSource::class.java)
            .equalTo("id", id)
            .findAllAsync()
            .asLiveData()

    /**
     * findAll runs synchronously on this DAO's realm, and each result is mapped through
     * copyFromRealm into the returned list.
     */
    fun getAllUnTranscodedVideos() = ArrayList(realm.where(VideoSource::class.java)
            .equalTo("deleted", false)
            .notEqualTo("transcodeStatus", VideoSource.STATUS_COMPLETE)
            .findAll()
            .map { it.copyFromRealm() })


    fun getTranscodeQueue() = ArrayList(realm.where(VideoSource::class.java)
            .equalTo("deleted", false)
            .equalTo("transcodeStatus", VideoSource.STATUS_IN_QUEUE)
            .findAll()
            .map { it.copyFromRealm() })


    /**
     * A video is in the upload queue only if its upload is queued and its transcode is already
     * COMPLETE.
     */
    fun getUploadQueue(): ArrayList<VideoSource> {
        return ArrayList(realm.where(VideoSource::class.java)
                .equalTo("deleted", false)
                .equalTo("uploadStatus", VideoSource.STATUS_IN_QUEUE)
                .equalTo("transcodeStatus", VideoSource.STATUS_COMPLETE)
                .findAll()
                .map { it.copyFromRealm() })
    }


    fun getAllUnuploadedVideos() = ArrayList(realm.where(VideoSource::class.java)
            .equalTo("deleted", false)
            .notEqualTo("uploadStatus", VideoSource.STATUS_COMPLETE)
            .findAll()
            .map { it.copyFromRealm() })


    /**
     * Unlike getLiveDataVideos, guest defaults to false, so a call without arguments returns the
     * logged-in user's own non-guest videos.
     */
    fun getAllVideos(guest: Boolean = false): java.util.ArrayList<VideoSource> {
        val query = realm.where(VideoSource::class.java)
                .equalTo("deleted", false)
                .equalTo("guest", guest)
        if (!guest)
            query.equalTo("owner", AppPreferences.userLoggedIn)
        return ArrayList(query.findAll().map { it.copyFromRealm() })
    }

    fun deleteVideo(id: Long) {
        // This uses the blocking executeTransaction, so the caller waits until the flag is
        // written.
        realm.executeTransaction { r ->
            val video = r.where(VideoSource::class.java)
                    .equalTo("id", id)
                    .findFirst()

            video?.let {
                // The transcoded file is deleted only after a completed transcode, and the
                // original video is never touched.
                if (it.transcodeStatus == VideoSource.STATUS_COMPLETE) {
                    Logs.i("DELETE", "Deleting video ${it.transcodedVideoPath}")
                    File(it.transcodedVideoPath).delete()
                }
                it.deleted = true
            }
        }
    }

}
