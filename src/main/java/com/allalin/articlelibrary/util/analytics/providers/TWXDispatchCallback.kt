package com.allalin.articlelibrary.util.analytics.providers

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Answer of the upload of one analytics batch: once the server took it, the rows stamped with the
 * batch's session id are deleted. After a failure they stay and go with the next dispatch.
 */
class TWXDispatchCallback(private val provider: TWXPlatformNewAnalyticsProvider, private val sessionId: String) : TWXRetroCallback<Void>() {
    override fun onResponse(code: Int, body: Void?) {
        super.onResponse(code, body)
        // Only a 2xx answer deletes. Any other code keeps the rows for the next dispatch.
        if (code !in 200..299) return
        // The delete runs on the IO dispatcher, away from the main thread. The session id is bound
        // as an argument, not spliced into the SQL.
        CoroutineScope(Dispatchers.IO).launch {
            provider.database.openHelper.writableDatabase.execSQL("DELETE FROM analytics_data WHERE session_id = ?", arrayOf<Any>(sessionId))
        }
    }
}
