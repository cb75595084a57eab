/*
 * Data of a frame-animation element, placed like any other element; it holds only the frame file
 * pattern, the timing and the playback flags, all set after construction, and has no behaviour of
 * its own.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * Frames basepath_000.format ... basepath_(count-1).format, shown every interval seconds after delay
 * seconds.
 */
class TWXImageSequence(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    var basepath: String? = null
    var format: String? = null
    var count = 0
    var interval = 0.0
    var delay = 0.0
    var isAutoPlay = false
    var isLoop = false
    var isReverse = false
    var isAllowSwiping = false
    var isTapPlayPause = false
    var analyticsName: String? = null
}
