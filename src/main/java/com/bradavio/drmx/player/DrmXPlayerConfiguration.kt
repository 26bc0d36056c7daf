package com.bradavio.drmx.player

import android.graphics.Color

/** What a DrmXUniversalPlayer shows; singleVideo() plays one movie with no playlist panel. */
data class DrmXPlayerConfiguration(
    val ui: DrmXPlayerUiConfiguration = DrmXPlayerUiConfiguration(),
) {
    companion object {
        @JvmStatic
        fun singleVideo() = DrmXPlayerConfiguration(
            DrmXPlayerUiConfiguration(playlistVisible = false, allowReordering = false, allowShuffle = false),
        )
    }
}

/**
 * A hidden control is not shown; an excluded one is neither shown nor offered as a menu item.
 * Labels are looked up in labelOverrides and fall back to their own text.
 */
data class DrmXPlayerUiConfiguration(
    val theme: DrmXPlayerTheme = DrmXPlayerTheme(),
    val captionStyle: DrmXCaptionStyle = DrmXCaptionStyle(),
    val hiddenControls: Set<String> = emptySet(),
    val excludedControls: Set<String> = emptySet(),
    val labelOverrides: Map<String, String> = emptyMap(),
    val playlistVisible: Boolean = true,
    val allowReordering: Boolean = true,
    val allowShuffle: Boolean = true,
) {
    fun showsControl(name: String) = name !in hiddenControls && name !in excludedControls

    fun showsMenuItem(name: String) = name !in excludedControls
}

/** Colours as ARGB ints. */
data class DrmXPlayerTheme(
    val background: Int = 0xFF101418.toInt(),
    val panel: Int = 0xFF1A2229.toInt(),
    val text: Int = Color.WHITE,
    val secondaryText: Int = 0xFFAAB4C0.toInt(),
    val accent: Int = 0xFF2196F3.toInt(),
)

/** How captions are drawn over the video; textSize in sp. */
data class DrmXCaptionStyle(
    val textColor: Int = Color.WHITE,
    val backgroundColor: Int = 0xB3000000.toInt(),
    val textSize: Float = 18f,
)
