package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * A scrolling area of a page; its elements are placed in its own coordinates. scrollDirection is
 * TWXFreeFlowLayoutManager's (0 vertical, 1 horizontal, 2 both).
 */
class TWXScrollable(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXMediaHolder(id, top, bottom, left, right, false), Serializable {
    /**
     * Defaults to 0, vertical; the holder applies it on every bind.
     */
    var scrollDirection = 0
}
