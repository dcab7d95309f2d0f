package com.eltemex.capture.api.services

import android.util.Base64
import com.eltemex.capture.api.API
import com.eltemex.capture.api.models.NislAuthResponse
import io.reactivex.Single

object NislAuthHelper {

    /**
     * Sends the e-mail and password to NISL as Basic authorization; null when the API isn't set up.
     */
    fun login(email: String, password: String): Single<NislAuthResponse>? {
        val credentials = Base64.encodeToString("$email:$password".toByteArray(), Base64.NO_WRAP)
        return API.services?.nislAuthService?.nislLogin("Basic $credentials")
    }
}
