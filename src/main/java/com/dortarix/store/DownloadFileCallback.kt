/*
 * Streams an OkHttp download response into a file and resumes a suspended coroutine with the
 * outcome. Failures and IO errors resume with Result.Error. A non-null result from
 * Downloader.unwrittenResult ends the call before anything is written. Otherwise the body is
 * copied while Downloading states report progress, and the coroutine resumes with success.
 */
package com.dortarix.store

import com.dortarix.store.helpers.Downloader
import com.dortarix.store.helpers.ProgressInputStream
import com.dortarix.store.helpers.Result
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DownloadFileCallback(
    private val continuation: CancellableContinuation<Result<Boolean>>,
    private val start: Long?,
    private val target: File,
    private val scope: CoroutineScope,
    private val service: UpdateService,
    private val task: UpdateService.Task
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        continuation.resume(Result.Error(e), null)
    }

    override fun onResponse(call: Call, response: Response) = try {
        response.use {
            // Any non-null value here becomes the result as is, and the target file is left
            // untouched.
            Downloader.unwrittenResult(response, start)?.let {
                continuation.resume(it, null)
                return@use
            }
            val body = response.body!!
            // append to the existing file only when the server answered the range request
            val resume = start != null && response.header("Content-Range") != null
            // Progress counts from the offset only when appending. For example, with start 1000, a
            // Content-Range header and a 500-byte body, progress runs from 1000 to a total of
            // 1500.
            val progressStart = if (resume) start ?: 0L else 0L
            val bodyLength = body.contentLength()
            // A negative length means the size is unknown, so the total is reported as null.
            val progressTotal = if (bodyLength < 0) null else bodyLength + progressStart

            ProgressInputStream(body.byteStream()) { read ->
                val position = progressStart + read
                // Each progress report is sent from a new coroutine on scope, so the copy loop
                // does not wait for it.
                scope.launch {
                    service.emitState(
                        UpdateService.State.Downloading(
                            task.packageName,
                            task.title,
                            task.url,
                            position,
                            progressTotal
                        )
                    )
                }
            }.use { input ->
                FileOutputStream(target, resume).use { output ->
                    input.copyTo(output)
                    // Forces the written bytes to storage before success is reported.
                    output.fd.sync()
                }
            }
            continuation.resume(Result.Success(true), null)
        }
    } catch (e: IOException) {
        continuation.resume(Result.Error(e), null)
    }
}
