/*
 * Hosts a RecyclerView of collection content with a centred progress spinner and an error/empty
 * panel stacked above it, and switches which of the three is visible. Each configure or search
 * method follows the same order: create an adapter on first use, prepare the empty panel, apply
 * the style through setLayoutManager, then push data to the adapter. The style, layout manager and
 * both divider decorations are kept between calls, so a new style updates them in place and only
 * rebuilds the manager when needed. onSizeResize and the completion callbacks decide at the end
 * whether the list or the empty panel is shown.
 */
package com.allalin.articlelibrary.ui.collection

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.decoration.TWXItemDivider
import com.allalin.articlelibrary.ui.collection.browse.adapter.TWXCollectionViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.downloads.adapter.TWXDownloadCollectionsViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.library.adapter.TWXFreeCollectionsViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.search.adapter.TWXSearchViewLayoutAdapter
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import java.util.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The primary constructor is private, so every instance goes through the secondary constructor and
 * gets an emptyView; setLayoutManager relies on that with its non-null assertion.
 */
open class TWXCollectionView private constructor(
        internal val tag: String,
        protected val activity: AppCompatActivity,
        private val launcher: ActivityResultLauncher<Intent>
    ) : RelativeLayout(activity) {

    /**
     * Inflated without attaching so the init block can add it with MATCH_PARENT params as the
     * bottom-most child.
     */
    private val layout: RecyclerView = LayoutInflater.from(activity).inflate(R.layout.vertical_recycler_view, this, false) as RecyclerView
    private val progressBar: ProgressBar
    /**
     * Added last, so it draws above both the list and the spinner; it starts INVISIBLE.
     */
    var emptyView: TWXErrorWithButtonView? = null
        protected set

    /**
     * Created on the first setLayoutManager call and then only updated, never replaced or removed.
     */
    private var hdecoration: TWXItemDivider? = null
    private var vdecoration: TWXItemDivider? = null
    private var manager: TWXFreeFlowLayoutManager? = null
    private var style: TWXCollectionStyle? = null

    /**
     * Holds whichever adapter subclass the first configure or search call created; each of those
     * methods later casts it to its own subclass, so mixing them on one view throws
     * ClassCastException.
     */
    var adapter: TWXBaseCollectionAdapter? = null

    // region Init
    init {
        val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )

        // With no item animator, adapter updates are applied without change animations.
        layout.setItemAnimator(null)
        layout.setContentDescription(getResources().getString(R.string.recycler_view))

        addView(layout, params)

        // A fixed 50-unit square, scaled through TWXPixelKit, centred in this layout above the
        // list.
        val progressBarParams = LayoutParams(TWXPixelKit.scaledPixel(50f, activity), TWXPixelKit.scaledPixel(50f, activity))
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        progressBar = ProgressBar(activity)
        progressBar.setContentDescription(getResources().getString(R.string.progress_bar))
        addView(progressBar, progressBarParams)
    }

    constructor(tag: String,
                activity: AppCompatActivity,
                launcher: ActivityResultLauncher<Intent>,
                titleId: Int,
                descriptionId: Int,
                buttonLabelId: Int,
                callback: TWXCallback?) : this(tag, activity, launcher) {
        val errorParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        emptyView = TWXErrorWithButtonView(activity, titleId, descriptionId, buttonLabelId, callback)
        emptyView?.setBackgroundColor(Color.TRANSPARENT)
        emptyView?.setVisibility(View.INVISIBLE)
        setContentDescription(getContext().getString(R.string.collection_view))

        addView(emptyView, errorParams)
    }

    companion object {
        internal val random = Random()
    }
    //endregion

    // region View Options Methods
    fun configureWithError(titleId: Int, descriptionId: Int, buttonId: Int) {
        // Resolves the three resource ids to strings first; does nothing if there is no empty
        // view.
        emptyView?.configureWithError(getResources().getString(titleId), getResources().getString(descriptionId), getResources().getString(buttonId))
    }

    fun configureWithErrorTopMessage(descriptionId: Int) {
        emptyView?.configureWithErrorTopMessage(getResources().getString(descriptionId))
    }


    /**
     * A null style returns before anything changes, keeping the previous manager, dividers and
     * stored style.
     */
    fun setLayoutManager(context: Context?, style: TWXCollectionStyle?) {
        if (style == null) {return}

        val debugMode = (activity as? TWXBaseCollectionActivity)?.isShowDebugInfo ?: false

        // Dispatchers.Main queues this block instead of running it inline, so it runs after the
        // rest of this method has set the new spacing.
        CoroutineScope(Dispatchers.Main).launch {
            // Redraw the dividers once the new spacing has been applied
            layout.invalidateItemDecorations()
        }

        emptyView!!.setForegroundTextColor(TWXColorKit.parseColor(style.getTextColor()))

        val currentSettings = this.style

        // The manager is rebuilt only when none exists, no style was stored yet, or the scroll
        // direction string differs from the stored style; otherwise the same manager is reused and
        // only its spacing changes.
        if (manager == null || currentSettings == null || style.getScrollDirection() != currentSettings.getScrollDirection()) {
            manager = if (style.getScrollDirection() == "horizontal") TWXFreeFlowLayoutManager(RecyclerView.VERTICAL, context!!) else TWXFreeFlowLayoutManager(RecyclerView.HORIZONTAL, context!!)
            layout.setLayoutManager(manager)
        }

        // The padding values are scaled with TWXPixelKit before reaching the manager; context must
        // be non-null here or the assertion throws.
        manager!!.setSpacing(TWXPixelKit.scaledPixel(style.getPaddingTop(), context!!),
                TWXPixelKit.scaledPixel(style.getPaddingBottom(), context),
                TWXPixelKit.scaledPixel(style.getPaddingLeft(), context),
                TWXPixelKit.scaledPixel(style.getPaddingRight(), context))

        this.layout.isHorizontalScrollBarEnabled = style.getShowScrollbars()
        this.layout.isVerticalScrollBarEnabled = style.getShowScrollbars()

        // The two spacing values swap roles with scroll direction: for a manager that does not
        // scroll horizontally, with spacingHorizontal 8 and spacingVertical 4, horizontalSpacing
        // becomes 4 and verticalSpacing becomes 8.
        val horizontalSpacing = if (this.manager!!.canScrollHorizontally()) style.getSpacingHorizontal() else style.getSpacingVertical()
        val verticalSpacing = if (this.manager!!.canScrollHorizontally()) style.getSpacingVertical() else style.getSpacingHorizontal()

        // Each decoration is added to the RecyclerView only once; later calls update the same
        // instances through setValue, setDraw and setNumberOfColumns, so a call never stacks
        // duplicate dividers.
        if (hdecoration == null) {
            // The colour is half-transparent cyan, and the divider draws it only when debugMode is
            // on; the vertical-spacing value feeds this divider.
            hdecoration = TWXItemDivider(RecyclerView.VERTICAL, TWXPixelKit.scaledPixel(verticalSpacing.toFloat(), context), Color.argb(125, 0, 255, 255), debugMode)
            layout.addItemDecoration(hdecoration as TWXItemDivider)
        }
        if (vdecoration == null) {
            vdecoration = TWXItemDivider(RecyclerView.HORIZONTAL, TWXPixelKit.scaledPixel(horizontalSpacing.toFloat(), context), Color.argb(125, 255, 255, 0), debugMode)
            layout.addItemDecoration(vdecoration as TWXItemDivider)
        }

        // These setters run on every call, including the first, so a changed style or debug flag
        // reaches the existing decorations.
        vdecoration?.setValue((TWXPixelKit.scaledPixel(horizontalSpacing.toFloat(), context)))
        vdecoration?.setDraw(debugMode)
        vdecoration?.setNumberOfColumns(style.getNumberOfColumns())
        hdecoration?.setValue(TWXPixelKit.scaledPixel(verticalSpacing.toFloat(), context))
        hdecoration?.setDraw(debugMode)
        hdecoration?.setNumberOfColumns(style.getNumberOfColumns())

        // Stored last so the next call compares its scroll direction against this style.
        this.style = style
    }


    // endregion

    // region Configure TWXCollectionView with data
    fun configureWithCollection(context: Context?, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?,
                                listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener: TWXWebViewListener,
                                isFullReloadNeeded: Boolean) {

        // isFullReloadNeeded discards the old adapter and its data; otherwise the existing adapter
        // is reused and only receives new data.
        if (adapter == null || isFullReloadNeeded) {
            adapter = TWXCollectionViewLayoutAdapter(tag, project, context, listener, twxWebViewListener, launcher)
            layout.setAdapter(adapter)
        }

        emptyView?.configureWithCollection(project, style)

        setLayoutManager(context, style)

        // A null project falls back to an empty string rather than skipping the update.
        val entitlementToken = project?.getEntitlementToken() ?: ""
        (adapter as TWXCollectionViewLayoutAdapter).updateCollectionAndStyle(collection, style, entitlementToken)
    }

    /**
     * Unlike the other configure methods this does not set up the empty view; with a null
     * contentItem only the style is applied.
     */
    fun updateContentItemInCollection(context: Context?, project: TWXProject?, contentItem: TWXContentItem?, style: TWXCollectionStyle?, listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener: TWXWebViewListener) {

        if (this.adapter == null) {
            adapter = TWXCollectionViewLayoutAdapter(tag, project, context, listener, twxWebViewListener, launcher)
            layout.setAdapter(adapter)
        }

        setLayoutManager(context, style)

        contentItem?.let { (adapter as TWXCollectionViewLayoutAdapter).updateContentItem(it) }

    }

    // endregion


    fun configureWithDownloadedCollections(context: Context?, project: TWXProject, style: TWXCollectionStyle?,
                                           cellStyle: TWXIStyle?,
                                           listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener:
                                           TWXWebViewListener) {
        // The adapter is created once; later calls reuse it, with the listeners passed on the
        // first call.
        if (adapter == null) {
            adapter = TWXDownloadCollectionsViewLayoutAdapter(tag, project, context, listener, twxWebViewListener, launcher)
            layout.setAdapter(adapter)
        }

        emptyView?.configureWithCollection(project, style)

        setLayoutManager(context, style)

        (adapter as TWXDownloadCollectionsViewLayoutAdapter).updateCollectionAndStyle(style, cellStyle, project.getEntitlementToken(), object : TWXCallbackCompletion {
            override fun complete(error: String?) {
                // Posting to the main looper keeps the view changes on the UI thread whatever
                // thread calls complete.
                Handler(Looper.getMainLooper()).post{
                    hideLoading()

                    // The match ignores case, so "nothing downloaded" also shows the empty panel;
                    // a null error never matches and leaves it hidden.
                    if (error.equals("NOTHING DOWNLOADED", true)) {
                        displayEmptyView()
                        configureWithErrorTopMessage(R.string.contentitems_nothing_downloaded)
                    }
                }
            }
        })
    }


    fun configureWithFreeCollections(context: Context?, project: TWXProject, style: TWXCollectionStyle?,
                                     cellStyle: TWXIStyle?,
                                     listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener:
                                     TWXWebViewListener) {
        if (this.adapter == null) {
            adapter = TWXFreeCollectionsViewLayoutAdapter(tag, project, context, listener, twxWebViewListener, launcher)
            layout.setAdapter(adapter)
        }

        emptyView?.configureWithCollection(project, style)

        setLayoutManager(context, style)

        (adapter as TWXFreeCollectionsViewLayoutAdapter).updateCollectionAndStyle(style, cellStyle, project.getEntitlementToken(), object : TWXCallbackCompletion {
            override fun complete(error: String?) {
                Handler(Looper.getMainLooper()).post{
                    hideLoading()

                    // Same flow as the download case, but keyed on "NOTHING FREE" and showing the
                    // nothing-found message.
                    if (error.equals("NOTHING FREE", true)) {
                        displayEmptyView()
                        configureWithErrorTopMessage(R.string.contentitems_nothing_found)
                    }
                }
            }
        })
    }

    fun setUpEmptyView(project: TWXProject?, style: TWXCollectionStyle?) {
        emptyView?.configureWithCollection(project, style)
    }

    fun displayEmptyView() {
        emptyView?.setVisibility(View.VISIBLE)
    }

    /**
     * callback is handed only to a newly created search adapter, so later searches on this view
     * keep the callback from the first one.
     */
    fun search(context: Context?, style: TWXCollectionStyle?, project: TWXProject?, cellStyle: TWXIStyle?, searchQuery: String?, listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener: TWXWebViewListener, callback: TWXCallback) {
        if (adapter == null) {
            adapter = TWXSearchViewLayoutAdapter(tag, project, context, listener, twxWebViewListener, launcher, callback)
            layout.setAdapter(adapter)
        }

        emptyView?.configureWithCollection(project, style)

        setLayoutManager(context, style)

        (adapter as TWXSearchViewLayoutAdapter).search(style, cellStyle, searchQuery)
    }

    /**
     * A pending scroll target, consumed and reset to 0 by onSizeResize once a non-empty list is
     * loaded.
     */
    private var currentItem:Int = 0


    fun setCurrentItem(currentItem:Int) {
        this.currentItem = currentItem
    }

    /**
     * Reads the live position rather than the stored field: the adapter position of the child at
     * index 0, or 0 when there are no children or no layout manager.
     */
    fun getCurrentItem():Int {
        if (layout.childCount > 0) {
            val child = layout.getChildAt(0)
            val manager = layout.layoutManager
            if (manager != null) {
                return manager.getPosition(child)
            }
        }

        return 0
    }

    fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideLoading() {
        // GONE, so the spinner takes no space, unlike the list and empty view, which are made
        // INVISIBLE.
        progressBar.visibility = View.GONE
    }

    /**
     * While listLoaded is false nothing changes in either branch, so the spinner stays up until
     * the list is reported loaded.
     */
    fun onSizeResize(count: Int, listLoaded: Boolean) {
        if (count > 0) {
            if (!listLoaded) {
                return
            }
            layout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            emptyView?.setVisibility(View.INVISIBLE)
            // Only a positive pending target scrolls; also runs after scrollToPosition and resets
            // the target so it is applied once.
            if (currentItem > 0) layout.scrollToPosition(currentItem).also { currentItem = 0 }
        } else {
            if (!listLoaded) {
                return
            }
            // With a loaded but empty list the empty panel replaces the list.
            layout.visibility = View.INVISIBLE
            progressBar.visibility = View.GONE
            emptyView?.setVisibility(View.VISIBLE)
        }
    }

    fun getLayout(): RecyclerView? { return this.layout }

    /**
     * Re-reads the debug flag so the dividers start or stop drawing before the adapter refreshes.
     */
    fun refresh() {
        val showDebugInfo = (activity as? TWXBaseCollectionActivity)?.isShowDebugInfo ?: false

        hdecoration?.setDraw(showDebugInfo)
        vdecoration?.setDraw(showDebugInfo)

        adapter?.refresh()
    }

}
