/*
 * Builds each Retrofit service once, at construction, from the shared Retrofit instances held on
 * API: authorization uses authApi, upload, user and language use apiApi, and nislAuthService uses
 * nislApi.
 */
package com.eltemex.capture.api.services

import com.eltemex.capture.api.API

class ServiceFactory(val api: API) {

    // AUTH
    val authorizationService: AuthorizationService = API.authApi.create(AuthorizationService::class.java)

    // UPLOAD
    val uploadingService: UploadingService = API.apiApi.create(UploadingService::class.java)

    // USERS
    val userService: UserService = API.apiApi.create(UserService::class.java)

    // LANGUAGE
    val languageService: LanguageService = API.apiApi.create(LanguageService::class.java)

    // NISL
    val nislAuthService: NislAuthService = API.nislApi.create(NislAuthService::class.java)
}
