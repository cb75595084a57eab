package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Runs after a successful application call: reads the project and its root collection that the
 * call stored, then finishes the project load on the launcher screen.
 */
internal class ProjectRoomCallback(private val activity: TWXProjectActivity) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // The root is read before the project. Only the project is returned, so a missing root
        // does not stop loadProject.
        TWXProjectActivity.rootCollection = database.collectionsDao()!!.getRoot(activity.projectId)
        TWXProjectActivity.project = database.projectsDao()!!.getProjectById(activity.projectId)
        return TWXProjectActivity.project
    }

    override fun onResult(result: Any?) {
        // Without a stored project the loading screen stays until its timeout shows the error view.
        if (result != null) activity.loadProject()
    }
}
