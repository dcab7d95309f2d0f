/*
 * Declares the video upload calls: a metadata post returning an Int, an upload token lookup keyed
 * by a video id, and a PUT of any body to an absolute URL. The helper runs that PUT synchronously
 * inside a Flowable and emits the fraction of bytes written as the file streams out.
 */
package com.eltemex.capture.api.services

import com.eltemex.capture.api.API
import com.eltemex.capture.api.models.VideoInformationBody
import com.eltemex.capture.util.CountingRequestBody
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface UploadingService {

    @POST("/api/video")
    fun postVideoMetadata(@Body videoInfo: VideoInformationBody): Single<Int>

    @GET("/api/video/uploadtoken")
    fun getVideoUploadToken(@Query("videoid")videoId: Int): Single<String>

    @PUT
    fun uploadToUrl(@Url url: String, @Body body: RequestBody): Single<ResponseBody>

    object UploadingServiceHelper {

        fun uploadVideoToUrl(url: String, file: File): Flowable<Double>? {
            // The PUT blocks inside the create lambda, so it runs on the subscribing scheduler,
            // and LATEST keeps only the newest progress value for a slow consumer.
            return Flowable.create({ emitter: FlowableEmitter<Double> ->
                try {
                    // If API.services or its uploadingService is null, no request is made and the
                    // flowable completes without emitting.
                    API.services?.uploadingService?.uploadToUrl(url, createCountingRequestBody(file, emitter))?.blockingGet()
                    emitter.onComplete()
                } catch (e: Exception) {
                    // tryOnError does not raise an undeliverable error when the subscriber has
                    // already cancelled.
                    emitter.tryOnError(e)
                }
            }, BackpressureStrategy.LATEST)
        }

        fun createCountingRequestBody(file: File, emitter: FlowableEmitter<Double>): RequestBody {
            val body: RequestBody = RequestBody.create(MediaType.parse("video/quicktime"), file)
            return CountingRequestBody(body, object : CountingRequestBody.Listener {
                override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                    // For example, 2,097,152 of 8,388,608 bytes written emits 0.25.
                    emitter.onNext(bytesWritten * 1.0 / contentLength)
                }
            })
        }
    }
}
