/*
 * Shows a loading screen for a PDF content item while it downloads, and opens the PDF viewer once
 * a download update reports completion. onCreate subscribes to download updates and reads the
 * item, project and collection from the intent extras. It then loads the title and colours from
 * the database in background tasks and calls reloadData, which either opens the paywall or checks
 * the article's download state. Progress arrives in onDownloadArticleUpdate, which drives the bar
 * until stage 4 opens the viewer or stage 112 or 5 ends the subscription. Results from the
 * paywall, the project reload and the viewer all come back through the single launcher.
 */
package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.articlelibrary.util.categories.TWXString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TWXPDFDownloadProgressActivity : TWXBaseActivity(), TWXMenuItemsClickListener,
    TWXDownloadSubscribe.TWXDownloaderSubscriber {

    /**
     * Read from the "page_number" extra, defaulting to 0, and handed to the PDF controller when
     * the download finishes.
     */
    internal var pageNumber: Int = 0
    private var coverThumbnail: String? = null
    /**
     * Guards against opening the viewer twice if more than one stage-4 update arrives for this
     * item.
     */
    internal var isStarted: Boolean = false
    private var isCanceled: Boolean = false
    /**
     * Written on the IO coroutine in reloadData before reloadDataAction is called on the main
     * thread.
     */
    internal var isDownloaded: Boolean = false

    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding

    /**
     * Set true just before subscribing and false once a finishing stage (4, 112 or 5) is seen.
     * After that, onDownloadArticleUpdate drops every update.
     */
    private var isSubscribed = false
    private var itemStyle: TWXItemStyle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSubscribed = true
        TWXDownloadSubscribe.subscribe(this)

        // API 33 and up use the typed getParcelable; older versions use the untyped form. extras!!
        // throws if the activity was started without extras.
        this.contentItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.extras!!.getParcelable("contentItem", TWXContentItem::class.java) else intent.extras!!.getParcelable("contentItem")
        this.project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.extras!!.getParcelable("project", TWXProject::class.java) else intent.extras!!.getParcelable("project")
        this.collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.extras!!.getParcelable("collection", TWXCollection::class.java) else intent.extras!!.getParcelable("collection")
        this.pageNumber = intent.getIntExtra("page_number", 0)
        coverThumbnail = intent.getStringExtra("cover.thumbnail")

        // The title is resolved asynchronously, so configureWithProject runs only when the
        // item-style query returns.
        getTitleText(object : TWXCallbackWithResult<String?> {
            override fun callback(result: String?) {
                configureWithProject(project, true, result)
            }
        })

        // The binding is inflated before the style callback and reloadData run, because both of
        // them touch its views.
        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater)
        setContentView(layoutLoadingCollectionBinding.root)

        // The collection style is queried in the background. The query returns null, and the style
        // itself travels from executeQuery to onResult through the callback object's own field.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any> {

            // Stays null when project or collection is missing or no style row matches, which
            // selects the black-on-white branch below.
            private var style: TWXCollectionStyle? = null

            override fun executeQuery(database: TWXDatabase): Any? {
                if (project != null && collection != null) {
                    this.style = database.collectionStyleDao()!!
                        .getFromCollectionStyleId(project?.id, collection?.collectionStyleId)
                }

                return null
            }

            override fun onResult(result: Any?) {
                // Falls back to white when no collection style was found, and this colour becomes
                // the screen background.
                val backgroundColor = if (style != null) TWXColorKit.parseColor(style!!.backgroundColor) else Color.WHITE
                onCreate(backgroundColor)

                if (style != null) {
                    layoutLoadingCollectionBinding.progressBar.setIndicatorColor(TWXColorKit.parseColor(style!!.textColor))
                    layoutLoadingCollectionBinding.progressBar.setBackgroundTintList(ColorStateList.valueOf(TWXColorKit.parseColor(style!!.backgroundColor)))
                    layoutLoadingCollectionBinding.progressBar.setProgressTintList(ColorStateList.valueOf(TWXColorKit.parseColor(style!!.textColor)))
                    // The track uses the text colour passed through parseColor with 0.1, so it
                    // differs from the full-strength indicator colour.
                    layoutLoadingCollectionBinding.progressBar.setTrackColor(TWXColorKit.parseColor(style!!.textColor!!, 0.1))
                    layoutLoadingCollectionBinding.textView.setTextColor(TWXColorKit.parseColor(style!!.textColor))
                } else {
                    layoutLoadingCollectionBinding.progressBar.setIndicatorColor(Color.BLACK)
                    layoutLoadingCollectionBinding.progressBar.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE))
                    layoutLoadingCollectionBinding.progressBar.setProgressTintList(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK))
                    layoutLoadingCollectionBinding.progressBar.setTrackColor(TWXColorKit.parseColor(Color.BLACK, 0.1))
                    layoutLoadingCollectionBinding.textView.setTextColor(Color.BLACK)
                }
            }
        })

        reloadData()
    }

    /**
     * Private overload called from the style callback once the background colour is known. It
     * loads the cover with Picasso and colours the container and image backgrounds.
     */
    private fun onCreate(backgroundColor: Int) {
        // Assumes contentItem and project were both supplied; the cover URL is built from the
        // negated offlineMode and the image view's current size.
        Picasso.get().load(contentItem!!.getCoverImageUrl(!project!!.offlineMode, layoutLoadingCollectionBinding.imageView.width, layoutLoadingCollectionBinding.imageView.height))
            .placeholder(R.drawable.default_image).into(layoutLoadingCollectionBinding.imageView)

        layoutLoadingCollectionBinding.container.setBackgroundColor(backgroundColor)
        // The image background is the library's dark gray passed through parseColor with 0.05.
        layoutLoadingCollectionBinding.imageView.setBackgroundColor(TWXColorKit.parseColor(
            androidx.core.content.ContextCompat.getColor(this, com.allalin.pdflibrary.R.color.dark_gray),
            0.05
        ))
    }

    /**
     * Produces the screen title. When the item has an item style with a TOC style, the TOC title
     * text is remapped through the item's textLibrary and then transformed; otherwise it uses the
     * item title, or an empty string with no item.
     */
    private fun getTitleText(resultCallback: TWXCallbackWithResult<String?>) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXItemStyle?> {

            override fun executeQuery(database: TWXDatabase): TWXItemStyle? {
                if (contentItem != null) {
                    return database.itemStyleDao()!!
                        .getById(project?.id, contentItem!!.id)
                }

                return null
            }

            override fun onResult(result: Any?) {
                // Also caches the style in the itemStyle field.
                itemStyle = result as TWXItemStyle?

                if (itemStyle != null && itemStyle!!.tocStyle != null && contentItem != null) {
                    val tocTitleText = TWXString.remapString(itemStyle!!.tocStyle!!.tocTitleText, contentItem!!.textLibrary)
                    val tocTitleTextTransform = itemStyle!!.tocStyle!!.tocTitleTextTransform
                    // tocTitleTextTransform is unwrapped with !!, so a TOC style without a
                    // transform throws here.
                    val newTitle = itemStyle!!.transformString(tocTitleText, tocTitleTextTransform!!)
                    resultCallback.callback(newTitle)
                } else {
                    resultCallback.callback(if (contentItem != null) contentItem!!.title else "")
                }
            }
        })
    }

    /**
     * Registered during field initialisation, as registerForActivityResult requires. The same
     * launcher is passed to the paywall, the project reload, the viewer and the menu, so every
     * result lands here.
     */
    internal val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val requestCode = result.data?.extras?.getInt("REQUEST_CODE")
            val resultData = result.data
            val resultCode = result.resultCode
            var resultCollectionId = resultData?.extras?.getString("com.allalin.twixlreader.COLLECTION_ID")

            // Result of the paywall
            if (resultCode == RESULT_OK && requestCode != null && requestCode == TWXActivityKit.kPaywallRequestCode) {
                // A missing message counts as MESSAGE_JUST_BACK, which leads to the finish branch
                // below.
                val message = resultData!!.getIntExtra("com.allalin.twixlreader.MESSAGE", TWXActivityKit.MESSAGE_JUST_BACK)

                // Refresh and test payment both re-read project, collection and item from the
                // database before acting.
                if (message == TWXActivityKit.MESSAGE_REFRESH || message == TWXActivityKit.MESSAGE_TEST_PAYMENT) {
                    TWXDatabaseHelper.executeTask(
                        this,
                        object : RoomCallback<Void?> {
                            override fun executeQuery(database: TWXDatabase): Void? {
                                project = database.projectsDao()!!.getProjectById(project?.id)
                                collection =
                                    database.collectionsDao()!!
                                        .getById(collection?.id)
                                // If the collection points to a paid collection and that one is
                                // free, its id replaces resultCollectionId.
                                if (!collection?.paidCollectionId.isNullOrEmpty()) {
                                    val paidCollection: TWXCollection? =
                                        database.collectionsDao()!!
                                            .getById(
                                                collection?.paidCollectionId
                                            )
                                    if (paidCollection != null) {
                                        if (paidCollection.isFree == true) {
                                            resultCollectionId = paidCollection.id
                                        }
                                    }
                                }
                                // The item is re-read by its current id, so contentItem must
                                // already be set.
                                contentItem = database.itemDao()!!.getById(contentItem!!.id)
                                return null
                            }

                            override fun onResult(result: Any?) {
                                // Refresh reloads the whole project. Test payment instead marks
                                // the item and collection free in memory and reruns reloadData,
                                // which then passes the purchase check if free counts as
                                // purchased.
                                if (message == TWXActivityKit.MESSAGE_REFRESH) {
                                    reloadProject()
                                    setReloadData(true)
                                } else {
                                    contentItem!!.isFree = true
                                    collection!!.isFree = true
                                    reloadData()
                                }
                            }
                        }
                    )
                } else {
                    // Any other paywall message closes this screen and passes the message,
                    // collection and item on.
                    onBackDispatched()
                    TWXActivityKit.finishWithMessage(
                        message,
                        this,
                        collection,
                        contentItem
                    )
                }
            } else {
                // Non-paywall results, checked in order: a collection id is returned to the caller
                // with RESULT_OK. Otherwise any other data goes to intentRoomCallback. With no
                // data at all, the screen finishes with MESSAGE_JUST_BACK.
                if (!resultCollectionId.isNullOrEmpty()) {
                    val intent = Intent()
                    intent.putExtra("com.allalin.twixlreader.COLLECTION_ID", resultCollectionId)
                    setResult(RESULT_OK, intent)
                    finish()
                } else if (resultData != null) {
                    TWXDatabaseHelper.executeTask(
                        this,
                        intentRoomCallback(this, resultData)
                    )
                } else {
                    TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, this)
                }
            }
        }

    // MARK: - Subscription Reload Callback
    internal fun reloadProject() {
        // The reload result comes back through launcher, so it is handled by the block above.
        TWXNavigator.reloadProject(
            project,
            false,
            true,
            this,
            launcher
        )
    }

    internal fun reloadData() {
        // Show the paywall if either the item or the collection is not purchased; free counts as
        // purchased, as in the collection screens.
        if ((contentItem != null && !contentItem!!.isPurchased(this)) || (collection != null && !collection!!.isPurchased(this))) {
            // The paywall result returns through launcher, where a test payment or refresh calls
            // back into this method.
            TWXNavigator.navigateToPayWall(
                1, project, collection, contentItem, false, this,
                launcher)

            layoutLoadingCollectionBinding.shimmerView.hideShimmer()
            layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
            layoutLoadingCollectionBinding.textView.visibility = View.GONE

            // Returning here keeps the download check from running while the paywall is open.
            return
        }

        if (contentItem != null) {
            // Resets the bar to 1 of 100 and hides the bar and text behind the shimmer. Progress
            // updates can still move the hidden bar.
            layoutLoadingCollectionBinding.shimmerView.showShimmer(true)
            layoutLoadingCollectionBinding.progressBar.max = 100
            layoutLoadingCollectionBinding.progressBar.setProgress(1, true)
            layoutLoadingCollectionBinding.textView.text = "1 %"
            layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
            layoutLoadingCollectionBinding.textView.visibility = View.GONE

            // After 4000 ms the shimmer stops and the bar and text appear, whatever the download
            // has reached by then.
            Handler(Looper.getMainLooper()).postDelayed({
                layoutLoadingCollectionBinding.shimmerView.stopShimmer()
                layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
                layoutLoadingCollectionBinding.textView.visibility = View.VISIBLE
            }, 4000)

            // Disk and job-manager checks run on IO; only the UI decision in reloadDataAction is
            // switched back to Main. An exception is printed, and reloadDataAction is then not
            // called.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    isDownloaded = contentItem!!.isDownloaded(this@TWXPDFDownloadProgressActivity)
                    val downloadingArticle = TWXDownloadManager.getJobManager(this@TWXPDFDownloadProgressActivity)!!.isDownloadingArticle(contentItem!!.id)
                    withContext(Dispatchers.Main) {
                        reloadDataAction(this@TWXPDFDownloadProgressActivity, downloadingArticle)
                    }
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        // Removal also happens when a finishing stage arrives, so by this point the subscriber may
        // already be gone.
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /**
     * Same project reload as reloadProject, but with the caller's launcher instead of the field,
     * and it also flags the data for reloading.
     */
    override fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>) {
        TWXNavigator.reloadProject(
            project,
            false,
            true,
            this,
            launcher
        )
        setReloadData(true)
    }

    // Menu button click
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu handling is delegated, with this activity passed as both context and click
        // listener.
        return TWXActivityKit.onOptionsItemSelected(this, launcher, this, item, project, collection, contentItem)
    }


    // MARK: - Callbacks Implementation
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        // Drops updates once a finishing stage has been handled.
        if (!isSubscribed || isCanceled) {
            return
        }

        // Updates for other items are ignored. The bar's max is 100, so a progress of 42 shows as
        // "42 %".
        if (update.item.id == contentItem!!.id) {
            layoutLoadingCollectionBinding.progressBar.setProgress(update.progress, true)
            layoutLoadingCollectionBinding.textView.text = "${update.progress} %"

            // Download finished: open the PDF
            if (update.stage == 4) {
                isSubscribed = false
                TWXDownloadSubscribe.remove(this)

                // Only the first stage-4 update for this item opens the viewer.
                if (!isStarted) {
                    isStarted = true

                    TWXNavigator.navigateToPDFControllerForContentItem(
                        project!!,
                        collection,
                        contentItem,
                        pageNumber,
                        this,
                        launcher
                    )

                    // Stops the shimmer early in case the 4000 ms delay has not yet passed.
                    layoutLoadingCollectionBinding.shimmerView.stopShimmer()
                }
            } else if (update.stage == 112 || update.stage == 5) {
                isSubscribed = false
                TWXDownloadSubscribe.remove(this)

                try {
                    if (update.throwable != null && update.throwable!!.message != null) {
                        // Logged under the item id followed by "ERROR".
                        TWXLogger.error(update.item.id + "ERROR", update.throwable)

                        finish()
                    }
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }
            }
        }
    }

    /**
     * Left empty; failures reach this screen as stage values in onDownloadArticleUpdate.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
    }

    override fun onDetailPageToggleTOC() {
    }

    override fun onDetailPageHideTOC() {
    }

    /**
     * Shows the exception's message in an error alert; e is unwrapped with !!, so a null exception
     * throws.
     */
    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e!!.message, this)
    }
}
