/*
 * Sends a project's test-device registration to the distribution API as an asynchronous call whose
 * outcome reaches the given callback.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.TWXProject

object RegisterCalls : TWXRetrofitBase() {

    /** Registers this device as a test device of the project. */
    fun registerTestDevice(activity: Activity?, project: TWXProject, callback: TWXRetroCallback<RegisterModel>) {
        // Errors while building or queueing the call, including !! finding no API, reach onFailure
        // at once on the caller's thread.
        try {
            getDistributionApi(activity, project.id, false)!!
                .registerTestDevice(project.id, getBaseValues(activity))
                .enqueue(TWXCallback(callback))
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }
    }
}
