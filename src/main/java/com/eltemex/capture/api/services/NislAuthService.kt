/*
 * Retrofit GET to the login_VEO endpoint that sends the caller's Authorization header value
 * unchanged and returns the parsed NislAuthResponse.
 */
package com.eltemex.capture.api.services

import com.eltemex.capture.api.models.NislAuthResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header

interface NislAuthService {

    @GET("/api/login_VEO.php")
    fun nislLogin(@Header("Authorization") auth : String): Single<NislAuthResponse>
}
