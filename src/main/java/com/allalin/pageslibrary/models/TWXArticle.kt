package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * An article of the publication XML with its pages for each orientation (null when it has none).
 */
class TWXArticle(private val name: String?) : Serializable {
    private var portraitPages: ArrayList<TWXPage>? = null
    private var landscapePages: ArrayList<TWXPage>? = null

    fun getName(): String? = name

    fun getPortraitPages(): ArrayList<TWXPage>? = portraitPages

    fun getLandscapePages(): ArrayList<TWXPage>? = landscapePages

    /**
     * A list is created with the first page of its orientation, so an orientation without pages
     * stays null, never empty; pages keep insertion order.
     */
    fun addPage(page: TWXPage, portrait: Boolean) {
        if (portrait) {
            (portraitPages ?: arrayListOf<TWXPage>().also { portraitPages = it }).add(page)
        } else {
            (landscapePages ?: arrayListOf<TWXPage>().also { landscapePages = it }).add(page)
        }
    }
}
