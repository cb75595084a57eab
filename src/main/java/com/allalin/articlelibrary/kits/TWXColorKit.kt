package com.allalin.articlelibrary.kits

import android.content.res.ColorStateList
import android.graphics.Color
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.Random

object TWXColorKit {

    private val random = Random()

    /** "#RGB", "#RRGGBB" or "#AARRGGBB" (the # may be left out); null or unreadable text gives black. */
    fun parseColor(hex: String?): Int = parseColor(hex ?: "", Color.BLACK, null)

    /** Like [parseColor], with [defaultColor] for unreadable text and an opacity from 0 to 1 when given. */
    fun parseColor(hex: String, defaultColor: Int, alpha: Number?): Int {
        // Surrounding spaces and one leading # are dropped: " #fa0" becomes "fa0".
        var s = hex.trim().removePrefix("#")
        // Each digit of the short form is doubled: "fa0" becomes "ffaa00".
        if (s.length == 3) s = s.map { "$it$it" }.joinToString("")
        val color = try {
            Color.parseColor("#$s")
        } catch (e: IllegalArgumentException) {
            // Empty text falls back without logging; only non-empty unreadable text is logged.
            if (s.isNotEmpty()) TWXLogger.error("Unreadable colour: $hex")
            return defaultColor
        }
        return if (alpha == null) color else parseColor(color, alpha)
    }

    /** The colour in [hex] with the opacity [alpha] (0 to 1). */
    fun parseColor(hex: String, alpha: Number?): Int = parseColor(parseColor(hex), alpha)

    /** [color] with the opacity [alpha] (0 to 1); null keeps the colour as it is. */
    fun parseColor(color: Int, alpha: Number?): Int {
        if (alpha == null) return color
        // Clamped to 0..1, then scaled and truncated: 0.5 gives 127 (127.5). Any alpha the colour
        // already had is replaced.
        val a = (alpha.toDouble().coerceIn(0.0, 1.0) * 255).toInt()
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * The bound 256 is exclusive, so each channel is 0..255 and the colour is opaque.
     */
    fun randomColor(): Int = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))

    /** True when the perceived brightness is above one half. */
    fun colorIsLight(color: Int): Boolean =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5

    /** The same hue, 20 % darker. */
    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Only the value is scaled; the alpha is passed on unchanged.
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /**
     * The first matching state set wins, so pressed beats disabled and the empty set catches every
     * other state.
     */
    fun setButtonColorTint(normal: Int, pressed: Int, disabled: Int): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(pressed, disabled, normal)
    )
}
