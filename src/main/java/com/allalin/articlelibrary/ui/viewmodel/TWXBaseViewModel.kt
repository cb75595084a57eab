package com.allalin.articlelibrary.ui.viewmodel

import androidx.databinding.BaseObservable
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/**
 * Observable base of the view models that layouts bind to.
 */
open class TWXBaseViewModel : BaseObservable() {
    /**
     * Read from the reader settings on each call, so bindings see the current mode.
     */
    fun isReviewer(): Boolean = TWXReaderSettings.isReviewerMode()
}
