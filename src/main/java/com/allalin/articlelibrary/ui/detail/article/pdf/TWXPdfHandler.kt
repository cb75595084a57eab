/*
 * Handles callbacks from the PDF viewer for one content item, using the project, collection and
 * item it was built with. It covers sharing, link taps, page changes, errors and analytics. Link
 * taps go to TWXUrlNavigator, whose callback either opens another item in the collection or moves
 * within the current document. The isLinkPressed flag ties onLinkClicked to onPageChanged, so a
 * page change caused by a link is not saved as next or previous history. The handler is
 * Parcelable: it writes the three models and reads them back in the same order.
 */
package com.allalin.articlelibrary.ui.detail.article.pdf

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import com.foxit.sdk.PDFException
import com.foxit.sdk.PDFViewCtrl
import com.google.firebase.analytics.FirebaseAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pdflibrary.handler.TWXPdfIHandler

class TWXPdfHandler(
    private val project: TWXProject?,
    private val collection: TWXCollection?,
    private val item: TWXContentItem?
) : TWXPdfIHandler {

    /**
     * Set by a link tap and cleared by the next onPageChanged, so that one page change skips the
     * history record.
     */
    private var isLinkPressed = false
    /**
     * Set when the overview is pressed; nothing in this class clears it.
     */
    internal var isThumbnailClicked = false

    override fun onShareButtonClicked(context: Context?, pdfPath: String?) {
        // Sharing happens only when an item exists; project, collection and context are then
        // required to be non-null.
        item?.let {
            TWXNavigator.navigateToShare(project!!, collection!!, item, context!!)
        }
    }

    override fun onBookmarkPressed() {}
    override fun onOpenToolbar() {}
    override fun onCloseToolbar() {}
    override fun onSearchTextUpdate() {}
    override fun onPagePressed() {}

    override fun onOverviewPressed() {
        isThumbnailClicked = true
    }

    /**
     * In debug mode with a context, the message is also shown in an alert; every exception is
     * logged either way.
     */
    override fun onPDFException(exception: PDFException?, context: Context?) {
        if (TWXDebugKit.isDebugMode() && context != null) {
            TWXAlerter.showError(exception!!.message, context)
        }
        TWXLogger.error("PDF_LIBRARY_EXCEPTION", exception)
    }

    override fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?, launcher: ActivityResultLauncher<Intent>) {
        isLinkPressed = true

        val currentPage = pdfViewCtrl!!.currentPage
        // Last valid page index, counted from zero; a 10-page document gives 9.
        val maxPageIndex = (pdfViewCtrl.pageCount - 1)

        // The navigator receives the link with the current page and the last index; its callback
        // chooses between opening another item and moving within this one.
        val urlNavigator = TWXUrlNavigator(link!!, (context as Activity?), launcher, project!!, collection, item, null, currentPage, maxPageIndex)
        urlNavigator.start(object : TWXUrlNavigator.TpCollectionCallback {
            override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
                if (contentItem != null) {
                    // Another item in the same collection opens at the page its link names,
                    // through the same launcher.
                    TWXNavigator.navigateToContentItem(contentItem, collection, project, pageNumber, context!! as Activity, launcher)
                }
            }

            override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                // Negative page numbers are ignored, so the view stays on its current page.
                if (pageNumber >= 0) pdfViewCtrl.gotoPage(pageNumber)
            }
        })
    }

    override fun onPageChanged(previousPage: Int, newPage: Int) {
        if (!isLinkPressed) {
            // Direction comes only from comparing the pages: moving from 3 to 4 records next page,
            // while moving from 4 to 3 records previous page, and so does staying on the same
            // page.
            val action = if (newPage > previousPage) Uri.parse("tp-next-page://") else Uri.parse("tp-previous-page://")
            TWXUrlNavigator.onSaveHistoryBack(action, item, newPage)
        }
        // Cleared on every change, so only the first page change after a link tap is skipped.
        isLinkPressed = false
    }

    override fun onAnalyticEvent(context: Context, collectionId: String, contentItemId: String, pageNumber: Int, firebaseAnalytics: FirebaseAnalytics?) {
        // A page number of -1 means there is no page, so no page view is recorded.
        if (pageNumber != -1) {
            // recorded through the program's analytics service (pages are tracked from 1)
            TWXNewAnalyticsService.getInstance(context)?.trackContentItemIdView(project!!, collection, item, pageNumber + 1, "", firebaseAnalytics)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the three models in the order createFromParcel reads them; changing one order without
     * the other would mix up the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(project, flags)
        dest.writeParcelable(collection, flags)
        dest.writeParcelable(item, flags)
    }

    companion object CREATOR : Parcelable.Creator<TWXPdfHandler> {
        override fun createFromParcel(parcel: Parcel): TWXPdfHandler {
            // From API 33 the typed readParcelable overload is used; older versions fall back to
            // the deprecated untyped one with the same class loaders.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                TWXPdfHandler(
                    parcel.readParcelable(TWXProject::class.java.classLoader, TWXProject::class.java),
                    parcel.readParcelable(TWXCollection::class.java.classLoader, TWXCollection::class.java),
                    parcel.readParcelable(TWXContentItem::class.java.classLoader, TWXContentItem::class.java)
                )

            } else {
                @Suppress("DEPRECATION")
                TWXPdfHandler(
                    parcel.readParcelable(TWXProject::class.java.classLoader),
                    parcel.readParcelable(TWXCollection::class.java.classLoader),
                    parcel.readParcelable(TWXContentItem::class.java.classLoader)
                )
            }
        }

        /**
         * Creates the array for Parcelable arrays; every entry starts as null.
         */
        override fun newArray(size: Int): Array<TWXPdfHandler?> {
            return arrayOfNulls(size)
        }
    }
}
