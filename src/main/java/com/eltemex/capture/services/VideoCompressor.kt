/*
 * compress runs in three phases on the calling thread. First, each clip's video is decoded and fed
 * into one shared H.264 encoder, its times shifted by the length of the clips before it. Second,
 * the encoder is drained until it emits end-of-stream. Third, each clip's audio samples are
 * written straight into the muxer at the same offsets. drain starts the muxer when the encoder
 * first reports its format, adding the first clip's audio track found, so every track exists
 * before any sample is written. Every loop calls checkCancelled, and the codecs and muxer are
 * released in finally blocks.
 */
package com.eltemex.capture.services

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException

/**
 * Joins clips, in order, into one MP4. The video is decoded and re-encoded as H.264 at a lower bit
 * rate through MediaCodec in buffer mode; the audio is copied. Progress is the presentation time
 * reached over the total duration, in percent.
 */
class VideoCompressor(
        private val clips: List<String>,
        private val output: File,
        private val isCancelled: () -> Boolean,
        private val onProgress: (Int) -> Unit
) {
    companion object {
        /**
         * Upper bound for the output bit rate; encoderFormat halves the source rate and caps it
         * here.
         */
        const val MAX_BIT_RATE = 2_000_000
        private const val DEFAULT_FRAME_RATE = 30
        private const val TIMEOUT_US = 10_000L
    }

    private class Track(val path: String, val index: Int, val format: MediaFormat) {
        /**
         * Zero when the format has no duration, which then adds nothing to totalUs, and adds to
         * the next offset only what decoding shows.
         */
        val durationUs: Long
            get() = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
    }

    private lateinit var muxer: MediaMuxer
    private var muxerVideo = -1
    private var muxerAudio = -1
    private var firstAudio: Track? = null
    private var totalUs = 0L
    private var progress = -1
    private var encoderEnded = false
    private val info = MediaCodec.BufferInfo()
    private val encoded = MediaCodec.BufferInfo()

    fun compress() {
        // A clip without video fails the whole job before the output file is opened, while a clip
        // without audio just leaves a gap in the audio track.
        val videos = clips.map { findTrack(it, "video/") ?: throw IOException("No video track in $it") }
        val audios = clips.map { findTrack(it, "audio/") }
        firstAudio = audios.firstOrNull { it != null }
        // Progress is measured against the declared video durations, e.g. clips of 10 s and 65 s
        // give 75,000,000 µs.
        totalUs = videos.sumOf { it.durationUs }

        output.parentFile?.mkdirs()
        muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val source = videos.first().format
            if (source.containsKey("rotation-degrees")) muxer.setOrientationHint(source.getInteger("rotation-degrees"))
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            try {
                encoder.configure(encoderFormat(source), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.start()
                var offsetUs = 0L
                // Each clip's returned length is added to the offset of the clips after it: a 10 s
                // clip followed by a 65 s one puts the second clip's frames from 10 s onward.
                videos.forEachIndexed { i, track ->
                    offsetUs += transcode(track, encoder, offsetUs, i == videos.lastIndex)
                }
                // After the last clip's end-of-stream input, drains with a wait until the encoder
                // emits its own end-of-stream buffer.
                while (!encoderEnded) {
                    checkCancelled()
                    drain(encoder, true)
                }
                encoder.stop()
            } finally {
                encoder.release()
            }
            // Audio is written after all the video, with offsets built from the declared video
            // durations rather than the lengths transcode returned.
            var offsetUs = 0L
            clips.indices.forEach { i ->
                audios[i]?.let { copyAudio(it, offsetUs) }
                offsetUs += videos[i].durationUs
            }
            // stop finishes the file; report(100) is reached only after full success, because
            // transcode caps its reports at 99.
            muxer.stop()
        } finally {
            muxer.release()
        }
        report(100)
    }

    private fun checkCancelled() {
        if (isCancelled()) throw CancellationException("Compression stopped")
    }

    private fun report(percent: Int) {
        if (percent != progress) {
            progress = percent
            onProgress(percent)
        }
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, e.g. "video/" matches
     * "video/avc"; the extractor is released before returning, and the Track keeps only the path,
     * index and format.
     */
    private fun findTrack(path: String, mimePrefix: String): Track? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            return (0 until extractor.trackCount)
                    .map { Track(path, it, extractor.getTrackFormat(it)) }
                    .firstOrNull { it.format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true }
        } finally {
            extractor.release()
        }
    }

    private fun encoderFormat(source: MediaFormat): MediaFormat {
        // Without a declared source rate, twice the cap is assumed, which halves to exactly the
        // cap; a 12 Mbps source gives min(6, 2) = 2 Mbps, and a 3 Mbps source gives 1.5 Mbps.
        val sourceBitRate = if (source.containsKey(MediaFormat.KEY_BIT_RATE)) source.getInteger(MediaFormat.KEY_BIT_RATE) else 2 * MAX_BIT_RATE
        val frameRate = if (source.containsKey(MediaFormat.KEY_FRAME_RATE)) source.getInteger(MediaFormat.KEY_FRAME_RATE) else DEFAULT_FRAME_RATE
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                source.getInteger(MediaFormat.KEY_WIDTH), source.getInteger(MediaFormat.KEY_HEIGHT)).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, Math.min(sourceBitRate / 2, MAX_BIT_RATE))
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        }
    }

    /**
     * Decodes one clip into the encoder, its times shifted by offsetUs; the last clip ends the
     * encoder's stream. Returns the clip's length.
     */
    private fun transcode(track: Track, encoder: MediaCodec, offsetUs: Long, last: Boolean): Long {
        val extractor = MediaExtractor()
        extractor.setDataSource(track.path)
        extractor.selectTrack(track.index)
        val decoder = MediaCodec.createDecoderByType(track.format.getString(MediaFormat.KEY_MIME)!!)
        var lastUs = 0L
        try {
            decoder.configure(track.format, null, null, 0)
            decoder.start()
            var inputDone = false
            while (true) {
                checkCancelled()
                if (!inputDone) {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (index >= 0) {
                    // The end-of-stream buffer may still carry a last frame, so its data is fed
                    // before the loop breaks.
                    val endOfStream = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    val timeUs = info.presentationTimeUs
                    if (info.size > 0) {
                        lastUs = Math.max(lastUs, timeUs)
                        feed(encoder, decoder.getOutputBuffer(index)!!, offsetUs + timeUs, 0)
                        // At 30 s of a 75 s total this reports 40; the cap at 99 leaves 100 for
                        // the end of compress.
                        if (totalUs > 0) report(((offsetUs + timeUs) * 100 / totalUs).toInt().coerceIn(0, 99))
                    }
                    decoder.releaseOutputBuffer(index, false)
                    if (endOfStream) break
                }
                // Encoder output is drained on every pass so that the encoder frees input buffers
                // for feed.
                drain(encoder, false)
            }
            decoder.stop()
        } finally {
            decoder.release()
            extractor.release()
        }
        // Only the last clip sends end-of-stream to the encoder, so the clips form one continuous
        // stream; the empty buffer is stamped with the last frame's shifted time.
        if (last) feed(encoder, ByteBuffer.allocate(0), offsetUs + lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        // The clip takes whichever is longer, its declared or its decoded length.
        return Math.max(track.durationUs, lastUs)
    }

    /** Copies the data into the encoder's input buffers, as many as it takes. */
    private fun feed(encoder: MediaCodec, data: ByteBuffer, timeUs: Long, flags: Int) {
        do {
            checkCancelled()
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) {
                // While no input buffer is free, output is drained to make room, then the loop
                // tries again.
                drain(encoder, false)
                continue
            }
            val input = encoder.getInputBuffer(index)!!
            // A frame larger than one input buffer is split across several buffers with the same
            // time, and only the last piece carries the flags; empty data makes one pass that
            // queues zero bytes with the flags.
            val size = Math.min(input.remaining(), data.remaining())
            // The duplicate limited to size keeps put from overflowing the input buffer; the
            // source position is then advanced by hand.
            val chunk = data.duplicate()
            chunk.limit(chunk.position() + size)
            input.put(chunk)
            data.position(data.position() + size)
            encoder.queueInputBuffer(index, 0, size, timeUs, if (data.hasRemaining()) 0 else flags)
            drain(encoder, false)
        } while (data.hasRemaining())
    }

    /**
     * Writes what the encoder has ready; the first format it reports starts the muxer.
     */
    private fun drain(encoder: MediaCodec, wait: Boolean) {
        while (true) {
            val index = encoder.dequeueOutputBuffer(encoded, if (wait) TIMEOUT_US else 0)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer takes tracks only before start, and start may be called once.
                    muxerVideo = muxer.addTrack(encoder.outputFormat)
                    firstAudio?.let { muxerAudio = muxer.addTrack(it.format) }
                    muxer.start()
                }
                index >= 0 -> {
                    // Codec config buffers are skipped because the format given to addTrack
                    // already carries that data; empty buffers are released without being written.
                    if (encoded.size > 0 && encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(muxerVideo, encoder.getOutputBuffer(index)!!, encoded)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (encoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        encoderEnded = true
                        return
                    }
                }
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return
            }
        }
    }

    private fun copyAudio(track: Track, offsetUs: Long) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(track.path)
            extractor.selectTrack(track.index)
            // Without a declared maximum sample size, 65,536 bytes are used.
            val maxSize = if (track.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) track.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 16
            val buffer = ByteBuffer.allocate(maxSize)
            while (true) {
                checkCancelled()
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, offsetUs + extractor.sampleTime, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(muxerAudio, buffer, info)
                extractor.advance()
            }
        } finally {
            extractor.release()
        }
    }
}
