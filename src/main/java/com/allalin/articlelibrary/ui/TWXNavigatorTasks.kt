package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.util.Date

// Database and background steps of TWXNavigator.

/**
 * A collection-link item opens its target collection (at its target item when it has one); an item
 * without a target collection uses the collection its link names.
 */
internal fun navigateToContentItemCollectionLinkTask(
    item: TWXContentItem, context: Activity, project: TWXProject, pageNumber: Int, launcher: ActivityResultLauncher<Intent>
) = object : RoomCallback<Any?> {
    // Set in executeQuery so that onResult can pass the target item along with the collection that
    // executeQuery returns.
    private var targetItem: TWXContentItem? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        // Null when the item names no target item, or when no item is stored under that id.
        targetItem = item.targetContentItemId?.let { database.itemDao()!!.getById(it) }
        // A stored target collection comes first. A missing id or row falls back to the collection
        // named in the item's link, which may also be null.
        return item.targetCollectionId?.let { database.collectionsDao()!!.getById(it) }
            ?: TWXUrlNavigator.getCollectionInWeblink(item, database)
    }

    override fun onResult(result: Any?) {
        // A result that is not a collection (nothing was found) is passed on as a null collection.
        TWXNavigator.navigateToViewControllerForCollection(result as? TWXCollection, targetItem, project, context, true, false, pageNumber, launcher)
    }
}

/** A downloaded PDF item opens in the PDF viewer, any other through the PDF download screen. */
internal fun navigateToContentItemPdfTask(
    item: TWXContentItem, context: Activity, collection: TWXCollection?, project: TWXProject, pageNumber: Int,
    launcher: ActivityResultLauncher<Intent>
) {
    if (item.isDownloaded(context)) {
        navigateToPdfControllerForContentItemTask(item, context, project, collection, launcher, pageNumber)
    } else {
        // Navigation is posted to the UI thread, because this task may be running on another
        // thread.
        context.runOnUiThread {
            // An item that is not yet downloaded needs a collection here; a null one throws.
            TWXNavigator.navigateToPDFDownloadProgressControllerForContentItem(project, collection!!, item, pageNumber, context, launcher)
        }
    }
}

/** Opens the PDF file found in the item's folder. */
internal fun navigateToPdfControllerForContentItemTask(
    item: TWXContentItem?, context: Activity, project: TWXProject, collection: TWXCollection?,
    launcher: ActivityResultLauncher<Intent>, pageNumber: Int
) {
    // With no item or no local folder, nothing opens.
    val folder = item?.localPath(context) ?: return
    // Only the first ".pdf" file listed is opened. A folder without one opens nothing.
    val pdf = TWXFileKit.listContentsOfPath(folder, ".pdf").firstOrNull() ?: return
    context.runOnUiThread {
        TWXNavigator.navigateToPDFController(folder + File.separator + pdf, project, collection, context, launcher, item, item.title, pageNumber)
    }
}

/** Marks the item as visited, then starts the PDF viewer with the options in the project's bar colours. */
internal fun navigateToPdfControllerCallback(
    project: TWXProject, options: TWXPdfReaderOptions, settingsColor: Int, titleColor: Int, primaryColor: Int,
    item: TWXContentItem?, context: Activity, intent: Intent, collection: TWXCollection?, launcher: ActivityResultLauncher<Intent>
) = object : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        if (item != null) {
            // The whole item is written back so that lastVisit is stored before the viewer is
            // launched in onResult.
            item.lastVisit = Date()
            database.itemDao()!!.insert(item)
        }
        return null
    }

    override fun onResult(result: Any?) {
        // The colours are set before the options are put into the intent, so they travel with that
        // extra.
        options.toolbarColor = primaryColor
        options.toolbarTextColor = titleColor
        options.toolbarIconTintColor = settingsColor
        // These key names must match the ones used wherever the intent is read.
        intent.putExtra("options", options)
        intent.putExtra("project", project)
        intent.putExtra("collection", collection)
        intent.putExtra("contentItem", item)
        launcher.launch(intent)
    }
}

/** Shares the item with its cover once Picasso has it, or without an image when it fails. */
internal fun navigateToShareTarget(item: TWXContentItem, context: Context) = object : Target {
    // The bitmap is passed on as it is, even when it is null.
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        TWXNavigator.navigateToShare(item, context, bitmap)
    }

    // A failed load still shares the item, just without an image.
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        TWXNavigator.navigateToShare(item, context, null)
    }

    // Nothing is shown while the image loads.
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
