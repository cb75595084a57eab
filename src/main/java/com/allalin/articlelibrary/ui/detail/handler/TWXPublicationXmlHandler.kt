package com.allalin.articlelibrary.ui.detail.handler

import com.allalin.articlelibrary.ui.detail.article.model.TWXPublication
import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil
import com.allalin.articlelibrary.ui.detail.tasks.TWXArticleXmlProcessTask
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXArticle
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads a publication XML into its articles and settings. The format:
 *
 * ```
 * <publication name="..." width="1024" height="768" statusbar="yes|no">   (size of the XML units)
 *   <article name="item name">                        (the name tp-pagelink:// links use)
 *     <page number="1" orientation="portrait|landscape" width=".." height=".." full="file"
 *           title=".." longpage="yes|no">           (full: the page background, image or PDF)
 *       <movie id left top width height url autoplay loop controls posterframe delay analyticsname/>
 *       <sound id left top width height url autoplay loop delay analyticsname/>
 *       <webviewer id left top width height url interaction transparent scaletofit scrollbars
 *                  linksinline loadingindicator/>
 *       <imagesequence id left top width height basepath format count interval delay autoplay loop
 *                      reverse swipe tapplay analyticsname/>       (frames basepath_000.format ...)
 *       <button id left top width height normal click>
 *         <action widget option slideshow state movie sound url popupwidth popupheight
 *                 backgroundcolor backgroundopacity article page analyticsname/>
 *       </button>
 *       <scrollable id left top width height direction="vertical|horizontal|both"> elements </scrollable>
 *       <multistate id left top width height fullscreen autoplay interaction tapplay interval
 *                   analyticsname>
 *         <state id url full> elements </state>
 *       </multistate>
 * ```
 * Positions and sizes are in the XML units declared on the root, by default the size of the device
 * variant the file is for (devXmlLabels, e.g. ["1280", "800"], or ["publication"] for 1024x768);
 * elements of scrollables and states are placed in their container. yes/true are true.
 */
class TWXPublicationXmlHandler(
    private val devXmlLabels: Array<String>,
    private val listener: TWXArticleXmlProcessTask.TWXArticleXmlProcessTaskListener
) : DefaultHandler() {

    /**
     * Null until endDocument accepts the file, then holds every article in file order.
     */
    var article: List<TWXArticle>? = null
        private set
    var publicationSettings: TWXPublication? = null
        private set

    private val articles = arrayListOf<TWXArticle>()
    private var page: TWXPage? = null
    /**
     * Stack of the open page, scrollable and state. Media and buttons go to the innermost one.
     * Pushed in startElement, popped in endElement.
     */
    private val holders = ArrayDeque<TWXMediaHolder>()
    /**
     * The open multistate and button, which receive states and actions. Both are cleared at their
     * end tags.
     */
    private var multistate: TWXMultistate? = null
    private var button: TWXButton? = null

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        val a = Attrs(attributes)
        when (qName) {
            "publication" -> {
                // The labels are joined with "x", e.g. ["1280", "800"] gives "1280x800". A name
                // with no match falls back to TABLET_IPAD.
                val type = TWXPublicationUtil.XmlTypes.values()
                    .firstOrNull { it.getName() == devXmlLabels.joinToString("x") }
                    ?: TWXPublicationUtil.XmlTypes.TABLET_IPAD
                // Variant names must read "<width>x<height>" for these defaults to parse, e.g.
                // "1280x800" gives 1280 and 800.
                val size = type.getName().split("x")
                publicationSettings = TWXPublication(type, a.bool("statusbar"))
                // Width and height attributes override the variant's size. Decimals are truncated,
                // so "1024.5" gives 1024.
                listener.setDimensions(a.int("width", size[0].toInt()), a.int("height", size[1].toInt()))
            }
            "article" -> articles.add(TWXArticle(a.str("name")))
            "page" -> {
                // A page must be inside an article; a page before any article throws.
                val article = articles.last()
                // A missing orientation counts as portrait.
                val portrait = a.str("orientation") != "landscape"
                // A missing number continues that orientation's list, e.g. after two portrait
                // pages it is "3".
                val number = a.str("number")
                    ?: (((if (portrait) article.getPortraitPages() else article.getLandscapePages())?.size ?: 0) + 1).toString()
                // Page and slide ids key the cache of resolved background files: they must differ.
                val newPage = TWXPage(a.str("id") ?: "page_${articles.size}_${a.str("orientation")}_$number", 0.0, a.dbl("height"), 0.0, a.dbl("width"))
                newPage.setNumber(number)
                newPage.full = a.str("full")
                newPage.title = a.str("title")
                newPage.isLongPage = a.bool("longpage")
                article.addPage(newPage, portrait)
                page = newPage
                holders.addLast(newPage)
            }
            "movie" -> holders.last().getMovies().add(TWXMovie(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                url = a.str("url")
                isAutoplay = a.bool("autoplay")
                isLoop = a.bool("loop")
                isShowControls = a.bool("controls")
                isReturnToPosterFrame = a.bool("posterframe")
                delay = a.dbl("delay")
                analyticsName = a.str("analyticsname")
            })
            "sound" -> holders.last().getSounds().add(TWXSound(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                url = a.str("url")
                isAuto = a.bool("autoplay")
                isLoop = a.bool("loop")
                delay = a.dbl("delay").toFloat()
                analyticsName = a.str("analyticsname")
            })
            "webviewer" -> holders.last().getWebviewers().add(TWXWebviewer(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                setUrl(a.str("url"))
                isUserInteractionAllowed = a.bool("interaction")
                isTransparent = a.bool("transparent")
                isScaleToFit = a.bool("scaletofit")
                isShowScrollbars = a.bool("scrollbars")
                isOpenLinksInline = a.bool("linksinline")
                isShowLoadingIndicator = a.bool("loadingindicator")
            })
            "imagesequence" -> holders.last().getImageSequences().add(TWXImageSequence(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                basepath = a.str("basepath")
                format = a.str("format")
                // A decimal count is truncated, and a missing count is 0.
                count = a.int("count", 0)
                interval = a.dbl("interval")
                delay = a.dbl("delay")
                isAutoPlay = a.bool("autoplay")
                isLoop = a.bool("loop")
                isReverse = a.bool("reverse")
                isAllowSwiping = a.bool("swipe")
                isTapPlayPause = a.bool("tapplay")
                analyticsName = a.str("analyticsname")
            })
            "button" -> button = TWXButton(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                normal = a.str("normal") ?: ""
                click = a.str("click") ?: ""
                holders.last().getButtons().add(this)
            }
            "action" -> button!!.let { b ->
                b.actions.add(TWXAction(b.id + "_" + b.actions.size).apply {
                    actionWidget = a.str("widget")
                    option = a.str("option")
                    slideshow = a.str("slideshow")
                    state = a.int("state", 0)
                    movie = a.int("movie", 0)
                    sound = a.int("sound", 0)
                    url = a.str("url")
                    popupW = a.int("popupwidth", 0)
                    popupH = a.int("popupheight", 0)
                    backgroundColor = a.str("backgroundcolor")
                    // A missing opacity is 1.0 and a missing page is 1. A missing state, movie or
                    // sound is 0.
                    backgroundOpacity = a.str("backgroundopacity")?.toDouble() ?: 1.0
                    article = a.str("article")
                    page = a.int("page", 1)
                    analyticsName = a.str("analyticsname")
                })
            }
            "scrollable" -> TWXScrollable(a.id(), a.top(), a.bottom(), a.left(), a.right()).let {
                it.scrollDirection = when (a.str("direction")) {
                    "horizontal" -> TWXFreeFlowLayoutManager.SCROLL_HORIZONTAL
                    "both" -> TWXFreeFlowLayoutManager.SCROLL_FREE
                    else -> TWXFreeFlowLayoutManager.SCROLL_VERTICAL
                }
                page!!.scrollables.add(it)
                holders.addLast(it)
            }
            "multistate" -> multistate = TWXMultistate(a.id(), a.top(), a.bottom(), a.left(), a.right()).apply {
                isShowFullscreen = a.bool("fullscreen")
                isAutoPlay = a.bool("autoplay")
                isUserInteractionAllowed = a.bool("interaction")
                isTapPlayPause = a.bool("tapplay")
                // A missing interval keeps the multistate's own value.
                interval = a.str("interval")?.toDouble() ?: interval
                analyticsName = a.str("analyticsname")
                page!!.multistates.add(this)
            }
            "state" -> multistate!!.let { m ->
                val state = TWXState(a.str("id") ?: "${m.id}_${m.states.size}", m.getWidth(), m.getHeight())
                state.url = a.str("url")
                // full falls back to url.
                state.full = a.str("full") ?: state.url
                // Only states with a url get background views.
                if (state.url != null) state.addBackgroundViews(state.getWidth(), state.getHeight(), false, false, false)
                m.states.add(state)
                holders.addLast(state)
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        when (qName) {
            "page", "scrollable", "state" -> holders.removeLast()
            "button" -> button = null
            "multistate" -> multistate = null
        }
    }

    /** A file without a publication or without any page is an error, not an empty article. */
    override fun endDocument() {
        // Fails with NO_PAGES when there is no root element, or when no article has a page in
        // either orientation.
        if (publicationSettings == null || articles.none { !it.getPortraitPages().isNullOrEmpty() || !it.getLandscapePages().isNullOrEmpty() }) {
            throw SAXException(NO_PAGES)
        }
        article = articles
    }

    private class Attrs(private val attributes: Attributes) {
        fun str(name: String): String? = attributes.getValue(name)
        /**
         * Missing is 0.0; a value that is not a number throws NumberFormatException.
         */
        fun dbl(name: String): Double = str(name)?.toDouble() ?: 0.0
        fun int(name: String, default: Int): Int = str(name)?.toDouble()?.toInt() ?: default
        /**
         * Only exactly "yes" or "true" is true; "YES" and a missing attribute are false.
         */
        fun bool(name: String): Boolean = str(name).let { it == "yes" || it == "true" }
        fun id(): String = str("id") ?: ""
        fun left(): Double = dbl("left")
        fun top(): Double = dbl("top")
        /**
         * Stored as edges, e.g. left 10 with width 100 gives right 110.
         */
        fun right(): Double = left() + dbl("width")
        fun bottom(): Double = top() + dbl("height")
    }

    companion object {
        const val NO_PAGES = "The publication has no pages"
    }
}
