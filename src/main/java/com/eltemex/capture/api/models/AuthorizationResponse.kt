/*
 * Holds the token reply that Gson maps from snake_case JSON keys; LoginHelper saves its
 * accessToken in AppPreferences.
 */
package com.eltemex.capture.api.models

import com.google.gson.annotations.SerializedName

data class AuthorizationResponse(
        @SerializedName("access_token")
        val accessToken: String,
        @SerializedName("token_type")
        val tokenType: String,
        @SerializedName("expires_in")
        val expiresIn: Int
)
