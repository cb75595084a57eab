/*
 * Posts batches of analytics events to the distribution server.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import okhttp3.MediaType
import okhttp3.RequestBody

object AnalyticsCalls : TWXRetrofitBase() {

    /** Sends a batch of analytics events, gzipped newline-separated JSON objects. */
    fun newAnalyticsCall(context: Context?, body: ByteArray, callback: TWXRetroCallback<Void>) {
        try {
            // No project id, so no X-App-Key header, and no HTTP cache.
            getDistributionApi(context, null, false)!!
                .newAnalytics(RequestBody.create(MediaType.parse("application/x-ndjson"), body))
                .enqueue(TWXCallback(callback))
        } catch (exception: Exception) {
            // Errors while building the call reach the callback at once, on the calling thread.
            callback.onFailure(exception)
        }
    }
}
