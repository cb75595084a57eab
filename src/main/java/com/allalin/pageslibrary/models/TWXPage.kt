/*
 * Models one page as a media holder that, when built, cuts its height into strips as tall as the
 * page is wide and then sets up its background views. The page gathers all its drawable children
 * into one flat list and passes container-size updates on to each child group. It reports a
 * zero-based page number parsed from a string. Equality and hashing rest on a few content fields,
 * not on the page's bounds or id.
 */
package com.allalin.pageslibrary.models

import com.allalin.pageslibrary.models.background.TWXThumb
import java.io.Serializable
import java.util.Objects

class TWXPage(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXMediaHolder(id, top, bottom, left, right, false), Serializable {

    var isLongPage = false
    var scrollables = arrayListOf<TWXScrollable>()
    var multistates = arrayListOf<TWXMultistate>()
    var full: String? = null
    /**
     * Filled only in init and reached only through getElements; every strip gets the same id,
     * "tumb_" followed by the page id.
     */
    private val thumbs = arrayListOf<TWXThumb>()
    /**
     * Kept as the raw string given to setNumber; getNumber parses it.
     */
    private var numberTWXPage: String? = null
    var title: String? = null

    init {
        // Each strip is one page width tall. With width 100 and height 250, floor(250/100) gives
        // two full strips at 0–100 and 100–200. The fraction 0.5 times 100 then gives a last strip
        // from 200 to 250.
        getWidth().also { thumbW ->
            getHeight().also { pageHeight ->
                getWidth().also { pageWidth ->
                    if (thumbW > 0.0) {
                        //add thumbs
                        Math.floor(getHeight() / thumbW).also { thumbCount ->
                            (getHeight() / thumbW % 1 * getWidth()).also { thumbLastH ->
                                var i = 0
                                while (i < thumbCount) {
                                    TWXThumb(
                                        "tumb_$id", (thumbW * i), (thumbW * i) +
                                                thumbW,
                                        0.0, pageWidth
                                    ).also { thumb ->
                                        thumb.startY=thumbW * i
                                        // Each strip records the page as its parent and its own
                                        // top offset as startY.
                                        thumb.parent=this
                                        thumbs.add(thumb)
                                    }
                                    i++
                                }
                                // Skipped when the height is an exact multiple of the width, so no
                                // zero-height strip is made.
                                if (thumbLastH > 0L) {
                                    TWXThumb(
                                        "tumb_$id", thumbW * thumbCount,
                                        thumbW * thumbCount + thumbLastH, 0.0, pageWidth
                                    ).also { thumb ->
                                        thumb.startY=thumbW * thumbCount
                                        thumb.parent=this
                                        thumbs.add(thumb)
                                    }
                                }

                            }

                        }

                    }
                    addBackgroundViews(pageWidth, pageHeight, false, true, false)

                }
            }
        }
    }

    fun isValid(): Boolean {
        return true
    }

    override fun getElevation(parent: TWXMediaHolder?): Int {
        // A page sits at the base level; sounds and webviewers placed on it report 3 and 4.
        return 0
    }

    /**
     * Builds a new list on each call, with thumbs first and buttons last. The !! calls throw if
     * the holder's movie, sound, webviewer or button list is null.
     */
    override fun getElements(): ArrayList<TWXTwixlElement> {
        val res = arrayListOf<TWXTwixlElement>()
        res.addAll(thumbs)
        res.addAll(getBackgroundImages())
        res.addAll(getMovies()!!)
        res.addAll(getSounds()!!)
        res.addAll(getWebviewers()!!)
        res.addAll(getImageSequences())
        res.addAll(scrollables)
        res.addAll(multistates)
        res.addAll(getButtons()!!)
        return res
    }

    override fun getNumber(): Int {
        // Turns the stored one-based string into a zero-based index, so "3" gives 2. Throws if no
        // number was set or the string is not numeric.
        return numberTWXPage!!.toInt() - 1
    }

    fun setNumber(number: String?) {
        numberTWXPage = number
    }

    override fun getContentH(currentScale: Double): Int {
        return super.getHeight(currentScale)
    }

    override fun getContentW(currentScale: Double): Int {
        return super.getWidth(currentScale)
    }

    override fun getUrl(): String {
        // Throws if full was never set.
        return full!!
    }

    /**
     * The holder is updated first, then each listed child group; thumbs and background images get
     * no call here.
     */
    override fun updateData(containerWidth: Double,containerHeight: Double) {
        super.updateData(containerWidth,containerHeight)
        for (scrollableTWX in scrollables) {
            scrollableTWX.updateData(containerWidth,containerHeight)
        }
        for (multistateTWX in multistates) {
            multistateTWX.updateData(containerWidth,containerHeight)
        }
        for (buttonTWX in getButtons()!!) {
            buttonTWX.updateData(containerWidth,containerHeight)
        }
        for (movieTWX in getMovies()!!) {
            movieTWX.updateData(containerWidth,containerHeight)
        }
        for (soundTWX in getSounds()!!) {
            soundTWX.updateData(containerWidth,containerHeight)
        }
        for (webViewer in getWebviewers()!!) {
            webViewer.updateData(containerWidth,containerHeight)
        }
        for (imageSequenceTWX in getImageSequences()) {
            imageSequenceTWX.updateData(containerWidth,containerHeight)
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Page id and bounds are not compared. Two pages match on the long-page flag, title,
        // number string, full url, and the scrollable and multistate lists.
        if (o == null || javaClass != o.javaClass) return false
        val pageTWX = o as TWXPage
        return if (isLongPage != pageTWX.isLongPage || title != pageTWX.title ||
            numberTWXPage != pageTWX.numberTWXPage || full != pageTWX.full || scrollables != pageTWX.scrollables ||
            multistates != pageTWX.multistates
        ) false else true
    }

    /**
     * Hashes exactly the fields equals compares, so equal pages hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            title,
            numberTWXPage,
            full,
            isLongPage,
            scrollables,
            multistates
        )
    }
}
