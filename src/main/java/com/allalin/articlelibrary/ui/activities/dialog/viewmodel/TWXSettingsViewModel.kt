/*
 * Backs the settings screen with bindable values and click actions. Navigation actions fill a
 * Bundle and pass it to the inherited switcher, which opens another fragment. Long-running actions
 * set isLoading to true and clear it in their completion callbacks: purchase restore, test-device
 * registration, disk usage and cache cleanup. The export actions copy the main or search database,
 * or zip the app's internal files directory, into the external files directory, then hand the
 * result to a send chooser through a FileProvider URI. The bindable getters recompute their values
 * from the current project, reader settings and preferences on every call and cache nothing.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.databinding.Bindable
import androidx.databinding.ObservableBoolean
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXInAppPurchasesKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXSettingsViewModel : TWXBaseFragmentViewModel<TWXSettingsFragment>, PurchasesUpdatedListener {
    /**
     * Read by getShouldSimulateAppPurchases; it starts false, and nothing in this class sets it
     * after construction.
     */
    var hasPurchases: ObservableBoolean = ObservableBoolean(false)
    /**
     * One flag is shared by every asynchronous action here, so whichever callback runs last
     * decides whether the loading state is shown.
     */
    var isLoading: ObservableBoolean = ObservableBoolean(false)

    private val collection: TWXCollection?
    private val item: TWXContentItem?

    constructor(
            project: TWXProject?,
            collection: TWXCollection?,
            item: TWXContentItem?,
            activity: Activity?,
            switcher: TWXFragmentSwitcher?
    ) : super(project, activity!!, switcher!!) {
        // The super call has already unwrapped activity and switcher with !!, so passing null for
        // either throws at construction. This check needs only the project and activity from the
        // base class, so running it before collection and item are assigned does not affect it.
        shouldShowPurchases()

        this.collection = collection
        this.item = item
    }

    @Bindable
    public fun getShouldSimulateAppPurchases(): Boolean {
        // Until hasPurchases turns true the kit is not consulted at all and the binding sees
        // false.
        return if (hasPurchases.get()) {
            TWXInAppPurchasesKit.shouldSimulateInAppPurchases(activity)
        } else {
            false
        }
    }

    private fun shouldShowPurchases() {
        // Without a project no database task is started and hasPurchases keeps its initial false.
        if (project.get() == null) {
            return
        }
        TWXDatabaseHelper.executeTask(activity, ShouldShowPurchasesCallback(this, this))
    }

    fun goToPrivacyPolicy() {
        val twixlUrl = "https://platform.vendor.example/privacy?app=reader"
        val currentProject = project.get()
        val bundle = Bundle()
        try {
            // Reviewers, or a screen with no project, get the fixed platform page; everyone else
            // gets the project's own privacy policy URL.
            if (isReviewer() || currentProject == null) {
                bundle.putString("url.webview", twixlUrl)
            } else {
                bundle.putString("url.webview", currentProject.privacyPolicyUrl)
            }
        } catch (e: Exception) {
        }
        // The switch happens even if building the bundle threw, in which case the webview fragment
        // receives a bundle without a URL.
        switcher.switchFragment(5, "to_webview", bundle)
    }

    fun goToSubscriptions() {
        // Nothing happens without a project, and any exception from building the bundle or
        // switching is swallowed, so the screen simply stays put.
        try {
            if (project.get() != null) {
                val bundle = Bundle()
                bundle.putInt("paywall_type", 2)
                bundle.putBoolean("displayPaywallRestoreButton", false)
                switcher.switchFragment(4, "paywall", bundle)
            }
        } catch (e: Exception) {
        }
    }

    fun restorePreviousPurchases() {
        // In reviewer mode the store is never contacted; a fixed no-previous-purchases alert is
        // shown instead.
        if (!TWXReaderSettings.isReviewerMode()) {
            isLoading.set(true)
            val completion = object : TWXCallbackCompletion {
                override fun complete(errorMessage: String?) {
                    // The loading flag is cleared on whatever thread the repository completes on,
                    // while the result handling is posted to the main dispatcher so it can touch
                    // UI.
                    isLoading.set(false)

                    CoroutineScope(Dispatchers.Main).launch {
                        restorePreviousPurchasesComplete(errorMessage, this@TWXSettingsViewModel)
                    }
                }
            }
            // Outside reviewer mode a project is required: with none, !! throws after isLoading
            // has already been set.
            val currentProject = project.get()!!
            TWXRestorePurchaseRepo(completion, currentProject, activity).start()
        } else {
            TWXAlerter.showMessage(
                R.string.restore_previous_purchases, R.string.no_previous_purchases,
                R.string.ok, activity, null
            )
        }
    }

    fun goToSupportSite() {
        val bundle = Bundle()
        try {
            // Any exception from putString is swallowed and the switch below still runs.
            bundle.putString("url.webview", "https://api.vendor.example/redirect/help")
        } catch (e: Exception) {
        }
        switcher.switchFragment(5, "to_support_site", bundle)
    }

    fun goToReportAProblem() {
        switcher.switchFragment(1, "to_report_a_problem", null)
    }

    fun registerTestDevice() {
        // Without a project nothing is sent and isLoading is left untouched.
        if (project.get() != null) {
            isLoading.set(true)
            RegisterCalls.registerTestDevice(activity, project.get()!!, object : TWXRetroCallback<RegisterModel>() {
                override fun onResponse(code: Int, body: RegisterModel?) {
                    TWXAlerter.showMessage(
                        R.string.settings_register_test_device_title,
                        R.string.settings_register_test_device_success,
                        R.string.ok,
                        activity,
                        null
                    )
                    // On success the alert is shown first and the loading flag cleared afterwards;
                    // the failure path below clears it before showing the error.
                    isLoading.set(false)
                }

                override fun onFailure(t: Throwable?) {
                    isLoading.set(false)
                    TWXAlerter.showError(t!!.message, activity)
                }

            })
        }
    }

    /**
     * Turns the project's filter log path into a file URL and opens it in the webview fragment.
     * For example, "/data/log.html" becomes "file:/data/log.html". Any exception is logged and no
     * navigation happens; without a project nothing happens at all.
     */
    fun showAdvancedFilterLog() {
        val currentProject = project.get()
        val bundle = Bundle()
        if (currentProject != null) {
            val logPath = currentProject.getAdvancedFilterLogPath(activity)
            try {
                val filterLogFile = File(logPath)
                val fileUri = filterLogFile.toURI()
                bundle.putString("url.webview", fileUri.toURL().toString())
                switcher.switchFragment(5, "to_webview", bundle)
            } catch (e: Exception) {
                TWXLogger.error(e)
            }

        }
    }

    fun calculateDiskUsage() {
        isLoading.set(true)
        TWXDiskUsageKit.diskUsageInfo(activity, object : TWXCallbackCompletion {
            // errorMessage is not read, so the same alert is shown whatever the disk usage kit
            // reports.
            override fun complete(errorMessage: String?) {
                isLoading.set(false)
                TWXAlerter.showMessage(
                    null, "Info", getString(R.string.ok),
                    activity, null
                )
            }

        })
    }

    fun cleanUpCache() {
        isLoading.set(true)
        // Only the loading flag is reset when cleanup finishes; no message is shown.
        TWXCacheKit.fullCleanupCache(activity, object : TWXCallback {
            override fun callback() {
                isLoading.set(false)
            }

        })
    }

    fun crashTheApp() {
        TWXCrashKit.generateCrash()
    }

    fun exportDatabase() {
        val path = TWXDatabaseHelper.getDatabasePath(activity)
        exportADatabase(File(path), "A regular database")
    }

    /**
     * Shares a copy rather than the live database file. The source is copied to temp.sqlite in the
     * external files directory, and the FileProvider URI points at that copy. getUriForFile throws
     * IllegalArgumentException if that directory is not covered by the provider's configured
     * paths.
     */
    private fun exportADatabase(file: File, title: String) {
        if (file.exists()) {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.setType("application/x-sqlite3")
            // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
            // throws.
            val tempDbPath = activity.getExternalFilesDir(null)!!.path + "/temp.sqlite"
            var tempDb = File(tempDbPath)
            try {
                // The temp file is recreated empty on every export, so a previous export's
                // contents never leak into this one.
                if (tempDb.exists()) {
                    tempDb.delete()
                    tempDb.createNewFile()
                } else {
                    tempDb.createNewFile()
                }
                // A failed copy is shown as an error, and nothing is sent.
                copy(file, tempDb)
            } catch (e: IOException) {
                e.printStackTrace()
                TWXAlerter.showError(e.localizedMessage, activity)
                return
            }

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            // trimIndent drops the leading and trailing blank lines and keeps the inner blank one
            // as a newline, so each block ends with exactly one line break. With a project whose
            // id is 42 and title is News, the text reads three lines: the package line, "Last
            // project Id:42" and "Last project Title:News".
            var extraText = """
                Here you have the database from ${activity.getApplicationContext().getPackageName()}
                
                """.trimIndent()
            val currentProject = project.get()
            if (currentProject != null) {
                extraText += """
                    Last project Id:${currentProject.id}
                    
                    """.trimIndent()
                extraText += """
                    Last project Title:${currentProject.title}
                    
                    """.trimIndent()
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, extraText)
            // The authority is the package name plus ".provider" and must match the provider
            // declared in the manifest, otherwise getUriForFile throws.
            emailIntent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName()
                            + ".provider",
                    tempDb
                )
            )
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the receiving app read access to the content URI, which it could not
            // otherwise open.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(emailIntent, "Export Database"))
        } else {
            // No copy is made and no chooser is shown when the source database file is missing.
            TWXAlerter.showError("Database does not exist $file", activity)
        }
    }

    fun exportSearchDatabase() {
        val currentProject = project.get()
        if (currentProject == null) {
            return
        }
        // The search database is stored per project, so its path is derived from the current
        // project's id; without a project the method returns early.
        exportADatabase(
            TWXDatabaseHelper.getSearchDBPath(activity, currentProject.id),
            "The Search Database"
        )
    }

    fun exportCache() {
        val cacheZipPath = activity.getExternalFilesDir(null)!!.path + "/cache.zip"
        val cacheZip = File(cacheZipPath)
        // Any earlier archive is removed, so each export zips a fresh snapshot.
        if (cacheZip.exists()) {
            cacheZip.delete()
        }
        try {
            // A failure here is only printed; FileOutputStream in zipFileAtPath creates or
            // truncates the file anyway.
            cacheZip.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The internal files directory is a folder, so zipFileAtPath takes its recursive branch.
        val filesDir = activity.getFilesDir().absolutePath
        // A failed zip is shown as an error, and nothing is sent.
        if (!zipFileAtPath(filesDir, cacheZip.absolutePath)) {
            TWXAlerter.showError("Cache could not be zipped", activity)
            return
        }
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Cache")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Zip zip")
        emailIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                activity,
                activity.getApplicationContext().getPackageName()
                        + ".provider",
                cacheZip
            )
        )
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(emailIntent, "Export Cache"))
    }

    /**
     * Returns true once the archive is written and closed, or false after printing any exception.
     * For a directory, entry names are cut from each file path using the length of the source's
     * parent path, so they begin with the source folder's name and a leading slash. For example,
     * source "/d/files" has parent "/d" (length 2), and its file "/d/files/a.txt" becomes the
     * entry "/files/a.txt".
     */
    private fun zipFileAtPath(sourcePath: String, toLocation: String): Boolean {
        val BUFFER = 2048
        val sourceFile = File(sourcePath)
        var out: ZipOutputStream? = null
        try {
            val origin: BufferedInputStream
            // The zip stream is closed on failure too; the single-file branch never closes origin.
            val dest = FileOutputStream(toLocation)
            out = ZipOutputStream(BufferedOutputStream(dest))
            if (sourceFile.isDirectory) {
                zipSubFolder(
                    out, sourceFile,
                    sourceFile.parent.length
                )
            } else {
                val data = ByteArray(BUFFER)
                val fi = FileInputStream(sourcePath)
                origin = BufferedInputStream(fi, BUFFER)
                // A single file becomes one entry named by its last path component.
                val entry = ZipEntry(getLastPathComponent(sourcePath))
                entry.time = sourceFile.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                // read returns -1 at end of stream; only the count actually read is written, so
                // the final partial buffer is not padded.
                while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
            }
            // Closing finishes the archive by writing its central directory; without this the zip
            // cannot be opened.
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // runCatching keeps a second failure during close from replacing the false result.
            runCatching { out?.close() }
            return false
        }
        return true
    }

    /**
     * Walks a folder tree depth-first and writes one entry per regular file. Directories get no
     * entries of their own, so empty folders do not appear in the archive. basePathLength is
     * passed unchanged down the recursion, so every entry is named relative to the same root.
     * listFiles returns null on an I/O error; iterating it then throws, and zipFileAtPath reports
     * that as false.
     */
    @Throws(IOException::class)
    private fun zipSubFolder(
        out: ZipOutputStream, folder: File,
        basePathLength: Int
    ) {
        val BUFFER = 2048
        val fileList = folder.listFiles()
        var origin: BufferedInputStream
        for (file in fileList) {
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
            } else {
                val unmodifiedFilePath = file.path
                val relativePath = unmodifiedFilePath.substring(basePathLength)
                val data = ByteArray(BUFFER)
                val fi = FileInputStream(unmodifiedFilePath)
                origin = BufferedInputStream(fi, BUFFER)
                try {
                    val entry = ZipEntry(relativePath)
                    entry.time = file.lastModified() // to keep modification time after unzipping
                    out.putNextEntry(entry)
                    var count: Int
                    while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                        out.write(data, 0, count)
                    }
                } finally {
                    origin.close()
                }
            }
        }
    }

    /**
     * Splits on "/" and keeps the last piece: "/x/y.db" gives "y.db", and a path ending in a slash
     * such as "dir/" gives an empty string.
     */
    private fun getLastPathComponent(filePath: String): String {
        val segments = filePath.split("/").toTypedArray()
        return if (segments.size == 0) "" else segments[segments.size - 1]
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {

    }

    @Bindable
    fun isNotificationEnabled(): Boolean {
        // The build type is compared case-insensitively. Notifications count as enabled only for
        // other build types, and only when a push token is stored.
        return !TWXReaderSettings.appBuildType().equals(
                "android-google-play",
                true
        )
                && !TextUtils.isEmpty(TWXPreferences.pushNotificationToken(activity))
    }

    @Bindable
    fun getHasAdvancedFilterLog(): Boolean {
        // The same build type check hides the filter log entry before any project is consulted.
        if (TWXReaderSettings.appBuildType().equals("android-google-play", true)) {
            return false
        }
        val currentProject = project.get()
        return currentProject != null && currentProject.hasAdvancedFilterLog(activity)
    }

    @Bindable
    public fun getAnalyticsEnabled(): Boolean {
        return TWXPreferences.sendAnalyticsData(activity)
    }

    /**
     * The preference is stored first, then analytics collection is switched to match; the service
     * instance is force-unwrapped, so a null instance throws after the preference is already
     * saved.
     */
    public fun setAnalyticsEnabled(shouldSendAnalyticsData: Boolean) {
        TWXPreferences.setSendAnalyticsData(shouldSendAnalyticsData, activity)
        val analyticsService = TWXAnalyticsService.getInstance(activity)
        analyticsService!!.setAnalyticsCollectionEnabled(shouldSendAnalyticsData)
    }

    @Bindable
    fun getPrivacyPolicyTitle(): String? {
        // Reviewers always get the localized default title; otherwise the project's custom title
        // is used, or null when there is no project.
        if (isReviewer()) {
            return getString(R.string.settings_privacy_policy)
        }
        val currentProject = project.get()
        return currentProject?.privacyPolicyButtonTitle
    }

    @Bindable
    fun getVersionInfo(): String {
        // Reviewers see the app name, version and build number; other users see the full app name
        // from reader settings.
        return if (isReviewer()) {
            getTwixlVersion()
        } else {
            TWXReaderSettings.fullAppName(activity)
        }
    }

    @Bindable
    private fun getTwixlVersion(): String {
        return TWXReaderSettings.appName(activity) + " " + TWXReaderSettings.twixlVersion() + " build " + TWXReaderSettings.twixlBuild()
    }

    @Bindable
    fun getCopyrightInfo(): String {
        // The closing year is read from the device calendar each time the binding evaluates, so it
        // follows the current year.
        return "© 2010-" + Calendar.getInstance()[Calendar.YEAR] + " Example Publishing Ltd."
    }

    /**
     * Maps a billing response code to a localized message wrapped in the purchase_error template.
     * It returns null for OK, USER_CANCELED, ITEM_ALREADY_OWNED, and SERVICE_DISCONNECTED in
     * reviewer mode. DEVELOPER_ERROR reuses the generic error text. Any unlisted code is formatted
     * into the template as its number, so code 99 yields purchase_error filled with 99.
     */
    fun getErrorMessage(responseCode: Int): String? {
        var errorMessage: String? = null
        when (responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->  // Billing API version is not supported for the type requested.
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_billing_unavailable)
            )

            BillingClient.BillingResponseCode.ERROR ->  // Fatal error during the API action.
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_error)
            )

            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_error)
            )

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_feature_not_supported)
            )

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {}
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_item_not_owned)
            )

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->  // Requested product is not available for purchase.
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_item_unavailable)
            )

            BillingClient.BillingResponseCode.OK ->  // Success
                errorMessage = null
            BillingClient.BillingResponseCode.USER_CANCELED ->
                errorMessage = null
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> if (isReviewer()) {
            } else {
                errorMessage = getString(
                    R.string.purchase_error,
                    getString(R.string.purchase_error_service_disconnected)
                )
            }

            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->  // The network connection is down
                errorMessage = getString(
                R.string.purchase_error,
                getString(R.string.purchase_error_service_unavailable)
            )

            else -> errorMessage = getString(R.string.purchase_error, responseCode)
        }
        return errorMessage
    }

    companion object {
        /**
         * Copy file src to file dst. The file dst may not yet exist.
         *
         * @throws IOException in case of I/O errors
         */
        @Throws(IOException::class)
        private fun copy(src: File, dst: File) {
            FileInputStream(src).use { `in` ->
                FileOutputStream(dst).use { out ->
                    val buf = ByteArray(1024)
                    var len: Int
                    // The loop stops when read returns -1 at end of stream. Both streams are
                    // closed by use even if reading or writing throws, and the IOException still
                    // reaches exportADatabase.
                    while (`in`.read(buf).also { len = it } > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        }
    }

}
