/*
 * Declares the Retrofit form-encoded POST that trades user credentials for an OAuth2 token
 * response.
 */
package com.eltemex.capture.api.services

import com.eltemex.capture.api.BaseRequestBody
import com.eltemex.capture.api.models.AuthorizationResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthorizationService {

    @FormUrlEncoded
    @POST("/oauth2/token")
    fun login(@Field("username") username: String,
              @Field("password")password: String,
              @Field("grant_type") grantType: String = "password",
              @Field("client_id") clientId: String = BaseRequestBody().client_id ?: "",
              @Field("guid") nislToken: String? = null): Single<AuthorizationResponse>
}
