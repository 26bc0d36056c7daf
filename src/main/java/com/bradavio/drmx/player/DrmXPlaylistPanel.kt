/*
 * Shows a player's playlist as a vertical panel of rows, each with a poster, title, status line,
 * playing marker and options handle, plus shuffle and repeat mode controls. render reads all state
 * from a DrmXPlayerView on every call. It recreates row views only when the item identity
 * signature changes, and otherwise restyles and rewires the existing rows. The layout depends on
 * the television flag: television puts the mode buttons in the header, and other devices put
 * labelled chips between the header and the list. Reordering works through a popup menu or a drag
 * whose local state names this panel, and dispatchDragEvent auto-scrolls near the edges while a
 * drag is in progress.
 */
package com.bradavio.drmx.player

import android.content.ClipData
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.view.DragEvent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

class DrmXPlaylistPanel(context: Context) : LinearLayout(context) {

    /**
     * A host-supplied menu entry for one item; the menu handler only runs perform when enabled is
     * true.
     */
    data class ItemAction(
        val title: String,
        val enabled: Boolean = true,
        val perform: () -> Unit,
    )

    /**
     * Supplies subtitle text for an item; a null result makes the subtitle fall back to the "Now
     * playing" label, shown only on the selected row.
     */
    var itemStatus: ((DrmXPlaylistItem) -> String)? = null
    /**
     * Supplies extra options-menu entries per item; render filters them through ui.showsMenuItem
     * before showing them.
     */
    var itemActions: ((DrmXPlaylistItem) -> List<ItemAction>)? = null

    /** Called when browsing leaves the embedded playlist panel. The value is a D-pad focus direction. Return true when the host moved focus elsewhere. */
    var onFocusExitRequested: ((Int) -> Boolean)? = null

    /**
     * Fixed at construction; it drives padding, text sizes, where the mode controls live, and the
     * black-on-white focus tinting.
     */
    private val television = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    private val heading = TextView(context)
    private val count = TextView(context)
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context).apply { isFillViewport = true }
    private val shuffle = ImageButton(context)
    private val repeat = ImageButton(context)
    private val modes = LinearLayout(context)
    private lateinit var shuffleChip: LinearLayout
    private lateinit var repeatChip: LinearLayout
    private val shuffleLabel = TextView(context)
    private val repeatLabel = TextView(context)
    /**
     * Newline-joined contentId plus title of every item at the last rebuild; render compares it to
     * decide whether rows must be recreated.
     */
    private var signature = ""
    /**
     * Queue index at the last render; focusPlaylist tries this row second.
     */
    private var selectedIndex = 0
    /**
     * Updated by focus listeners and D-pad left handling; reset to null when rows are rebuilt so
     * it never points at a discarded row.
     */
    private var lastFocusedView: View? = null
    /**
     * Set by dispatchDragEvent and read by dragScroll; a direction of -1 scrolls up, 1 scrolls
     * down and 0 stops the loop.
     */
    private var dragScrollTarget: ScrollView? = null
    private var dragScrollDirection = 0
    private val previewImages = DrmXPreviewImages()
    /** Lets the playlist grow with its content; a parent scroller then owns all scrolling. */
    var expandToContent = false
        set(value) {
            // Returning early avoids needlessly detaching and re-adding the list.
            if (field == value) return
            field = value
            (rows.parent as? ViewGroup)?.removeView(rows)
            removeView(scroll)
            // The header is child 0; on other devices the mode chips take index 1, so the list
            // goes at 2.
            val listIndex = if (television) 1 else 2
            // A WRAP_CONTENT height lets the list grow; the else branch uses height 0 with
            // weight 1 to fill the space left over.
            if (value) addView(rows, listIndex, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            else {
                scroll.addView(rows)
                addView(scroll, listIndex, LayoutParams(MATCH_PARENT, 0, 1f))
            }
        }
    /**
     * Reposts itself every 16 ms until the direction is 0, the target is null or the callback is
     * removed. For example, at density 2 each tick scrolls 12 px, about 750 px per second.
     */
    private val dragScroll = object : Runnable {
        override fun run() {
            val target = dragScrollTarget ?: return
            if (dragScrollDirection == 0) return
            target.scrollBy(0, dragScrollDirection * dp(6))
            postDelayed(this, 16)
        }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(if (television) 22 else 12), dp(if (television) 28 else 16), dp(if (television) 22 else 12), dp(12))
        heading.textSize = if (television) 23f else 20f
        heading.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        count.textSize = if (television) 14f else 13f
        count.setPadding(0, dp(3), 0, 0)
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), dp(16))
        }
        header.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(heading)
            addView(count)
        }, LayoutParams(0, WRAP_CONTENT, 1f))
        // On television the mode buttons are 48dp squares at the end of the header, so they sit on
        // the same D-pad row as the title.
        if (television) {
            for (button in listOf(shuffle, repeat)) {
                button.scaleType = ImageView.ScaleType.CENTER_INSIDE
                button.setPadding(dp(13), dp(13), dp(13), dp(13))
                header.addView(button, LayoutParams(dp(48), dp(48)).apply { marginStart = dp(4) })
            }
        }
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        scroll.addView(rows)
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        // shuffleChip and repeatChip are initialised only here, so every later use of them is
        // guarded by !television.
        if (!television) {
            modes.gravity = Gravity.CENTER_VERTICAL
            modes.setPadding(0, 0, 0, dp(8))
            shuffleChip = modeChip(shuffle, shuffleLabel)
            repeatChip = modeChip(repeat, repeatLabel)
            modes.addView(shuffleChip, LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
            modes.addView(repeatChip, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(modes, 1, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    /**
     * Wraps a mode button and its label in one tappable chip. The chip and label are hidden from
     * accessibility, and chip taps forward to the button, so the button's description and click
     * listener serve both.
     */
    private fun modeChip(button: ImageButton, label: TextView) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        setPaddingRelative(dp(5), 0, dp(12), 0)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setPadding(dp(8), dp(12), dp(8), dp(12))
        button.background = null
        addView(button, LayoutParams(dp(38), dp(48)))
        label.includeFontPadding = false
        label.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(label, LayoutParams(0, WRAP_CONTENT, 1f))
        setOnClickListener { button.performClick() }
    }

    /**
     * Call it again after any playlist or mode change; the menu, drop and mode handlers re-render
     * themselves.
     */
    fun render(player: DrmXPlayerView) {
        val ui = player.uiConfiguration
        val theme = ui.theme
        val queue = player.playlist
        val scale = player.interfaceTextScale
        // Base sizes are multiplied by the interface text scale, so a phone heading at scale 1.5
        // becomes 27sp.
        heading.textSize = (if (television) 23f else 18f) * scale
        count.textSize = (if (television) 14f else 12f) * scale
        shuffleLabel.textSize = 13f * scale
        repeatLabel.textSize = 13f * scale
        selectedIndex = queue.index
        visibility = if (ui.playlistVisible) VISIBLE else GONE
        setBackgroundColor(theme.panel)
        heading.text = ui.label("Playlist"); heading.setTextColor(theme.text)
        // One item gives "1 video" and three give "3 videos", with both words passing through
        // label overrides.
        count.text = "${queue.items.size} ${ui.label(if (queue.items.size == 1) "video" else "videos")}"
        count.setTextColor(theme.secondaryText)
        // Changes when an item is added, removed, moved or retitled, which forces a rebuild so
        // that row indices always match queue indices.
        val nextSignature = queue.items.joinToString("\n") { it.contentId + it.title }
        if (signature != nextSignature) {
            signature = nextSignature
            rows.removeAllViews()
            previewImages.clear()
            lastFocusedView = null
            queue.items.forEach { item ->
                rows.addView(PlaylistRow().apply {
                    // The click looks up the item's position by contentId at click time instead of
                    // capturing the build-time index.
                    setOnClickListener { player.playPlaylistItem(player.playlist.items.indexOfFirst { it.contentId == item.contentId }) }
                }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) })
            }
        }
        queue.items.forEachIndexed { index, item ->
            val row = rows.getChildAt(index) as PlaylistRow
            val selected = queue.index == index
            row.title.text = item.title
            row.title.textSize = (if (television) 18f else 14f) * scale
            row.subtitle.textSize = (if (television) 13f else 11f) * scale
            val note = itemStatus?.invoke(item)
            row.subtitle.text = note ?: ui.label("Now playing")
            // The subtitle is visible on the playing row or whenever itemStatus returned text.
            row.subtitle.visibility = if (selected || note != null) VISIBLE else GONE
            row.playing.visibility = if (selected) VISIBLE else INVISIBLE
            row.contentDescription = ui.label("Play") + " ${item.title}" + if (selected) ", " + ui.label("Now playing") else ""
            // Rows that cannot be selected are dimmed to half opacity.
            row.isEnabled = player.playlistSelectionEnabled; row.alpha = if (row.isEnabled) 1f else 0.5f
            style(theme, row, selected)
            // Listeners are set again on every render, replacing those from earlier renders.
            row.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) lastFocusedView = row
                tint(row, theme)
            }
            tint(row, theme)
            // Reordering needs the permission, the options control and at least two items.
            val canReorder = ui.allowReordering && ui.showsControl("playlistItemOptions") && queue.items.size > 1
            // Known action titles map to menu keys, for example "Renew" and "Renew offline
            // license" to renewOfflineLicense and "Delete" to deleteDownload; any other title is
            // passed as is.
            val actions = itemActions?.invoke(item).orEmpty().filter {
                ui.showsMenuItem(when(it.title){"Renew offline license"->"renewOfflineLicense";"Renew"->"renewOfflineLicense";"Download"->"download";"Delete download"->"deleteDownload";"Delete"->"deleteDownload";else->it.title})
            }
            // The handle appears only when the options control is allowed and there is something
            // to offer: a move or at least one action.
            row.reorder.visibility = if (ui.showsControl("playlistItemOptions") && (canReorder || actions.isNotEmpty())) VISIBLE else GONE
            row.reorder.isEnabled = player.playlistSelectionEnabled
            row.reorder.contentDescription = (if (itemActions != null) "Options for" else ui.label("Reorder")) + " ${item.title}"
            style(theme, row.reorder, false)
            row.reorder.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) lastFocusedView = row.reorder
                tintHandle(row, theme)
            }
            tintHandle(row, theme)
            // Starts dragging from the pressed view, using the whole row as the shadow.
            fun startMove(view: View): Boolean {
                if (!canReorder || !player.playlistSelectionEnabled) return false
                val data = ClipData.newPlainText("Playlist item", item.contentId)
                val shadow = View.DragShadowBuilder(row)
                val state = PlaylistDrag(this, item.contentId)
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view.startDragAndDrop(data, shadow, state, 0)
                else view.startDrag(data, shadow, state, 0)
            }
            row.setOnLongClickListener { startMove(it) }
            row.reorder.setOnLongClickListener { startMove(it) }
            row.reorder.setOnClickListener { control ->
                if (!player.playlistSelectionEnabled) return@setOnClickListener
                val menu = PopupMenu(context, control)
                // Menu item ids 0 and 1 are Move up and Move down, and actions start at id 2. Move
                // up is disabled on the first row and Move down on the last.
                if (canReorder) {
                    menu.menu.add(0, 0, 0, ui.label("Move up")).isEnabled = index > 0
                    menu.menu.add(0, 1, 1, ui.label("Move down")).isEnabled = index < queue.items.lastIndex
                }
                actions.forEachIndexed { actionIndex, action -> menu.menu.add(0, actionIndex + 2, actionIndex + 2, action.title).isEnabled = action.enabled }
                menu.setOnMenuItemClickListener {
                    // The target index comes from this render's index; for example, Move down on
                    // row 3 calls movePlaylistItem with 4.
                    if (it.itemId < 2) player.movePlaylistItem(item.contentId, index + if (it.itemId == 0) -1 else 1)
                    else actions.getOrNull(it.itemId - 2)?.takeIf(ItemAction::enabled)?.perform?.invoke()
                    render(player); true
                }
                menu.show()
            }
            row.setOnDragListener { target, event ->
                val dragged = event.localState as? PlaylistDrag
                // Drags from other sources, or when reordering is off, are refused so this row
                // stops getting events for them.
                if (dragged == null || dragged.owner != this || !canReorder || !player.playlistSelectionEnabled) return@setOnDragListener false
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> target.alpha = 0.6f
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> target.alpha = if (target.isEnabled) 1f else 0.5f
                    // The move and the re-render, which may rebuild every row, are posted so they
                    // run after the current drag dispatch. The destination is the dropped-on
                    // item's current position.
                    DragEvent.ACTION_DROP -> { target.alpha = 1f; post {
                        player.movePlaylistItem(dragged.contentId, player.playlist.items.indexOfFirst { it.contentId == item.contentId })
                        render(player)
                    } }
                }
                true
            }
            previewImages.load(item.presentation.poster, row.poster) { image ->
                row.poster.scaleType = if (image == null) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
                val inset = if (image == null) dp(12) else 0
                row.poster.setPadding(inset, inset, inset, inset); image?.let { row.poster.setImageBitmap(it) } ?: row.poster.setImageDrawable(ControlIcon("play", theme.secondaryText))
            }
        }
        // Shuffle needs both allowShuffle and its control flag, while repeat needs only its
        // control flag.
        shuffle.visibility = if (ui.allowShuffle && ui.showsControl("shuffle")) VISIBLE else GONE; repeat.visibility = if (ui.showsControl("repeat")) VISIBLE else GONE
        // Capitalises the first letter, so "all" becomes "All" for label lookups.
        val repeatName = queue.repeat.replaceFirstChar(Char::uppercase)
        if (!television) {
            repeatChip.visibility = repeat.visibility
            shuffleChip.visibility = shuffle.visibility
            shuffleLabel.text = ui.label("Shuffle")
            // "off" shows plain "Repeat". Otherwise a whole-phrase override such as "Repeat all"
            // wins, and failing that the text is "Repeat" plus the override for the capitalised
            // mode name or the raw mode.
            repeatLabel.text = if (queue.repeat == "off") ui.label("Repeat") else ui.labelOverrides["Repeat ${queue.repeat}"] ?: (ui.label("Repeat") + " " + (ui.labelOverrides[repeatName] ?: queue.repeat))
        }
        mode(theme, shuffle, "shuffle", ui.label("Shuffle") + ": " + ui.label(if (queue.shuffle) "On" else "Off"), queue.shuffle) { player.shuffle = !queue.shuffle; render(player) }
        mode(theme, repeat, if (queue.repeat == "one") "repeat-one" else "repeat", ui.label("Repeat") + ": " + ui.label(repeatName), queue.repeat != "off") {
            // Cycles off, all, one and back to off; any other value goes to off.
            player.repeat = when(queue.repeat){"off"->"all";"all"->"one";else->"off"}; render(player)
        }
    }

    /**
     * Looks up an override and falls back to the key itself as the displayed text.
     */
    private fun DrmXPlayerUiConfiguration.label(label: String) = labelOverrides[label] ?: label

    /**
     * Focused is added first because StateListDrawable uses the first matching state. Pressed and
     * selected fills keep the accent's RGB with alpha 0x44 or 0x26, so accent 0xFF2196F3 is
     * pressed as 0x442196F3.
     */
    private fun style(theme: DrmXPlayerTheme, view: View, selected: Boolean) {
        view.isSelected = selected
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_focused), shape(if (television) Color.WHITE else theme.background, true, theme.accent))
        drawable.addState(intArrayOf(android.R.attr.state_pressed), shape(theme.accent and 0x00FFFFFF or 0x44000000, false, theme.accent))
        drawable.addState(intArrayOf(), shape(if (selected) theme.accent and 0x00FFFFFF or 0x26000000 else Color.TRANSPARENT, false, theme.accent))
        view.background = drawable
    }

    /**
     * Focused television rows get a white background from style, so their text and marker switch
     * to black and dark gray.
     */
    private fun tint(row: PlaylistRow, theme: DrmXPlayerTheme) {
        row.title.setTextColor(if (television && row.hasFocus()) Color.BLACK else theme.text)
        row.subtitle.setTextColor(if (television && row.hasFocus()) Color.DKGRAY else theme.accent)
        row.playing.setImageDrawable(ControlIcon("play", if (television && row.hasFocus()) Color.BLACK else theme.accent))
    }

    private fun tintHandle(row: PlaylistRow, theme: DrmXPlayerTheme) {
        row.reorder.setImageDrawable(ControlIcon("reorder", if (television && row.reorder.hasFocus()) Color.BLACK else theme.secondaryText))
    }

    /**
     * On television the button gets the full state background. Elsewhere only its selected flag is
     * set, because modeTint draws the chip background.
     */
    private fun mode(theme: DrmXPlayerTheme, button: ImageButton, icon: String, label: String, selected: Boolean, action: () -> Unit) {
        button.contentDescription = label
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.tooltipText = label
        if (television) style(theme, button, selected) else button.isSelected = selected
        button.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) lastFocusedView = button
            // Focus changes recolour the icon and, off television, redraw the chip with or without
            // its focus stroke.
            modeTint(button, selected, theme, icon)
        }
        modeTint(button, selected, theme, icon)
        button.setOnClickListener { action() }
    }

    /**
     * The icon colour is black when focused on television, accent when the mode is on, and
     * secondary text otherwise. Off television, the label takes the same colour and the chip gets
     * a ripple over its selected fill.
     */
    private fun modeTint(button: ImageButton, selected: Boolean, theme: DrmXPlayerTheme, icon: String) {
        val tint = if (television && button.hasFocus()) Color.BLACK else if (selected) theme.accent else theme.secondaryText
        button.setImageDrawable(ControlIcon(icon, tint))
        if (!television) {
            val chip = if (button === shuffle) shuffleChip else repeatChip
            val text = if (button === shuffle) shuffleLabel else repeatLabel
            text.setTextColor(tint)
            val accent = theme.accent and 0x00FFFFFF
            // The ripple uses the accent at alpha 0x2e, and the white shape is a mask that keeps
            // the ripple inside the rounded corners.
            chip.background = RippleDrawable(
                ColorStateList.valueOf(0x2e000000 or accent),
                shape(if (selected) 0x26000000 or accent else Color.TRANSPARENT, button.hasFocus(), theme.accent),
                shape(Color.WHITE, stroke = false, theme.accent),
            )
        }
    }

    /**
     * A rounded rectangle with a 12dp radius and an optional 3dp accent stroke.
     */
    private fun shape(color: Int, stroke: Boolean, accent: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(12).toFloat(); if (stroke) setStroke(dp(3), accent)
    }

    /**
     * Rounds to the nearest pixel; 12dp at density 2.625 gives 31.5 + 0.5, which is 32 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    /** Moves focus into the playlist, preferring the last focused view, then the selected row, then any enabled row. */
    fun focusPlaylist(): Boolean {
        if (!isShown) return false
        // Returns only if the remembered view is still shown, still enabled and actually accepted
        // focus.
        lastFocusedView?.takeIf { it.isShown && it.isEnabled && it.requestFocus() }?.let { return true }
        // getChildAt returns null when selectedIndex is outside the current rows, which skips to
        // the next fallback.
        val selected = rows.getChildAt(selectedIndex)?.takeIf(View::isEnabled)
        if (selected?.requestFocus() == true) return true
        // any stops at the first enabled row that accepts focus.
        return (0 until rows.childCount).any { rows.getChildAt(it).run { isEnabled && requestFocus() } }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // D-pad left gives the host a chance to take focus out of the panel, remembering where
        // focus was. The repeat button is excluded when shuffle is visible, so left still moves
        // from repeat to shuffle. If the host declines, the event is dispatched normally.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            val focused = findFocus()
            val rightEdge = focused == repeat && shuffle.isShown
            if (focused != null && !rightEdge) {
                lastFocusedView = focused
                if (onFocusExitRequested?.invoke(View.FOCUS_LEFT) == true) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchDragEvent(event: DragEvent): Boolean {
        if ((event.localState as? PlaylistDrag)?.owner == this) {
            when (event.action) {
                DragEvent.ACTION_DRAG_LOCATION -> {
                    // When the panel grows to its content, the nearest ancestor ScrollView is
                    // scrolled; otherwise the internal one is.
                    val target = if (expandToContent) {
                        var parent = parent
                        var found: ScrollView? = null
                        while (found == null && parent is View) {
                            found = parent as? ScrollView
                            parent = parent.parent
                        }
                        found
                    } else scroll
                    val location = IntArray(2).also { getLocationOnScreen(it) }
                    val position = if (target == null) IntArray(2)
                    else IntArray(2).also { target.getLocationOnScreen(it) }
                    // Converts the event's y into the target's coordinates through screen
                    // positions. For example, a panel top at 300, a scroll top at 400 and an event
                    // y of 120 give 20, which is inside the 48dp top band, so it scrolls up.
                    val y = event.y + location[1] - position[1]
                    val direction = when {
                        y < dp(48) -> -1
                        target != null && y > target.height - dp(48) -> 1
                        else -> 0
                    }
                    // Clears any pending tick so only one scroll loop runs.
                    removeCallbacks(dragScroll)
                    dragScrollTarget = target
                    dragScrollDirection = direction
                    // The loop starts only when the target can still move in that direction.
                    if (target?.canScrollVertically(direction) == true && direction != 0) post(dragScroll)
                }
                DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_EXITED -> {
                    removeCallbacks(dragScroll)
                    dragScrollTarget = null
                    dragScrollDirection = 0
                }
            }
        }
        // Events always continue to the children so row drag listeners still receive them.
        return super.dispatchDragEvent(event)
    }

    override fun onDetachedFromWindow() {
        // Stops the scroll loop and releases preview images when the panel leaves the window.
        removeCallbacks(dragScroll)
        dragScrollTarget = null
        previewImages.clear()
        super.onDetachedFromWindow()
    }

    /**
     * One focusable, clickable playlist row. The text column hides its descendants from
     * accessibility, so the row's own description is what gets announced.
     */
    private inner class PlaylistRow : LinearLayout(this@DrmXPlaylistPanel.context) {
        val poster = ImageView(context)
        val title = TextView(context)
        val subtitle = TextView(context)
        val playing = ImageView(context)
        val reorder = ImageButton(context)
        init {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isClickable = true; isFocusable = true
            minimumHeight = dp(if (television) 80 else 76); setPadding(dp(10), dp(10), dp(10), dp(10))
            poster.scaleType = ImageView.ScaleType.CENTER_CROP; poster.background = shape(0x18000000, false, 0); poster.clipToOutline = true
            poster.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(poster, LayoutParams(dp(if (television) 88 else 80), dp(if (television) 50 else 45)))
            title.textSize = if (television) 18f else 16f; title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            title.maxLines = 2; title.ellipsize = TextUtils.TruncateAt.END
            subtitle.textSize = if (television) 13f else 12f; subtitle.setPadding(0, dp(3), 0, 0)
            val text = LinearLayout(context).apply { orientation = VERTICAL; addView(title); addView(subtitle); importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
            addView(text, LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12); marginEnd = dp(8) })
            playing.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; addView(playing, LayoutParams(dp(18), dp(18)))
            reorder.scaleType = ImageView.ScaleType.CENTER_INSIDE; reorder.setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(reorder, LayoutParams(dp(48), dp(48)))
        }
    }

    /**
     * Drag local state that ties a drag to the panel instance that started it and to the dragged
     * item's contentId.
     */
    private class PlaylistDrag(val owner: DrmXPlaylistPanel, val contentId: String)
}
