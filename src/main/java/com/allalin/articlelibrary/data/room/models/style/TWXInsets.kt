/*
 * Four optional edge sizes; null means that edge was not given.
 */
package com.allalin.articlelibrary.data.room.models.style

class TWXInsets {
    var left: Double? = null
    var right: Double? = null
    var top: Double? = null
    var bottom: Double? = null
}
