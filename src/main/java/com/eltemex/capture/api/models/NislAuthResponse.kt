package com.eltemex.capture.api.models

import com.google.gson.annotations.SerializedName

/**
 * NISL login reply; "user_mail" maps to mail, and resp "ERR" means failure.
 */
data class NislAuthResponse(
        @SerializedName("token")
        val token: String,
        @SerializedName("user_mail")
        val mail: String,
        @SerializedName("resp")
        val response: String
)
