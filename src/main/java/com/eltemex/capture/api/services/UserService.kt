/*
 * Retrofit GET of /api/me that parses the response directly into the VeoUser model.
 */
package com.eltemex.capture.api.services

import com.eltemex.capture.db.models.VeoUser
import io.reactivex.Single
import retrofit2.http.GET

interface UserService {

    @GET("/api/me")
    fun me(): Single<VeoUser>
}
