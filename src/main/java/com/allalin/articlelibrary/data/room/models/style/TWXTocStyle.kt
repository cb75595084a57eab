/*
 * Two optional strings: a title text and the name of its text transform.
 */
package com.allalin.articlelibrary.data.room.models.style

class TWXTocStyle {
    var tocTitleText: String? = null
    var tocTitleTextTransform: String? = null
}
