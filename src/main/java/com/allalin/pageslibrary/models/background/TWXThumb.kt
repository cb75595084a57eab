package com.allalin.pageslibrary.models.background

import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXTwixlElement
import java.io.Serializable

/**
 * A tile of the page thumbnail, shown under the full background while that loads. startY is the
 * tile's offset in the page (XML units).
 */
class TWXThumb(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    /**
     * The holder shifts the scaled thumbnail up by startY * scale, e.g. 1024 at scale 0.5 moves it
     * 512 px.
     */
    var startY = 0.0
    var parent: TWXMediaHolder? = null
}
