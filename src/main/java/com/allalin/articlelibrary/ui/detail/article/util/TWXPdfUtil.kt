package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import java.io.File

object TWXPdfUtil {

    /**
     * Opens a PDF link of an item: a web address through the external PDF download, a file (a
     * file:// address, or a path within the item's folder) in the PDF screen, titled by the document.
     */
    fun handlePdf(
        project: TWXProject, collection: TWXCollection?, contentItemLocalFolder: String, activity: Activity,
        launcher: ActivityResultLauncher<Intent>, contentItem: TWXContentItem?, url: String, pageNumber: Int
    ) {
        val uri = Uri.parse(url)
        // Only http and https go external. Any other scheme that is not "file" is handled as a
        // local path.
        if (uri.scheme == "http" || uri.scheme == "https") {
            TWXNavigator.navigateToExternalPdfController(project, url, collection, contentItem, activity)
        } else {
            // A file URL keeps its path. Otherwise the URL's path part is joined to the item
            // folder, e.g. "docs/a.pdf" gives folder/docs/a.pdf. The URL must have a path part.
            val path = if (uri.scheme == "file") uri.path else File(contentItemLocalFolder, uri.path!!).path
            TWXNavigator.navigateToPDFController(path, project, collection, activity, launcher, contentItem, null, pageNumber)
        }
    }

    /**
     * The page's project and contentItemLocalFolder must be set.
     */
    fun handlePdf(activity: Activity, page: TWXDetailPage, launcher: ActivityResultLauncher<Intent>, url: String, pageNumber: Int) =
        handlePdf(page.project!!, page.collection, page.contentItemLocalFolder!!, activity, launcher, page.contentItem, url, pageNumber)
}
