package com.allalin.articlelibrary.data.room.models.style

/** The layers a cell style draws; each is stored as JSON in its item_styles column. */
open class TWXBaseLayer {
    /**
     * Shared by every layer kind; both are null when the style omits them.
     */
    var position: String? = null
    var relativeSize: Double? = null
}

class TWXImageLayer : TWXBaseLayer() {
    var image: String? = null
    var backgroundColor: TWXColor? = null
    var padding: TWXInsets? = null
    var contentMode: String? = null
}

class TWXLineLayer : TWXBaseLayer() {
    /**
     * Unlike the other sizes, lineWidth is not nullable and reads 0.0 when absent.
     */
    var lineWidth: Double = 0.0
    var linePosition: String? = null
    var lineColor: TWXColor? = null
    var padding: TWXInsets? = null
}

class TWXTextLayer : TWXBaseLayer() {
    var textLines: List<TWXTextLine>? = null
    var backgroundColor: TWXColor? = null
    var padding: TWXInsets? = null
}
