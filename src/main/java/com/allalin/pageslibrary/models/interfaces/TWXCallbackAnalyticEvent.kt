package com.allalin.pageslibrary.models.interfaces

/**
 * Receives the analytics events of the page views ("view-button", "view-movie", ...).
 */
interface TWXCallbackAnalyticEvent {
    /**
     * value is the element's analyticsName, null when the element has none.
     */
    fun callback(eventName: String?, value: String?)
}
