package com.allalin.articlelibrary.kits

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXProject

object TWXCacheKit {

    /** Drops the web views' stored data and cookies (used on logout, so no session survives). */
    fun clearWebCache() {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Empties the app cache folders and web data, then calls back on the main thread. */
    fun fullCleanupCache(context: Context, callback: TWXCallback?) {
        // Web data is cleared on the calling thread, before the file deletion starts.
        clearWebCache()
        inBackground(callback) {
            TWXFileKit.deleteRecursive(TWXFileKit.cachePath(context))
            // listFiles gives null when the folder cannot be listed, and nothing is deleted then.
            context.cacheDir.listFiles()?.forEach { TWXFileKit.deleteRecursive(it) }
        }
    }

    /** Deletes the downloaded content of [project], then calls back on the main thread. */
    fun cleanupProjectDirectory(context: Context?, project: TWXProject, callback: TWXCallback) {
        // context must be non-null; otherwise the worker thread throws and callback never runs.
        inBackground(callback) { TWXFileKit.deleteRecursive(TWXFileKit.localPath(context!!) + "/" + project.id) }
    }

    private fun inBackground(callback: TWXCallback?, work: () -> Unit) {
        Thread {
            work()
            // Posted only after work returns; if work throws, no callback is sent.
            Handler(Looper.getMainLooper()).post { callback?.callback() }
        }.start()
    }
}
