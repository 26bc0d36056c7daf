/*
 * Pairs a chosen height with an optional audioId for a download.
 */
package com.bradavio.drmx.subscription

data class MovieDownloadSelection(val height: Int, val audioId: String?)
