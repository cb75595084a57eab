package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * An image button: normal and click are the image files; a tap runs its actions in order.
 */
class TWXButton(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    var normal = ""
    var click = ""
    val actions = arrayListOf<TWXAction>()

    /**
     * Buttons float above the rest of their container; deeper containers get higher values, other
     * containers and null get 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int = when (parent) {
        is TWXPage -> 5
        is TWXScrollable -> 11
        is TWXState -> 19
        else -> 0
    }
}
