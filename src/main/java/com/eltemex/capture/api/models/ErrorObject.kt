/*
 * Both fields default to empty strings, and Gson reads the description from error_description.
 */
package com.eltemex.capture.api.models

import com.google.gson.annotations.SerializedName

data class ErrorObject(
        val error: String = "",
        @SerializedName("error_description")
        val errorDescription: String = ""
)
