package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * A slideshow: one of its states shows at a time; autoplay moves on every interval seconds.
 */
class TWXMultistate(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    /**
     * List order is slide order; index 0 shows first.
     */
    val states = arrayListOf<TWXState>()
    var isShowFullscreen = false
    var isAutoPlay = false
    var isUserInteractionAllowed = false
    var isTapPlayPause = false
    /**
     * Seconds; the view turns it into milliseconds, so 2.0 waits 2000 ms.
     */
    var interval = 2.0
    var analyticsName: String? = null
}
