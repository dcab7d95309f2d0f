/*
 * Logs a user in through a two-step chain in which the public entry always takes the NISL path.
 * NislAuthHelper checks the credentials, and an "ERR" reply becomes a 401 HttpException error. Any
 * other reply passes its mail and token to the VEO login. The VEO step saves the access token in
 * AppPreferences on the main thread and then fetches the current user on the io scheduler, so the
 * token is stored before me() is called. If API.services or the NISL request is null, the chain
 * returns null instead of an Observable.
 */
package com.eltemex.capture.api

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.eltemex.capture.api.services.NislAuthHelper
import com.eltemex.capture.db.models.VeoUser
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.Response

class LoginHelper {

    companion object {
        /**
         * Callers must handle a null result as well as an error emission, such as the 401 raised
         * for an "ERR" reply.
         */
        fun getLoginObservable(email: String, password: String): Observable<VeoUser>? {
            return nislLoginObservable(email, password)
        }

        private fun veoLoginObservable(email: String, password: String,
                                       inputNislToken: String? = null): Observable<VeoUser>? {
            Logs.i("Login", "Attempting VEO Login Path")
            return API.services?.authorizationService?.login(
                    username = email,
                    password = password,
                    nislToken = inputNislToken
            )?.toObservable()?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.doOnNext {
                // Runs before the flatMap below, so the token is already stored when the user
                // request is made.
                AppPreferences.accessToken = it.accessToken
            }?.observeOn(Schedulers.io())?.flatMap {
                API.services?.userService?.me()?.toObservable()
            }
        }

        private fun nislLoginObservable(email: String, password: String): Observable<VeoUser>? {
            Logs.i("Login", "Attempting NISL Login Path")
            return NislAuthHelper.login(email, password)?.toObservable()?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap {
                // An "ERR" reply is surfaced as a 401; otherwise the NISL token is used for the VEO login
                if (it.response == "ERR") {
                    Observable.error(HttpException(Response.error<String>(401,
                            ResponseBody.create(MediaType.parse("text"), it.response))))
                } else {
                     // Uses the mail from the NISL reply instead of the typed email and sends an
                     // empty password.
                     veoLoginObservable(it.mail, "", it.token)
                }
            }
        }
    }

}
