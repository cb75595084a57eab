package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject

object ReportProblemCalls : TWXRetrofitBase() {

    /**
     * Sends a problem report. Email, description and support id go to the API as given, nulls
     * included. Failures while building the call reach onFailure.
     */
    fun reportAProblem(
        activity: Activity?,
        project: TWXProject?,
        email: String?,
        description: String?,
        supportId: String?,
        callback: TWXRetroCallback<Void>
    ) {
        try {
            // The form opened from an error screen has no project: the report goes to the
            // program's own project, the one TWXProjectActivity loads.
            val projectId = project?.id ?: "YOUR_PROJECT_ID"
            getDistributionApi(activity, projectId, false)!!
                .reportAProblem(projectId, getBaseValues(activity), email, description, supportId)
                .enqueue(TWXCallback(callback))
        } catch (exception: Exception) {
            callback.onFailure(exception)
        }
    }
}
