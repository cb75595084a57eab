/*
 * Plain holders for one text line of a text layer: its text, how it is laid out, and how it is
 * drawn, with the font given by id and size.
 */
package com.allalin.articlelibrary.data.room.models.style

class TWXTextLine {
    var text: String? = null
    var layout: TWXTextLineLayout? = null
    var style: TWXTextLineStyle? = null
}

class TWXTextLineLayout {
    var centerVertically = false
    var centerHorizontally = false
    var padding: TWXInsets? = null
    var margins: TWXInsets? = null
    var numberOfLines: Int? = null
}

class TWXTextLineStyle {
    /**
     * TWXItemStyle.transformString handles lowercase, uppercase and titlecase and returns the text
     * unchanged for any other name.
     */
    var textTransform: String? = null
    var backgroundColor: TWXColor? = null
    var borderColor: TWXColor? = null
    var textColor: TWXColor? = null
    var borderWidth: Double? = null
    var isHasLeftBorder = false
    var isHasRightBorder = false
    var isHasTopBorder = false
    var isHasBottomBorder = false
    var font: TWXFont? = null
    var textAlignment: String? = null
    var lineHeightMultiple: Double? = null
}

class TWXFont {
    var size: Double? = null
    var id: String? = null
}
