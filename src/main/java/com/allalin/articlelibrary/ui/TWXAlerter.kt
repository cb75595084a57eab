/*
 * Every public method ends in showMessage or showOkCancel and then in show, which defers both
 * building and showing the AlertDialog to a main-looper post. The dialogs are not cancelable, so
 * back presses and outside taps do not close them; a button handler is what reports back.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.core.TWXLogger

/** Simple dialogs; they may be asked for from any thread and are shown on the main thread. */
object TWXAlerter {

    /** The choice comes back through [completion]: "OK" when confirmed, "CANCEL" otherwise. */
    fun showOkCancel(title: String, message: String, context: Context, ok: String, cancel: String, completion: TWXCallbackCompletion) {
        show(context) {
            AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(ok) { _, _ -> completion.complete("OK") }
                .setNegativeButton(cancel) { _, _ -> completion.complete("CANCEL") }
        }
    }

    fun showError(message: String?, context: Context?, callback: TWXCallback? = null) {
        TWXLogger.error(message)
        // Errors are always logged; with a null context nothing is shown and callback is never
        // called.
        if (context != null) showMessage(context.getString(R.string.error_view_title), message, context.getString(R.string.ok), context, callback)
    }

    fun showError(@StringRes message: Int, context: Context) {
        showError(context.getString(message), context)
    }

    fun showMessage(title: String?, message: String?, button: String?, context: Context?, callback: TWXCallback?) {
        if (context == null) return
        show(context) {
            AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(button) { _, _ -> callback?.callback() }
        }
    }

    fun showMessage(@StringRes message: Int, context: Context, callback: TWXCallback?) {
        showMessage(null, context.getString(message), context.getString(R.string.ok), context, callback)
    }

    fun showMessage(@StringRes title: Int, @StringRes message: Int, @StringRes button: Int, context: Context, callback: TWXCallback?) {
        showMessage(context.getString(title), context.getString(message), context.getString(button), context, callback)
    }

    private fun show(context: Context, builder: () -> AlertDialog.Builder) {
        Handler(Looper.getMainLooper()).post {
            // Checked at run time on the main thread, because the activity may have started
            // finishing after the post. A finishing activity gets no dialog, and its completion or
            // callback is then never called.
            if (context !is Activity || !context.isFinishing) builder().show()
        }
    }
}
