package com.allalin.articlelibrary.data.callbacks

/** Reports the end of a job: null on success, otherwise an error text (or a code such as "OK"). */
interface TWXCallbackCompletion {
    /**
     * Tell success by a null error, not by the text.
     */
    fun complete(error: String?)
}
