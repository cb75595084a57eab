package com.allalin.articlelibrary.data.retrofit.base

import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * What a server call hands back: the status code and body of an answer, or the failure (an error
 * answer's failure message is the server's error text, e.g. {"error": ..., "code": ...}).
 */
abstract class TWXRetroCallback<in T> {

    /**
     * Only logs. Through TWXCallback, code is always a 2xx.
     */
    open fun onResponse(code: Int, body: T?) {
        TWXLogger.debug("Server answered $code")
    }

    /**
     * t may be null, and then a null message is logged.
     */
    open fun onFailure(t: Throwable?) {
        TWXLogger.error(t?.message)
    }
}
