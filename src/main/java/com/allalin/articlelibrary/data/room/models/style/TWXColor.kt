/*
 * Color for style layers: a hex string and alpha, 1.0 by default.
 */
package com.allalin.articlelibrary.data.room.models.style

class TWXColor {
    var hex: String? = null
    var alpha: Double = 1.0
}
