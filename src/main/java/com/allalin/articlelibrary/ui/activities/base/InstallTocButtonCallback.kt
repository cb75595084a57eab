/*
 * Counts the collection's items on the database side, then stores the count on the activity and
 * decides on the menu's table-of-contents button from it.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.view.Menu
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit

/** Counts the collection's table-of-contents entries; the TOC button is shown when there is more than one. */
internal class InstallTocButtonCallback(
    private val project: TWXProject, private val collection: TWXCollection,
    private val activity: TWXBaseActivity, private val menu: Menu?
) : RoomCallback<Any?> {
    /**
     * Null rows are dropped before counting; an empty collection gives 0.
     */
    override fun executeQuery(database: TWXDatabase): Any? =
        database.itemDao()!!.getAllFromCollectionId(project.id, collection.id).filterNotNull().count { it.showInToc }

    override fun onResult(result: Any?) {
        // Relies on the result being the Int from executeQuery; the count is stored even when no
        // button follows.
        activity.tocCount = result as Int
        // A count of 1 or a null menu leaves the button out.
        if (activity.tocCount > 1 && menu != null) TWXActivityKit.installTocButton(menu, project)
    }
}
