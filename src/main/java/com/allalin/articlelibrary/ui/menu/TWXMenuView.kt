/*
 * Loads the project's hamburger-menu collection and its style through
 * TWXDatabaseHelper.executeTask, then hands both to the inherited collection rendering.
 * configureMenuView shows the loading state first. The query runs in executeQuery and the answer
 * arrives in onResult, and the style passes between the two through a field of the callback
 * object. When the project has no hamburger-menu collection, the view reports a zero size instead
 * of showing content.
 */
package com.allalin.articlelibrary.ui.menu

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * The hamburger menu: the project's hamburger-menu collection shown as a collection list in the
 * drawer. Its sizes are reported with the tag "menu"; the project's content fills it in configureMenuView.
 */
class TWXMenuView(
    activity: AppCompatActivity,
    launcher: ActivityResultLauncher<Intent>,
    source: String,
    project: TWXProject,
    private val twxWebViewListener: TWXWebViewListener
) : TWXCollectionView("menu", activity, launcher, R.string.empty, R.string.empty, R.string.empty, null) {

    fun configureMenuView(activity: AppCompatActivity, project: TWXProject, listener: TWXBaseCollectionAdapter.CollectionAdapterListener) {
        showLoading()
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCollection> {
            // Written by executeQuery and read by onResult, so this relies on executeQuery
            // finishing before onResult runs for the same task.
            private var style: TWXCollectionStyle? = null

            override fun executeQuery(database: TWXDatabase): TWXCollection? {
                // Takes the first collection flagged isHamburgerMenu; any others flagged are
                // ignored, and when none is flagged the query returns null.
                val menu = database.collectionsDao()!!.getByProjectId(project.id)
                    .firstOrNull { it.isHamburgerMenu } ?: return null
                style = database.collectionStyleDao()!!.getFromCollectionStyleId(project.id, menu.collectionStyleId)
                return menu
            }

            override fun onResult(result: Any?) {
                val menu = result as? TWXCollection
                if (menu == null) {
                    // With no menu, a zero size is reported through onSizeResize and the list is
                    // never configured.
                    onSizeResize(0, true)
                    return
                }
                // Without a style the background keeps its colour, and the collection is still
                // configured, with a null style.
                style?.let { setBackgroundColor(TWXColorKit.parseColor(it.backgroundColor)) }
                configureWithCollection(activity, project, menu, style, listener, twxWebViewListener, true)
            }
        })
    }
}
