package com.eltemex.capture.api

/**
 * Fields every request to the VEO server carries: the id of this app as an OAuth2 client.
 */
open class BaseRequestBody(val client_id: String? = "capture-android")
