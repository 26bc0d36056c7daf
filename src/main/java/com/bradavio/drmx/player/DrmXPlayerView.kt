/*
 * Shows a bound Media3 player's video and caption text under a row of controls, with a playlist
 * panel beside it, and keeps the playlist model that the universal player reads. attach swaps the
 * player's listener and surface; that listener re-renders on play-state changes and rebuilds the
 * caption text from cues. Selecting or finishing an item first moves the playlist index, then
 * onPlayItem asks for playback of the current item. Most state setters call render, which restyles
 * the controls and captions and redraws the panel.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup

/**
 * The player surface and its controls: video of the bound core, captions in the caption style, a
 * play/pause, captions and full-screen control, and the embedded playlist panel beside the video.
 * Controls named in uiConfiguration's hidden or excluded controls are not shown ("playPause",
 * "captions", "fullScreen", "playlist").
 */
class DrmXPlayerView(context: Context) : FrameLayout(context) {
    /**
     * Each setter here re-renders, so a change shows at once; render also redraws the playlist
     * panel from this view.
     */
    var uiConfiguration = DrmXPlayerUiConfiguration()
        set(value) { field = value; render() }
    var playlist = DrmXPlaylist(emptyList())
        private set
    var interfaceTextScale = 1f
        set(value) { field = value; render() }
    var playlistSelectionEnabled = true
        set(value) { field = value; render() }
    /**
     * shuffle and repeat live in the immutable playlist, so setting them copies it. Because of
     * DrmXPlaylist's init check, a repeat other than "off", "all" or "one" throws.
     */
    var shuffle: Boolean
        get() = playlist.shuffle
        set(value) { playlist = playlist.copy(shuffle = value); render() }
    var repeat: String
        get() = playlist.repeat
        set(value) { playlist = playlist.copy(repeat = value); render() }

    /** The universal player plays the current item when asked. */
    internal var onPlayItem: (() -> Unit)? = null
    internal val playlistPanel = DrmXPlaylistPanel(context)
    private val surface = SurfaceView(context)
    private val captions = TextView(context)
    private val controls = LinearLayout(context)
    private val playPause = ImageButton(context)
    private val captionsToggle = ImageButton(context)
    private val fullScreenToggle = ImageButton(context)
    private var player: Player? = null
    private var captionsOn = true
    private var fullScreen = false
    private var onFullScreenRequested: (() -> Unit)? = null
    private val hideControls = Runnable { controls.visibility = GONE }
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            render()
            if (isPlaying) showControls()
        }

        // Joins the text of each cue that has text, one per line, and drops cues whose text is
        // null. captionsOn is rechecked so cues arriving while captions are off stay hidden.
        override fun onCues(cueGroup: CueGroup) {
            captions.text = cueGroup.cues.mapNotNull { it.text }.joinToString("\n")
            captions.visibility = if (captionsOn && captions.text.isNotEmpty()) VISIBLE else GONE
        }
    }

    init {
        val stage = FrameLayout(context)
        stage.addView(surface, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        captions.gravity = Gravity.CENTER
        captions.visibility = GONE
        stage.addView(captions, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(64) })
        controls.gravity = Gravity.CENTER_VERTICAL
        for (button in listOf(playPause, captionsToggle, fullScreenToggle)) {
            button.background = null
            controls.addView(button, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(8) })
        }
        stage.addView(controls, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(8), 0, 0, dp(8)) })
        // Tapping the video toggles the controls.
        stage.setOnClickListener { if (controls.visibility == VISIBLE) hideControls.run() else showControls() }
        playPause.setOnClickListener {
            val current = player
            // The order of these cases matters: a playing player pauses; with no player or no item
            // loaded, the universal player starts the current item; otherwise playback resumes,
            // from the start if it had ended.
            when {
                current?.isPlaying == true -> current.pause()
                current == null || current.currentMediaItem == null -> onPlayItem?.invoke()
                else -> {
                    if (current.playbackState == Player.STATE_ENDED) current.seekTo(0)
                    current.play()
                }
            }
            showControls()
        }
        captionsToggle.setOnClickListener {
            captionsOn = !captionsOn
            // Disabling the text track type stops new cues from arriving, and the visibility line
            // hides any text already shown.
            player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsOn).build() }
            captions.visibility = if (captionsOn && captions.text.isNotEmpty()) VISIBLE else GONE
            render()
        }
        fullScreenToggle.setOnClickListener { onFullScreenRequested?.invoke() }
        val row = LinearLayout(context)
        row.addView(stage, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        row.addView(playlistPanel, LinearLayout.LayoutParams(dp(320), MATCH_PARENT))
        addView(row, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        render()
    }

    /** Shows the video of core and follows its player; null unbinds. */
    internal fun attach(core: DrmXPlayer?) {
        // The old player is unbound first, so it stops drawing into this surface and sending
        // events here.
        player?.let { it.removeListener(listener); it.clearVideoSurfaceView(surface) }
        player = core?.getMedia3Player()?.also {
            it.setVideoSurfaceView(surface)
            it.addListener(listener)
            // Carries the current captions choice over to the newly bound player.
            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsOn).build()
        }
        captions.text = ""
        captions.visibility = GONE
        render()
    }

    /** Keeps shuffle and repeat; the first item becomes current. */
    internal fun setItems(items: List<DrmXPlaylistItem>) {
        // DrmXPlaylist's init throws on blank or duplicate content IDs; the index resets to 0.
        playlist = DrmXPlaylist(items, shuffle = playlist.shuffle, repeat = playlist.repeat)
        render()
    }

    /** The item to play after the current one ends, following repeat and shuffle; null ends the queue. */
    internal fun nextIndex(): Int? {
        val items = playlist.items
        return when {
            items.isEmpty() -> null
            // repeat "one" wins over shuffle. With three items at index 2 and no shuffle, "all"
            // gives 0 and "off" gives null. With shuffle on at index 1, the result is a random
            // pick from {0, 2} and never the current item.
            playlist.repeat == "one" -> playlist.index
            playlist.shuffle && items.size > 1 -> (items.indices - playlist.index).random()
            playlist.index < items.lastIndex -> playlist.index + 1
            playlist.repeat == "all" -> 0
            else -> null
        }
    }

    fun playPlaylistItem(index: Int) {
        // The call is silently ignored when selection is disabled or the index is out of range.
        if (!playlistSelectionEnabled || index !in playlist.items.indices) return
        playlist = playlist.copy(index = index)
        render()
        onPlayItem?.invoke()
    }

    /** Moves the item to index; the current item stays current. */
    fun movePlaylistItem(contentId: String, index: Int) {
        val items = playlist.items.toMutableList()
        val from = items.indexOfFirst { it.contentId == contentId }
        if (from < 0 || index !in items.indices) return
        // The current item is captured before the move and found again afterwards; unique content
        // IDs make indexOf find the right one. For example, with A, B, C and A current, moving C
        // to 0 gives C, A, B with index 1.
        val current = items[playlist.index]
        items.add(index, items.removeAt(from))
        playlist = playlist.copy(items = items, index = items.indexOf(current))
        render()
    }

    fun setOnFullScreenRequested(listener: (() -> Unit)?) {
        onFullScreenRequested = listener
    }

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
        render()
    }

    /** Brings the controls back; while playing they hide again after four seconds. */
    fun showControls() {
        controls.visibility = VISIBLE
        // Dropping the pending hide lets each show restart the four-second timer.
        removeCallbacks(hideControls)
        if (player?.isPlaying == true) postDelayed(hideControls, 4_000)
    }

    private fun render() {
        val ui = uiConfiguration
        val theme = ui.theme
        setBackgroundColor(theme.background)
        // Visibility follows the hidden and excluded sets; the icon uses the accent colour when on
        // and the secondary text colour otherwise; the content description goes through
        // labelOverrides.
        fun control(button: ImageButton, name: String, icon: String, label: String, on: Boolean) {
            button.visibility = if (ui.showsControl(name)) VISIBLE else GONE
            button.setImageDrawable(ControlIcon(icon, if (on) theme.accent else theme.secondaryText))
            button.contentDescription = ui.labelOverrides[label] ?: label
        }
        val playing = player?.isPlaying == true
        // Play/pause and full screen always use the accent colour; only the captions icon dims
        // when captions are off.
        control(playPause, "playPause", if (playing) "pause" else "play", if (playing) "Pause" else "Play", true)
        control(captionsToggle, "captions", "CC", if (captionsOn) "Captions off" else "Captions on", captionsOn)
        control(fullScreenToggle, "fullScreen", if (fullScreen) "exit" else "full", if (fullScreen) "Exit full screen" else "Full screen", true)
        val style = ui.captionStyle
        captions.setTextColor(style.textColor)
        captions.setBackgroundColor(style.backgroundColor)
        // The caption size is scaled, so 18 sp at a scale of 1.5 becomes 27 sp.
        captions.textSize = style.textSize * interfaceTextScale
        playlistPanel.render(this)
        // The panel renders itself first, so hiding it afterwards makes a hidden or excluded
        // "playlist" control win over any visibility the panel sets.
        if (!ui.showsControl("playlist")) playlistPanel.visibility = GONE
    }

    /**
     * Converts dp to px, rounding to nearest: 8 dp at density 1.3125 is 10.5 px, plus 0.5 gives 11
     * px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
}
