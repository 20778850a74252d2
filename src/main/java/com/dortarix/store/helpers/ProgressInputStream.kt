package com.dortarix.store.helpers

import java.io.InputStream

class ProgressInputStream(
    private val inputStream: InputStream,
    private val callback: (progress: Long) -> Unit,
) : InputStream() {

    private var count = 0L

    // Runs the read, adds its result to the running byte count and reports it
    private fun <T : Number> notify(one: Boolean, read: () -> T): T {
        return read().run {
            // A negative result marks the end of the stream and carries no bytes
            if (toLong() >= 0) count += if (one) 1 else toLong()
            // Reported on every call, including end of stream, with the running total rather than
            // the last chunk.
            callback(count)
            this
        }
    }

    /**
     * read() returns the byte's value (0..255), not a length, so notify adds 1 for it instead of
     * the value.
     */
    override fun read(): Int = notify(true) { inputStream.read() }

    override fun read(b: ByteArray): Int = notify(false) { inputStream.read(b) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = notify(false) { inputStream.read(b, off, len) }

    /**
     * Skipped bytes count as progress too.
     */
    override fun skip(n: Long): Long = notify(false) { inputStream.skip(n) }

    override fun available(): Int = inputStream.available()

    override fun close() {
        inputStream.close()
        super.close()
    }

}
