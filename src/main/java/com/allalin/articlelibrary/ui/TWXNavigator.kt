/*
 * Builds and launches the Intents that move the app between its own screens and out to other apps.
 * The targets are project loading, collection browse and detail views, PDFs, web links, email,
 * phone calls, sharing, dialogs, search, error and movie screens. Most methods pack the project,
 * collection and content item as extras and hand the Intent to a caller-supplied
 * ActivityResultLauncher with a REQUEST_CODE extra; the rest call startActivity directly and get
 * no result back. navigateToContentItem picks a route from the item's contentType, and PDF routes
 * go through an IO coroutine or TWXDatabaseHelper.executeTask before anything opens. Apart from
 * one constant the object holds no state, and getProjectIntent and navigateToDialog are the shared
 * Intent builders.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.foxit.sdk.PDFException
import com.foxit.sdk.pdf.PDFDoc
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.downloads.TWXDownloadsActivity
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.activities.movie.TWXFullScreenMovieActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXMailTo
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.allalin.pdflibrary.models.TWXPdfContainer
import com.allalin.pdflibrary.models.TWXPdfReaderOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TWXNavigator {
    /**
     * Sent as the REQUEST_CODE extra by navigateToProject only, so the receiving screen can tell
     * this launch apart from the TWXActivityKit stack codes.
     */
    private const val PROJECT_ACTIVITY_REQUEST_ID = 4039

    /**
     * Opens the downloading screen for the project. allowClose and reloadData travel as extras
     * unchanged, and the result returns through launcher tagged with the download stack code.
     */
    fun reloadProject(
        project: TWXProject?,
        allowClose: Boolean,
        reloadData: Boolean,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val intent = Intent(activity, TWXDownloadingActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("allowClose", allowClose)
        intent.putExtra("reloadData", reloadData)
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kDownloadActivityStackCode)
        launcher.launch(intent)
    }

    fun navigateToViewControllerForCollection(
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        project: TWXProject,
        activity: Activity,
        showBackButton: Boolean,
        fullReload: Boolean,
        pageNumber: Int,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        // Only the collection is checked here, since project is non-nullable; a null collection
        // shows an error and launches nothing.
        if (collection == null) {
            TWXAlerter.showError("COLLECTION OR PROJECT EQUALS NULL", activity)
            return
        }
        // PDF items open directly unless they belong to an atomic collection that isn't offline
        if (contentItem != null && contentItem.contentType.equals("pdf", true) && (!collection.isAtomic || collection.isAtomic && collection.isOffline)) {
            // Page 0 is passed here, so the pageNumber argument never reaches this PDF route.
            navigateToContentItem(contentItem, collection, project, 0, activity, launcher)
            return
        }
        // A value of "detail" opens the detail screen; any other value of openCollectionAs opens
        // the browse screen.
        val intentCollection = if (collection.openCollectionAs == "detail") {
            getProjectIntent(
                activity, TWXDetailCollectionActivity::class.java, project, collection, contentItem
            )
        } else {
            getProjectIntent(
                activity, TWXBrowseCollectionActivity::class.java, project, collection, contentItem
            )

        }
        var options: ActivityOptionsCompat? = null
        // Custom transitions apply only when a root collection is opened without a content item;
        // otherwise options stays null and the launcher uses the default animation.
        if (collection.isRoot && contentItem == null) {
            options = TWXActivityKit.configureTransitions(activity)
        }
        intentCollection.putExtra("contentItem", contentItem)
        intentCollection.putExtra("page_number", pageNumber)
        intentCollection.putExtra("show.back.button", showBackButton)
        intentCollection.putExtra("shouldReload", fullReload)
        intentCollection.putExtra("REQUEST_CODE", TWXActivityKit.kNavigationStackCode)
        launcher.launch(intentCollection, options)
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means an existing TWXProjectActivity in the task is brought forward
     * and the screens above it are removed, instead of a second copy being stacked.
     */
    fun navigateToProject(
        projectId: String?,
        lastReceivedUri: String?,
        shouldReload: Boolean,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val intent = Intent(activity, TWXProjectActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("project-id", projectId)
        intent.putExtra("shouldReload", shouldReload)
        // Receivers must read the exact key "lastRecievedUrl" as spelled here.
        intent.putExtra("lastRecievedUrl", lastReceivedUri)
        // A null URI is parsed as an empty string, which has no query parameters, so
        // showUnpublished ends up null and no extra is added.
        val queryParams = Uri.parse(lastReceivedUri ?: "")
        val showUnpublished = queryParams.getQueryParameter("show_unpublished")
        // The first character is uppercased with the default locale and the rest is kept, e.g.
        // "true" becomes "True" and "yes" becomes "Yes".
        if (!showUnpublished.isNullOrEmpty()) intent.putExtra(
            "showUnpublishedArticles",
            showUnpublished[0].toString().uppercase(Locale.getDefault()) + showUnpublished.substring(
                1
            )
        )
        intent.putExtra("REQUEST_CODE", PROJECT_ACTIVITY_REQUEST_ID)
        launcher.launch(intent)
    }

    /**
     * Opens the in-app web view with the page context so it can be tied back to the item. Any
     * exception is logged and swallowed, leaving the user on the current screen.
     */
    fun navigateToInternalBrowser(
        url: String?,
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem?,
        contentItemPage: Int,
        activity: Activity
    ) {
        try {
            val i = Intent(activity, TWXWebBrowserViewController::class.java)
            i.putExtra("url", url)
            i.putExtra("project", project)
            i.putExtra("collection", collection)
            i.putExtra("contentItem", contentItem)
            i.putExtra("page_number", contentItemPage)
            activity.startActivity(i)
        } catch (exception: Exception) {
            TWXLogger.error("Cannot navigate to URL: $url", exception)
        }
    }

    /**
     * The chooser is titled "Go to <url>". A failure such as a malformed URL is only logged.
     */
    fun navigateToBrowser(url: String, context: Context) {
        try {
            val intentUri = url.toUri()
            val intent = Intent(Intent.ACTION_VIEW, intentUri)
            context.startActivity(Intent.createChooser(intent, "Go to $url"))
        } catch (exception: Exception) {
            TWXLogger.error("Cannot navigate to URL: $url", exception)
        }
    }

    /**
     * The platform MailTo check rejects anything that is not a mailto link before TWXMailTo parses
     * it, so the parse below only sees mailto input.
     */
    fun navigateToEmailSheet(uri: Uri, context: Context) {
        if (!MailTo.isMailTo(uri.toString())) {
            TWXLogger.error("Invalid mailto link: $uri")
            return
        }
        val mailTo = TWXMailTo.parse(uri.toString())
        val email = Intent(Intent.ACTION_SEND)
        // The "message/rfc822" type narrows the chooser to apps that handle email content rather
        // than every app that accepts text.
        email.type = "message/rfc822"
        // EXTRA_EMAIL expects a String array, so the single recipient is wrapped; cc is passed as
        // TWXMailTo returns it.
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        email.putExtra(Intent.EXTRA_CC, mailTo.cc)
        email.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        email.putExtra(Intent.EXTRA_TEXT, mailTo.body)
        try {
            context.startActivity(
                Intent.createChooser(
                    email,
                    TWXTranslationKit.translate(context, R.string.send_mail_button)
                )
            )
        } catch (e: ActivityNotFoundException) {
            // If no app can send email, the user sees a translated error instead of a crash.
            TWXAlerter.showError(R.string.error_no_email_clients_registered, context)
        }
    }

    /**
     * item must be non-null or the first line throws. The route depends on contentType, compared
     * case-sensitively: "weblink" goes to TWXUrlNavigator with contentData and a non-null
     * collection, "collection-link" runs a database task, "pdf" runs a task on the IO dispatcher,
     * and anything else opens the detail screen.
     */
    fun navigateToContentItem(
        item: TWXContentItem?,
        collection: TWXCollection?,
        project: TWXProject,
        pageNumber: Int,
        context: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        if (item!!.contentType == "weblink") {
            TWXUrlNavigator(
                item.contentData!!,
                context,
                launcher,
                project,
                collection!!,
                item
            ).start()
        } else if (item.contentType == "collection-link") {
            TWXDatabaseHelper.executeTask(
                context, navigateToContentItemCollectionLinkTask(
                    item, context, project, pageNumber, launcher
                )
            )
        } else if (item.contentType == "pdf") {
            // The PDF task runs off the main thread on the IO dispatcher; pageNumber is passed on
            // unchanged.
            CoroutineScope(Dispatchers.IO).launch {
                navigateToContentItemPdfTask(
                    item, context, collection, project, pageNumber, launcher
                )
            }
        } else {
            navigateToDetailViewControllerForCollection(
                project, collection, item, pageNumber, context, launcher
            )
        }
    }

    /**
     * Runs the PDF controller task on the IO dispatcher, so this method returns before the PDF
     * screen opens.
     */
    fun navigateToPDFControllerForContentItem(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        pageNumber: Int,
        context: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            navigateToPdfControllerForContentItemTask(
                contentItem, context, project, collection, launcher, pageNumber
            )
        }
    }

    /**
     * The download progress screen receives the URL and the page context.
     */
    fun navigateToExternalPdfController(
        project: TWXProject?,
        url: String?,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        context: Context
    ) {
        val externalPDFIntent = Intent(context, TWXExternalPDFDownloadProgressActivity::class.java)
        externalPDFIntent.putExtra("url", url)
        externalPDFIntent.putExtra("project", project)
        externalPDFIntent.putExtra("collection", collection)
        externalPDFIntent.putExtra("contentItem", contentItem)
        // FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity, and Android
        // refuses to start an activity from a non-Activity context without it.
        externalPDFIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(externalPDFIntent)
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as lowercase hex, 40 characters long. If the algorithm
     * is unavailable it logs the error and returns an empty string.
     */
    private fun toSHA1(password: String): String {
        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("SHA-1")
        } catch (exception: NoSuchAlgorithmException) {
            TWXLogger.error(exception)
        }
        var sha1 = ""
        if (digest != null) {
            digest.update(password.toByteArray(Charsets.UTF_8))
            val hash = digest.digest()
            sha1 = byteArrayToHexString(hash)
        }
        return sha1
    }

    /**
     * Adding 0x100 gives every byte three hex digits, and dropping the first keeps two with any
     * leading zero. For example, byte -1 masks to 255, plus 256 is 511, "1ff" becomes "ff"; byte
     * 10 gives 266, "10a" becomes "0a".
     */
    private fun byteArrayToHexString(b: ByteArray): String {
        val result = StringBuilder()
        for (element in b) {
            result.append(
                ((element.toInt() and 0xff) + 0x100).toString(16)
                    .substring(1)
            )
        }
        return result.toString()
    }

    /**
     * path must be non-null: the NullPointerException from path!! is neither PDFException nor
     * IOException, so it escapes the try. The Intent is built here, but the activity is launched
     * later by the callback passed to executeTask.
     */
    fun navigateToPDFController(
        path: String?,
        project: TWXProject,
        collection: TWXCollection?,
        context: Activity,
        launcher: ActivityResultLauncher<Intent>,
        item: TWXContentItem?,
        title: String?,
        pageNumber: Int
    ) {
        val intent = Intent(context, TWXPdfViewActivity::class.java)
        // The document password is derived from the project id and a fixed salt
        var password = ""
        try {
            val tempPdf = TWXPdfContainer(path!!)
            // A password is derived only when the document reports that it is protected;
            // unprotected files open with an empty password.
            if (tempPdf.doc.passwordType != PDFDoc.e_PwdNoPassword) {
                // The project id is uppercased with the default locale before the salt is appended
                // and the result hashed, so ids that differ only in letter case yield the same
                // password.
                password = toSHA1(project.id.uppercase(Locale.getDefault()) + "YOUR_PDF_PASSWORD_SALT")
            }
        } catch (e: PDFException) {
            password = toSHA1(project.id.uppercase(Locale.getDefault()) + "YOUR_PDF_PASSWORD_SALT")
        } catch (e: IOException) {
            // An unreadable file falls back to an empty password, and the viewer is still set up.
            TWXLogger.error("Error initializing TWXPdfContainer: $e")
            password = ""
        }
        val options = TWXPdfReaderOptions(context, path, title, password)
        options.page = pageNumber
        // The handler carries project, collection and item so the viewer can call back into the
        // app's context.
        options.handler = TWXPdfHandler(project, collection, item)
        // Navigation bar colours from the project are parsed here and passed to the callback.
        val primaryColor =
            TWXColorKit.parseColor(project.navBarBackgroundColor)
        val titleColor = TWXColorKit.parseColor(project.navBarForegroundColor)
        val settingsColor = TWXColorKit.parseColor(project.navBarTintColor)
        // The callback receives the still-empty Intent together with the options and colours, and
        // runs through TWXDatabaseHelper.executeTask.
        TWXDatabaseHelper.executeTask(
            context, navigateToPdfControllerCallback(
                project,
                options,
                settingsColor,
                titleColor,
                primaryColor,
                item,
                context,
                intent,
                collection,
                launcher
            )
        )
    }

    /**
     * contentItem and its cover URL must both be non-null or this throws. The "&size=0" parameter
     * is removed from the URL, e.g. "...&id=5&size=0" becomes "...&id=5", before it is sent as the
     * thumbnail.
     */
    internal fun navigateToPDFDownloadProgressControllerForContentItem(
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem?,
        pageNumber: Int,
        context: Context,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val intent = getProjectIntent(
            context, TWXPDFDownloadProgressActivity::class.java, project, collection, contentItem
        )
        intent.putExtra("page_number", pageNumber)
        intent.putExtra(
            "cover.thumbnail",
            contentItem!!.getCoverImageUrl(true, 0, 0)!!.replace("&size=0", "")
        )
        launcher.launch(intent)
    }

    /**
     * Opens the detail screen for a single item at pageNumber and tags it with the navigation
     * stack code, so the result returns through launcher.
     */
    private fun navigateToDetailViewControllerForCollection(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem,
        pageNumber: Int,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>
    ) {
        val intent = getProjectIntent(
            activity, TWXDetailCollectionActivity::class.java, project, collection, contentItem
        )
        intent.putExtra("page_number", pageNumber)
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kNavigationStackCode)
        launcher.launch(intent)
    }

    /**
     * Every "callto" in the URL is replaced with "tel", e.g. "callto:123" becomes "tel:123".
     * ACTION_DIAL only opens the dialer with the number filled in and places no call; without
     * telephony the user gets a Toast instead.
     */
    fun navigateToCall(context: Context, url: String) {
        val isTelephonyEnabled = TWXDeviceKit.isTelephonyEnabled(context)
        if (isTelephonyEnabled) {
            val uri = Uri.parse(
                url.replace("callto".toRegex(), "tel")
            )
            val callIntent = Intent(Intent.ACTION_DIAL, uri)
            context.startActivity(callIntent)
        } else {
            Toast.makeText(context, "Telephony is not enabled on this device", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * The share event is logged first. If the item has a cover URL, Picasso loads it at 1000x1000
     * into the target from navigateToShareTarget; otherwise sharing goes ahead with no image. The
     * first argument is !offlineMode.
     */
    fun navigateToShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, context: Context) {
        TWXNewAnalyticsService.getInstance(context)?.setSocialShareEventAttributes(project, collection, contentItem)
        if (contentItem.getCoverImageUrl(!project.offlineMode, 1000, 1000) != null) {
            Picasso.get().load(contentItem.getCoverImageUrl(!project.offlineMode, 1000, 1000)).into(navigateToShareTarget(contentItem, context))
        } else {
            navigateToShare(contentItem, context, null)
        }
    }

    /**
     * Builds the ACTION_SEND Intent and shows a chooser whose selection is reported to
     * ApplicationSelectorReceiver. A bitmap, if given, is saved to a file and attached as the
     * stream.
     */
    internal fun navigateToShare(
        contentItem: TWXContentItem?,
        context: Context,
        bitmap: Bitmap?
    ) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        var title = ""
        // title takes sharingText, falls back to the item title when that is empty, and stays ""
        // for a null item; it is also used as the image file name.
        if (contentItem != null) {
            title = contentItem.sharingText ?: ""
            if (TextUtils.isEmpty(title)) {
                title = contentItem.title ?: ""
            }
        }
        // The subject uses the item title when it is non-empty, otherwise the fallback title.
        if (contentItem != null && !TextUtils.isEmpty(contentItem.title)) shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentItem.title)
        else shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        var subject = "${contentItem?.sharingText ?: ""} ${contentItem?.articleUrl ?: ""}"
        if (!TextUtils.isEmpty(subject)) {
            // Trim leading and trailing whitespace and control characters
            var startIndex = 0
            var endIndex = subject.length - 1
            var startFound = false
            // The loop first moves startIndex past leading characters up to ' ', then moves
            // endIndex back past trailing ones. For example, " " alone ends with startIndex 1 and
            // endIndex 0, so the result is the empty string.
            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val match = subject[index] <= ' '
                if (!startFound) {
                    if (!match) {
                        startFound = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!match) break
                    endIndex--
                }
            }
            subject = subject.subSequence(startIndex, endIndex + 1).toString()
            shareIntent.putExtra(Intent.EXTRA_TEXT, subject)
        }

        if (bitmap != null) {
            val uri = getLocalBitmapUri(context, bitmap, title)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        shareIntent.type = "image/*"
        val intent = Intent(context, ApplicationSelectorReceiver::class.java)
        // The receiver is notified about the app picked in the chooser
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share and
        // replaces its extras.
        val callback = PendingIntent.getBroadcast(context, 0, intent, flag).intentSender
        context.startActivity(
            Intent.createChooser(
                shareIntent, null,
                callback
            )
        )
    }

    /**
     * Returns a content URI for the saved PNG, or null on IOException. A null getExternalFilesDir
     * throws, since that NullPointerException is not caught.
     */
    private fun getLocalBitmapUri(context: Context, bmp: Bitmap, title: String): Uri? {
        var bmpUri: Uri? = null
        try {
            // Use methods on Context to access package-specific directories on external storage.
            // This way, you don't need to request external read/write permission.
            TWXFileKit.deleteRecursive(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!)
            // Because the pictures directory is wiped first, only the most recently shared image
            // stays on disk.
            val file =
                File(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "$title.png"
                )
            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared by the app, or getUriForFile throws.
            bmpUri = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".provider",
                file
            )
        } catch (e: IOException) {
            TWXLogger.error(e)
        }
        return bmpUri
    }

    /**
     * Opens dialog fragment 2. allowClose selects MESSAGE_JUST_BACK, otherwise MESSAGE_FINISH, as
     * the dialog's default back action.
     */
    fun navigateToEntitlementsForProject(
        project: TWXProject,
        collection: TWXCollection?,
        item: TWXContentItem?,
        allowClose: Boolean,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        val intent: Intent
        if (allowClose) {
            intent = navigateToDialog(
                activity,
                2,
                project,
                collection,
                item,
                TWXActivityKit.MESSAGE_JUST_BACK
            )
        } else {
            intent = navigateToDialog(
                activity,
                2,
                project,
                collection,
                item,
                TWXActivityKit.MESSAGE_FINISH
            )
        }
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kEntitlementsRequestCode)
        launcher.launch(intent)
    }

    /**
     * Shared builder that puts project, collection and item under the keys the receiving screens
     * read.
     */
    private fun getProjectIntent(
        context: Context,
        activity: Class<out Activity>,
        project: TWXProject,
        collection: TWXCollection?,
        item: TWXContentItem?
    ): Intent {
        return Intent(context, activity).apply {
            putExtra("project", project)
            putExtra("collection", collection)
            putExtra("contentItem", item)
        }
    }

    /**
     * Every TWXDialogActivity launch goes through here. The start fragment ids used in this object
     * are 0 for settings, 1 for report a problem, 2 for entitlements and 4 for the paywall.
     */
    private fun navigateToDialog(
        activity: Activity,
        startFragment: Int,
        project: TWXProject?,
        collection: TWXCollection?,
        item: TWXContentItem?,
        defaultBackAction: Int
    ): Intent {
        val intent = Intent(activity, TWXDialogActivity::class.java)
        intent.putExtra("ARG_START_FRAGMENT_ID", startFragment)
        intent.putExtra("project", project)
        intent.putExtra("collection", collection)
        intent.putExtra("contentItem", item)
        intent.putExtra("default_back_action", defaultBackAction)
        return intent
    }

    /**
     * Logs the settings view only when project is non-null, and always returns true.
     */
    fun navigateToSettingsForProject(
        project: TWXProject?,
        collection: TWXCollection?,
        item: TWXContentItem?,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ): Boolean {
        if (project != null) {
            TWXNewAnalyticsService.getInstance(activity)?.trackViewSettings(project)
        }
        val intent = navigateToDialog(
            activity,
            0,
            project,
            collection,
            item,
            TWXActivityKit.MESSAGE_JUST_BACK
        )
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kSettingsRequestCode)
        launcher.launch(intent)
        return true
    }

    /**
     * Opens dialog fragment 1 with the plain back action and the report-a-problem request code.
     */
    fun navigateToReportAProblemForProject(
        project: TWXProject?,
        collection: TWXCollection?,
        item: TWXContentItem?,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        val intent = navigateToDialog(
            activity,
            1,
            project,
            collection,
            item,
            TWXActivityKit.MESSAGE_JUST_BACK
        )
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kReportAProblemRequestCode)
        launcher.launch(intent)
    }

    /**
     * project must be non-null whenever the analytics service instance exists, because project!!
     * is evaluated only after the safe call finds a non-null instance.
     */
    fun navigateToPayWall(
        type: Int,
        project: TWXProject?,
        collection: TWXCollection?,
        item: TWXContentItem?,
        allowClose: Boolean,
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        TWXNewAnalyticsService.getInstance(activity)?.trackViewPaywall(project!!, collection, item)
        val intent: Intent
        if (allowClose) {
            intent = navigateToDialog(
                activity,
                4,
                project,
                collection,
                item,
                TWXActivityKit.MESSAGE_JUST_BACK
            )
        } else {
            intent = navigateToDialog(
                activity,
                4,
                project,
                collection,
                item,
                TWXActivityKit.MESSAGE_FINISH
            )
        }
        intent.putExtra("paywall_type", type)
        // CLEAR_TOP with SINGLE_TOP reuses an existing dialog at the top of the task instead of
        // stacking another paywall.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kPaywallRequestCode)
        launcher.launch(intent)
    }

    /**
     * Opens search with the query text; the result returns through launcher on the navigation
     * stack code.
     */
    fun navigateToSearch(search: String?, project: TWXProject?, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(activity, TWXSearchActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("searchQuery", search)
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kNavigationStackCode)
        launcher.launch(intent)
    }

    /**
     * Same pattern as search, for the downloads screen with downloadQuery.
     */
    fun navigateToDownloads(downloadQuery: String?, project: TWXProject?, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(activity, TWXDownloadsActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("downloadQuery", downloadQuery)
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kNavigationStackCode)
        launcher.launch(intent)
    }

    /**
     * Same pattern as search, for the library screen with libraryQuery.
     */
    fun navigateToLibrary(libraryQuery: String?, project: TWXProject?, activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(activity, TWXLibraryActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("libraryQuery", libraryQuery)
        intent.putExtra("REQUEST_CODE", TWXActivityKit.kNavigationStackCode)
        launcher.launch(intent)
    }

    /**
     * The error screen starts in a new task and the calling activity is finished, so back
     * navigation does not return to it. Receivers must read the key "errorMesssage" as spelled
     * here.
     */
    fun navigateToErrorView(
        activity: Activity,
        errorMessage: String?,
        showReportAProblem: Boolean,
        allowJsonErrorMessage: Boolean
    ) {
        val intent = Intent(activity, TWXErrorActivity::class.java)
        intent.putExtra("errorMesssage", errorMessage)
        intent.putExtra("com.twixl.SHOW_REPORT_A_PROBLEM", showReportAProblem)
        intent.putExtra("com.twixl.ALLOW_JSON_ERROR_MESSAGE", allowJsonErrorMessage)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Playback state and display options travel as "movie." extras. startActivity is used without
     * a launcher, so the caller gets no result back.
     */
    fun navigateToFullscreenMovie(
        activity: Activity, resizeMode: Int, id: String?, position: Long, uri: String?,
        transitionName: String?, showMovieControls: Boolean, returnToPosterFrame: Boolean, loop: Boolean,
    ) {
        val intent = Intent(activity, TWXFullScreenMovieActivity::class.java)
        intent.putExtra("movie.player.id", id)
        intent.putExtra("movie.resize", resizeMode)
        intent.putExtra("movie.transition", transitionName)
        intent.putExtra("movie.player.position", position)
        intent.putExtra("movie.player.uri", uri)
        intent.putExtra("movie.movie_controls", showMovieControls)
        intent.putExtra("movie.poster_frame", returnToPosterFrame)
        intent.putExtra("movie.loop", loop)
        activity.startActivity(intent)
    }
}
