package com.allalin.articlelibrary.kits

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.allalin.Allalin

object TWXDiskUsageKit {

    /** 512 → "512 B", 1536 → "1.5 KB". */
    fun readableFileSize(size: Long): String = Allalin.formatFileSize(size) ?: "$size B"

    /** Measures the content, fonts and cache folders off the main thread and reports a summary on it. */
    fun diskUsageInfo(activity: Activity, completion: TWXCallbackCompletion) {
        Thread {
            // One line per folder in this fixed order, e.g. "Content: 1.5 KB".
            val info = listOf(
                "Content" to TWXFileKit.localPath(activity),
                "Fonts" to TWXFileKit.fontsPath(activity),
                "Cache" to TWXFileKit.cachePath(activity)
            ).joinToString("\n") { (name, path) -> name + ": " + readableFileSize(TWXFileKit.fileSize(path)) }
            // completion gets the text on the main thread; the activity's state is not checked.
            Handler(Looper.getMainLooper()).post { completion.complete(info) }
        }.start()
    }
}
