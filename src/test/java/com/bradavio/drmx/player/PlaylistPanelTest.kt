/*
 * Drives the player view's playlist panel in a Robolectric activity and finds each control by its
 * content description. `views` flattens the hierarchy depth first, `described` keeps only the
 * shown views whose description starts with a prefix, and `menu` reads the latest popup's items
 * together with its click listener so a choice can be made directly. Each step works on the queue
 * state left by the step before: play, reorder, shuffle, repeat, item actions and hiding.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PlaylistPanelTest {
    /**
     * Includes hidden views as well; `described` filters with isShown.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    @Test
    fun panelShowsTheQueueAndChangesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DrmXPlayerView(activity).also(activity::setContentView)
        var played = 0
        view.onPlayItem = { played++ }
        view.setItems(listOf("a" to "Alpha", "b" to "Beta", "c" to "Gamma").map { DrmXPlaylistItem(it.first, it.second) })
        val panel = view.playlistPanel
        fun described(prefix: String) = views(panel).filter { it.isShown && it.contentDescription?.startsWith(prefix) == true }
        fun menu() = ShadowPopupMenu.getLatestPopupMenu().let { popup ->
            (0 until popup.menu.size()).map { popup.menu.getItem(it) } to shadowOf(popup).onMenuItemClickListener
        }
        // setItems starts at index 0, so only Alpha carries the ", Now playing" suffix.
        assertEquals(listOf("Play Alpha, Now playing", "Play Beta", "Play Gamma"), described("Play ").map { it.contentDescription })

        described("Play Beta")[0].performClick()
        // The click moves the index to Beta and fires onPlayItem once.
        assertEquals(1 to 1, view.playlist.index to played)
        assertEquals("Play Beta, Now playing", described("Play Beta")[0].contentDescription)

        described("Reorder Alpha")[0].performClick()
        val (moves, moveClick) = menu()
        moveClick.onMenuItemClick(moves.first { it.title == "Move down" })
        // Alpha moves from 0 to 1 and Beta moves up to 0; the index follows the playing item, so
        // it changes from 1 to 0.
        assertEquals(listOf("b", "a", "c"), view.playlist.items.map { it.contentId })
        assertEquals(0, view.playlist.index)

        described("Shuffle: Off")[0].performClick()
        assertTrue(view.shuffle)
        // Repeat cycles off → all → one → off, so three clicks return it to where it started.
        val repeats = (1..3).map { described("Repeat: ")[0].performClick(); view.repeat }
        assertEquals(listOf("all", "one", "off"), repeats)

        var shared = false
        panel.itemActions = { listOf(DrmXPlaylistPanel.ItemAction("Download") {}, DrmXPlaylistPanel.ItemAction("Share") { shared = true }) }
        // Excluding "download" removes the Download action from the options menu, so Share is the
        // third entry after the two move items.
        view.uiConfiguration = view.uiConfiguration.copy(excludedControls = setOf("download"))
        described("Options for Gamma")[0].performClick()
        val (options, optionClick) = menu()
        assertEquals(listOf("Move up", "Move down", "Share"), options.map { it.title.toString() })
        optionClick.onMenuItemClick(options[2])
        assertTrue(shared)

        // Hiding "playlist" sets the panel to GONE.
        view.uiConfiguration = view.uiConfiguration.copy(hiddenControls = setOf("playlist"))
        assertEquals(View.GONE, panel.visibility)
    }
}
