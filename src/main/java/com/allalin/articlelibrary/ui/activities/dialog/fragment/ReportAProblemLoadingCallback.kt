package com.allalin.articlelibrary.ui.activities.dialog.fragment

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * Logs when the report request starts and ends (the layout shows the progress itself).
 */
class ReportAProblemLoadingCallback : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        // The cast holds only while this callback is added to an ObservableBoolean. Any other
        // sender throws.
        TWXLogger.info("Report a problem sending: %s", (sender as ObservableBoolean).get())
    }
}
