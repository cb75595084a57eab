package com.allalin.articlelibrary.ui.detail

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * Implemented by the screen hosting detail pages; the pages hand their navigation, TOC, share and
 * link requests to it.
 */
interface TWXDetailPageDelegate {
    /**
     * Show, hide and toggle come in sets, so a page can either ask for a state outright or flip
     * the current one.
     */
    fun onDetailPageShowNavigationTools()
    fun onDetailPageHideNavigationTools()
    fun onDetailPageToggleNavigationTools()
    fun onDetailPageShowTOC()
    fun onDetailPageToggleTOC()
    fun onDetailPageHideTOC()
    fun onDetailPageShowShare(item: TWXContentItem?)
    fun onLoadURL(url: String?, item: TWXContentItem?, extern: Boolean): Boolean
    fun onDisableSwiping()
    fun onResetSwiping()
}
