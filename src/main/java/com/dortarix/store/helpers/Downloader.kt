/*
 * Downloads a URL into a file with OkHttp, continuing from the bytes already on disk and reporting
 * progress through a callback. downloadFile sizes the existing file, sends a Range header if it
 * has data, and enqueues the call asynchronously. The suspended coroutine is resumed from the
 * OkHttp callback. unwrittenResult settles the 416 and error-status cases before the body is read.
 * The body is appended when the server answers with Content-Range and otherwise overwrites the
 * file, and cancelling the coroutine cancels the call.
 */
package com.dortarix.store.helpers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class Downloader {
    companion object {
        /**
         * A new client is built for each download, with a 30 s connect timeout and 15 s read and
         * write timeouts.
         */
        fun createClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        /** The result of a response whose body is not written (a 416 to a resumed [rangeStart], or an error status), else null. */
        fun unwrittenResult(response: Response, rangeStart: Long?): Result<Boolean>? = when {
            // the range starts past the end: the file on disk is already complete
            response.code == 416 && rangeStart != null -> Result.Success(true)
            // This is checked after the 416 case, so a 416 with no Range sent is an error. A 404,
            // for example, gives Error("HTTP 404 Not Found").
            !response.isSuccessful -> Result.Error(IOException("HTTP ${response.code} ${response.message}"))
            else -> null
        }

        /**
         * The callback receives the bytes so far, counting any resumed offset, and the total or
         * null when the length is unknown.
         */
        suspend fun downloadFile(url: String, target: File, callback: (progress: Long, max: Long?) -> Unit): Result<Boolean> =
            suspendCancellableCoroutine { continuation ->
                Timber.tag("Downloader").i("downloadFile from $url to $target")
                val client = createClient()
                val lastRange = if (target.exists()) target.length() else 0L
                // A missing or empty file gives null, so no Range header is sent and the download
                // starts fresh.
                val existingRangeStart = if (lastRange > 0) lastRange else null

                // Request.Builder.url throws IllegalArgumentException for a malformed URL. That
                // becomes Result.Error, and the block returns without enqueuing anything.
                val requestBuilder = try {
                    Request.Builder().url(url)

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    continuation.resume(Result.Error(e), null)
                    return@suspendCancellableCoroutine
                }
                // Ask the server to continue after the bytes already on disk
                if (existingRangeStart != null) {
                    requestBuilder.addHeader("Range", "bytes=$existingRangeStart-")
                }

                val call = client.newCall(requestBuilder.build())
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resume(Result.Error(e), null)
                    }

                    override fun onResponse(call: Call, response: Response) = try {
                        response.use {
                            unwrittenResult(response, existingRangeStart)?.let {
                                continuation.resume(it, null)
                                return@use
                            }
                            val body = response.body!!
                            var isPartialRequest = false
                            var progress = 0L
                            var max: Long? = null
                            if (existingRangeStart != null) {
                                // Only a Content-Range header marks the response as partial. A
                                // plain 200 answer to a range request resends the full body, which
                                // then overwrites the file from the start.
                                if (response.header("Content-Range") != null) {
                                    isPartialRequest = true
                                    progress = existingRangeStart
                                }
                            }

                            body.contentLength().let {
                                if (it >= 0) {
                                    // For example, 4000 bytes on disk and a body of 6000 give max
                                    // 10000. A contentLength of -1 leaves max null.
                                    max = it + progress
                                }
                            }

                            ProgressInputStream(body.byteStream()) {
                                // Each count from the stream is offset by progress, so a resumed
                                // download reports an absolute position. For example, 4000 bytes
                                // on disk plus 500 read gives 4500.
                                val currentProgress = progress + it
                                callback(currentProgress, max)
                            }.use { input ->
                                FileOutputStream(target, isPartialRequest).use { output ->
                                    input.copyTo(output)
                                    // The file descriptor is synced before Success is reported, so
                                    // the data is on disk when the caller continues.
                                    output.fd.sync()
                                }
                            }

                            continuation.resume(Result.Success(true), null)
                        }
                    } catch (e: IOException) {
                        continuation.resume(Result.Error(e), null)
                    }

                })

                // Cancelling the coroutine cancels the OkHttp call, which stops the request or the
                // body transfer in progress.
                continuation.invokeOnCancellation {
                    call.cancel()
                }
            }
    }
}
