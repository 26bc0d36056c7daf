package com.bradavio.drmx.player

/** A backend or DRM failure; code is a stable machine-readable name, the message is problemDetail. */
class PlaybackSessionException(
    val code: String,
    val problemDetail: String,
    val httpStatus: Int? = null,
    val retryable: Boolean = false,
    val requestId: String? = null,
    cause: Throwable? = null,
) : Exception(problemDetail, cause)
