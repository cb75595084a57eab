/*
 * Data of a video element: its source url, analytics name and playback flags, set after
 * construction.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * Passes keepOnScreen true, where the other element kinds here pass false.
 */
class TWXMovie(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {
    var url: String? = null
    var analyticsName: String? = null
    var isAutoplay = false
    var isLoop = false
    var isShowControls = false
    var isReturnToPosterFrame = false

    /** Seconds before an autoplay movie starts. */
    var delay = 0.0
}
