package com.bradavio.drmx.player

/** How an item is shown; poster is an image URL. */
data class DrmXPlaylistPresentation(val poster: String? = null)

data class DrmXPlaylistItem(
    val contentId: String,
    val title: String,
    val contentType: String = "vod",
    val presentation: DrmXPlaylistPresentation = DrmXPlaylistPresentation(),
)

/** A play queue: index is the current item, repeat is "off", "all" or "one". */
data class DrmXPlaylist(
    val items: List<DrmXPlaylistItem>,
    val index: Int = 0,
    val shuffle: Boolean = false,
    val repeat: String = "off",
) {
    init {
        require(items.all { it.contentId.isNotBlank() }) { "Every playlist item needs a Content ID." }
        require(items.distinctBy { it.contentId }.size == items.size) { "Playlist Content IDs must be unique." }
        require(repeat in setOf("off", "all", "one")) { "Use off, all or one as the repeat mode." }
        require(index in items.indices || (items.isEmpty() && index == 0)) { "The playlist index is out of range." }
    }
}
