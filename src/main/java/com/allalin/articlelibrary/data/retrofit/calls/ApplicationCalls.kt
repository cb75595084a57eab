package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApplicationCalls : TWXRetrofitBase() {

    /**
     * Every outcome of the enqueued call reaches callback on the main thread through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fetches the project from the server and stores it (ExecuteQueryRunnable, in one transaction);
     * the callback then runs on the main thread with the status code (304: nothing changed). With
     * useCache the answer may come from the HTTP cache as not modified.
     */
    fun application(activity: Activity?, projectId: String?, token: String?, useCache: Boolean, callback: TWXRetroCallback<Void>) {
        try {
            // A missing database throws here, before any request, and ends in the catch below.
            val database = TWXDatabaseHelper.getDatabase(activity)!!
            getDistributionApi(activity, projectId!!, useCache)!!
                .application(projectId, getBaseValues(activity), token)
                .enqueue(object : Callback<TWXProjectWithRelations> {
                    override fun onResponse(call: Call<TWXProjectWithRelations>, response: Response<TWXProjectWithRelations>) {
                        // An error answer reaches onFailure with the server's error text and
                        // stores nothing.
                        if (!response.isSuccessful) {
                            val error = errorOf(response)
                            mainHandler.post { callback.onFailure(error) }
                            return
                        }
                        // ExecuteQueryRunnable receives state, and callback gets state.code after
                        // the transaction rather than response.code().
                        val state = ApplicationCallsState(response.code())
                        // Retrofit delivers enqueue answers on the Android main thread, so the
                        // database work moves to Room's query executor.
                        database.queryExecutor.execute {
                            try {
                                // One transaction means a failure stores nothing of the answer and
                                // reaches onFailure.
                                database.runInTransaction(ExecuteQueryRunnable(response, state, database, activity!!, projectId))
                                mainHandler.post { callback.onResponse(state.code, null) }
                            } catch (exception: Exception) {
                                mainHandler.post { callback.onFailure(exception) }
                            }
                        }
                    }

                    override fun onFailure(call: Call<TWXProjectWithRelations>, t: Throwable) {
                        mainHandler.post { callback.onFailure(t) }
                    }
                })
        } catch (exception: Exception) {
            // Errors while setting up the call reach callback at once on the caller's thread, not
            // through mainHandler.
            callback.onFailure(exception)
        }
    }

    /**
     * The server's project keeps what only this device knows: favourite, last visit, and the
     * entitlement token unless the server sent a new one.
     */
    fun setProjectValues(existing: TWXProject?, project: TWXProject, token: String?): TWXProject {
        // With no stored project, the server's own favourite and lastVisit stay.
        if (existing != null) {
            project.isFavourite = existing.isFavourite
            project.lastVisit = existing.lastVisit
        }
        // A null token keeps the stored one. With no stored project either, entitlementToken
        // becomes null.
        project.entitlementToken = token ?: existing?.entitlementToken
        return project
    }
}
