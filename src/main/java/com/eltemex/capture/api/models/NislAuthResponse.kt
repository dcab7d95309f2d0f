package com.eltemex.capture.api.models

import com.google.gson.annotations.SerializedName

/**
 * NISL login reply; "user_mail" maps to main, and resp "ERR" means failure.
 */
data class NislAuthResponse(
        @SerializedName("token")
        val token: String,
        @SerializedName("user_mail")
        val main: String,
        @SerializedName("resp")
        val response: String
)
