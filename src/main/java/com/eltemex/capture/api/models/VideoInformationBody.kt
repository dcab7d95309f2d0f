/*
 * Carries a video's title and description under capitalized JSON keys; both fields are mutable.
 */
package com.eltemex.capture.api.models

import com.google.gson.annotations.SerializedName

data class VideoInformationBody(
        @SerializedName("Title")
        var title: String,
        @SerializedName("Description")
        var description: String
)
