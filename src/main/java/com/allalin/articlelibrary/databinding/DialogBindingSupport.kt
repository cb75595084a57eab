package com.allalin.articlelibrary.databinding

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.databinding.Observable

/**
 * Runs update now and on every change of this observable, on the main thread.
 */
internal fun Observable.observe(update: () -> Unit) {
    // Runs once right away, on the calling thread, so the view starts in step with the observable.
    update()
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Changes may be signalled from any thread. Off the main thread, update is posted and
            // runs later, not before this returns.
            if (Looper.myLooper() == Looper.getMainLooper()) update() else Handler(Looper.getMainLooper()).post(update)
        }
    })
}

internal fun View.showIf(visible: Boolean) {
    // Uses GONE, not INVISIBLE, so a hidden view takes no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}
