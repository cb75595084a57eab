package com.allalin.pageslibrary.models

import java.io.Serializable

/**
 * What a button does. actionWidget: slideshow | movie | sound | weboverlay | pagelink | other (url);
 * option: go_to_state / go_to_next_state / go_to_previous_state, or play / stop / pause / resume /
 * start / playResume. slideshow, movie and sound name the target element; state is the slide of
 * go_to_state (zero-based); article and page (one-based) the target of a pagelink.
 */
class TWXAction(id: String) : TWXTwixlElement(id, 0.0, 0.0, 0.0, 0.0, false), Serializable {
    var actionWidget: String? = null
    var option: String? = null
    var slideshow: String? = null
    /**
     * Zero-based slide for go_to_state; the slideshow view ignores a value outside its slides.
     */
    var state = 0
    var movie = 0
    var sound = 0
    var url: String? = null
    var popupW = 0
    var popupH = 0
    var backgroundColor: String? = null
    var backgroundOpacity = 1.0
    var article: String? = null
    /**
     * One-based, so the default 1 targets the first page of the article.
     */
    var page = 1
    var analyticsName: String? = null
}
