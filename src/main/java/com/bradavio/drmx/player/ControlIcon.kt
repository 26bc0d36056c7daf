package com.bradavio.drmx.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A control's icon: there is no art, so a solid circle in the given colour carries its name. */
class ControlIcon(private val name: String, private val color: Int) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = this@ControlIcon.color }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Dark text on light colours, light text on dark ones.
        this.color = if (Color.luminance(this@ControlIcon.color) > 0.5f) Color.BLACK else Color.WHITE
    }

    override fun draw(canvas: Canvas) {
        val radius = minOf(bounds.width(), bounds.height()) / 2f
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, fill)
        label.textSize = radius * 2 / maxOf(name.length, 3) * 1.6f
        canvas.drawText(name, bounds.exactCenterX(), bounds.exactCenterY() - (label.ascent() + label.descent()) / 2, label)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha; label.alpha = alpha; invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter; invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
