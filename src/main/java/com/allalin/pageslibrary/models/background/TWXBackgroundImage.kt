package com.allalin.pageslibrary.models.background

import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXTwixlElement
import java.io.Serializable

/**
 * Tile (x, y) of a horizontalTimes x verticalTimes grid over its parent's background file; split sizes
 * are the tile size in XML units.
 */
class TWXBackgroundImage(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double,
    keepOnScreen: Boolean,
    val parent: TWXMediaHolder?,
    val splitWidth: Int,
    val splitHeight: Int,
    val x: Int,
    val y: Int,
    val horizontalTimes: Int,
    val verticalTimes: Int
) : TWXTwixlElement(id, top, bottom, left, right, keepOnScreen), Serializable
