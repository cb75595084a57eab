package com.allalin.articlelibrary.ui.detail.article.model

import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil

/**
 * Settings of a parsed publication XML: the device variant it was made for and whether its pages
 * leave room for a status bar.
 */
class TWXPublication(
    private val publicationXml: TWXPublicationUtil.XmlTypes?,
    val isShowStatusBar: Boolean
) {
    /**
     * Null only when constructed with null. TWXPublicationXmlHandler always passes a variant,
     * falling back to TABLET_IPAD.
     */
    fun getPublicationXml(): TWXPublicationUtil.XmlTypes? = publicationXml
}
