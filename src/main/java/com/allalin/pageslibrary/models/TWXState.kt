package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * A slide of a multistate, sized like it; url is its image, full the image shown in fullscreen.
 */
class TWXState(
    id: String,
    width: Double,
    height: Double
) : TWXMediaHolder(id, 0.0, height, 0.0, width, false), Serializable {
    var full: String? = null
}
