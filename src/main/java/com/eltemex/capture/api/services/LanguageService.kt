/*
 * Retrofit calls for one locale: one fetches the region's version as an Int, the other fetches the
 * published translations as a raw JSON object.
 */
package com.eltemex.capture.api.services

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface LanguageService {

    @GET("/api/region/{locale}/version")
    fun getLocalVersion(@Path("locale")locale: String): Single<Int>

    @GET("/api/publishedtranslation/{locale}/source/4")
    fun getTranslations(@Path("locale") locale: String): Single<JsonObject>
}
