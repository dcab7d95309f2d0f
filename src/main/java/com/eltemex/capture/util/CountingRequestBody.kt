/*
 * Wraps an OkHttp RequestBody so that the sink it writes to counts bytes; each write adds to a
 * running total and calls the listener with that total and the delegate's declared length.
 */
package com.eltemex.capture.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Writes the delegate body while telling the listener how many bytes of the total are written.
 */
class CountingRequestBody(private val delegate: RequestBody, private val listener: Listener) : RequestBody() {

    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener.onRequestProgress(written, total)
            }
        })
        delegate.writeTo(counting)
        // Flush pushes the buffered bytes on to the real sink, so the final counts reach the
        // listener before writeTo returns.
        counting.flush()
    }
}
