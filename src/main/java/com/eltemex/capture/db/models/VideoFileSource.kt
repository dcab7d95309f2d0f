/*
 * Stores one video file path in Realm with its duration, defaulting to 0.
 */
package com.eltemex.capture.db.models

import io.realm.RealmObject

open class VideoFileSource(
    var filePath: String,
    var duration: Long = 0
) : RealmObject() {
    constructor() : this("")
}
