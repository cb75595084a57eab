/*
 * Refreshes a detail collection screen from the database and then acts on the message that screen
 * received back from another activity. executeQuery reloads the project, collection, linked paid
 * collection and content item onto the activity's fields and returns nothing. onResult reads those
 * refreshed fields, so it relies on executeQuery having run first. It then finishes, reloads or
 * stays put depending on the message, the request code and the extras in the returned intent.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.content.Intent
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.kits.TWXActivityKit

/**
 * data is the returned intent and may be null, message selects the branch in onResult, and
 * requestCode only matters when message is MESSAGE_FINISH.
 */
internal class TWXDetailCollectionResultCallback(private val activity: TWXDetailCollectionActivity,
                                                 private val data: Intent?,
                                                 private val message: Int,
                                                 private val requestCode: Int?) : RoomCallback<Any?>
{
    /**
     * Stays null when the collection has no paidCollectionId or when the lookup finds no row.
     */
    var paidCollection: TWXCollection? = null

    /**
     * Always returns null, so onResult gets null; the real output is written onto the activity's
     * fields.
     */
    override fun executeQuery(database: TWXDatabase): Any?
    {
        // Each lookup uses the id of the object the activity already holds, so a null project or
        // collection means the lookup is done with a null id.
        activity.project = database.projectsDao().getProjectById(activity.project?.id)
        activity.collection = database.collectionsDao().getById(activity.collection?.id)

        if (!activity.collection?.paidCollectionId.isNullOrEmpty())
        {
            paidCollection = database.collectionsDao().getById(activity.collection?.paidCollectionId)
            // activity.paidCollectionId is only overwritten when the linked collection is marked
            // free; otherwise the existing value stays.
            if (paidCollection != null && paidCollection!!.isFree == true)
            {
                activity.paidCollectionId = paidCollection!!.id

            }
        }

        // The content item is re-read only when one was already set; the screen keeps a null
        // content item otherwise.
        if (activity.contentItem != null)
        {
            activity.contentItem = database.itemDao().getById(activity.contentItem?.id)
        }
        return null
    }

    override fun onResult(result: Any?)
    {
        // A collection that is no longer found in the database ends the screen before any message
        // is handled.
        if (activity.collection == null)
        {
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, activity)
            return
        }

        activity.setOptionActionBar(activity.showBackButton, activity.contentItem?.title)

        // An "error" extra ends processing whether or not it is shown, so the message below is
        // ignored in both cases.
        data?.getStringExtra("error")?.let { error ->
            if (!activity.isInvalidAppKeyException(error))
                activity.displayError(error)
            return
        }

        // The branches are tested in order and only the first match runs, so MESSAGE_FINISH and
        // MESSAGE_GO_TO_ROOT each have a narrower case listed before their general case.
        if (message == TWXActivityKit.MESSAGE_REFRESH)
        {
            activity.paidCollectionId = data?.getStringExtra("com.allalin.twixlreader.COLLECTION_ID")
            activity.forceFullReloadWithHUD()
        }
        else if (message == TWXActivityKit.MESSAGE_TEST_PAYMENT)
        {
            activity.paidCollectionId = data?.getStringExtra("com.allalin.twixlreader.COLLECTION_ID")
            // Throws if the screen has no content item.
            activity.contentItem!!.isFree = true
        }
        else if (message == TWXActivityKit.MESSAGE_FINISH && (requestCode == TWXActivityKit.kEntitlementsRequestCode || requestCode == TWXActivityKit.kPaywallRequestCode))
        {
            // The screen stays only when all three hold; isFree!! throws if the collection's free
            // flag is null.
            if
                (
                        (activity.project!!.hasEntitlementToken() && !activity.collection!!.isFree!! && activity.collection!!.isPurchased(activity.context))
                )
            {
                // Entitled and purchased: stay on this collection
            }
            else
                activity.finish()
        }
        else if (message == TWXActivityKit.MESSAGE_FINISH)
        {
            activity.finish()
        }
        else if (message == TWXActivityKit.MESSAGE_GO_TO_ROOT && !activity.collection!!.isRoot)
        {
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_GO_TO_ROOT, activity)
        }
        else if (message == TWXActivityKit.MESSAGE_GO_TO_ROOT)
        {
            activity.forceFullReloadWithHUD()
        }
        else if (message == TWXActivityKit.MESSAGE_RELOAD_DATA)
        {
            activity.reloadData()
        }
        else if (message == TWXActivityKit.MESSAGE_NAVIGATE_UP)
        {
            if (data != null)
            {
                // The count of screens still to close is passed on minus one: with 3 on a non-root
                // collection this screen finishes and passes on 2, while 1, a missing extra (-1)
                // or a root collection does nothing.
                val numberOfBack = data.getIntExtra("com.allalin.twixlreader.MESSAGE_NUMBERS_OF_BACK", -1)
                if (numberOfBack > 1 && !activity.collection!!.isRoot)
                    TWXActivityKit.finishWithNavigateUp(activity, numberOfBack - 1)
            }
            else
            {
                activity.reloadData()
            }
        }


    }
}
