package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject

object ReportProblemCalls : TWXRetrofitBase() {

    fun reportAProblem(
        activity: Activity?,
        project: TWXProject?,
        email: String?,
        description: String?,
        supportId: String?,
        callback: TWXRetroCallback<Void>
    ) {
        try {
            getDistributionApi(activity, project!!.id, false)!!
                .reportAProblem(project.id, getBaseValues(activity), email, description, supportId)
                .enqueue(TWXCallback(callback))
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }
    }
}
