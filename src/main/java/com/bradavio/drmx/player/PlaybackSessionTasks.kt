package com.bradavio.drmx.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

fun interface PlaybackSessionCallback {
    fun complete(result: Result<PlaybackSession>)
}

fun interface OfflineLicenseSessionCallback {
    fun complete(result: Result<OfflineLicenseSession>)
}

/**
 * Runs each operation on the executor and hands its Result to post. A task submitted with
 * cancelsPrevious supersedes every earlier one: those not yet started never run, and no superseded
 * task reports back. close lets queued operations run, so a release still goes out.
 */
internal class PlaybackSessionTasks(
    private val executor: ExecutorService,
    private val post: (Runnable) -> Unit,
) : AutoCloseable {
    private val generation = AtomicInteger()

    fun <T> submit(cancelsPrevious: Boolean = false, operation: () -> T, callback: (Result<T>) -> Unit) {
        val current = if (cancelsPrevious) generation.incrementAndGet() else generation.get()
        executor.execute {
            if (current != generation.get()) return@execute
            val result = runCatching(operation)
            post(Runnable { if (current == generation.get()) callback(result) })
        }
    }

    override fun close() = executor.shutdown()
}
