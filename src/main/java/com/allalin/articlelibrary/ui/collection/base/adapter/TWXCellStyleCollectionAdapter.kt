/*
 * Subclasses call load with a query. The rows are read through TWXDatabaseHelper, wrapped with
 * their collection and the screen's cell style, and passed to processContentItems. When
 * preparingContentItemsAreDone comes back, the items are set and the calculator places them on the
 * grid. The listener is then told to reload or given the new size, and onLoaded reports the count.
 * The constructor turns each nullable argument into a non-null one with !!, so a null tag,
 * project, context or listener throws.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.browse.calculator.TWXNewBrowseCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * The lists that gather items from across the project (downloads, library, search): every row is
 * drawn with the one cell style of the screen, and each list says when it is laid out.
 */
abstract class TWXCellStyleCollectionAdapter(
    tag: String?,
    project: TWXProject?,
    context: Context?,
    listener: CollectionAdapterListener?,
    twxWebViewListener: TWXWebViewListener,
    launcher: ActivityResultLauncher<Intent>
) : TWXBaseCollectionAdapter(tag!!, project!!, context!!, listener!!, twxWebViewListener, launcher) {

    private var style: TWXCollectionStyle? = null
    private var cellStyle: TWXIStyle? = null
    private var calculator: TWXNewBrowseCalculator? = null

    /**
     * Returns the same style for every row, whatever the relation.
     */
    override fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle? = cellStyle

    override fun allowWebContent(): Boolean = false

    /** Reads the rows ([rows] gives each item with the collection it stands for) off the main thread, then prices them. */
    protected fun load(style: TWXCollectionStyle?, cellStyle: TWXIStyle?, rows: (TWXDatabase) -> List<Pair<TWXContentItem, TWXCollection?>>) {
        // Stored before the query so that preparingContentItemsAreDone lays out with these values.
        this.style = style
        this.cellStyle = cellStyle
        TWXDatabaseHelper.executeTask(context, object : RoomExecutor {
            override fun execute(database: TWXDatabase?) {
                // Fonts are read in the same task, before the rows are processed.
                fonts = database!!.fontsDao()!!.all
                processContentItems(rows(database).map { (item, collection) ->
                    TWXContentItemWithRelation().apply {
                        this.item = item
                        // A null collection gives an empty list, not a null entry.
                        collections = ArrayList(listOfNotNull(collection))
                        // Only a TWXItemStyle is attached. Another TWXIStyle kind leaves itemStyle
                        // empty, so the calculator gives those cells square, one-column sizes.
                        itemStyle = ArrayList(listOfNotNull(cellStyle as? TWXItemStyle))
                    }
                })
            }
        })
    }

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        // Created on the first result and reused for later loads.
        val calculator = calculator ?: TWXNewBrowseCalculator(context).also { calculator = it }
        setItems(ArrayList(contentItems))
        if (contentItems.isNotEmpty()) {
            // Falls back to 1 column and 0 spacing when there is no style.
            calculator.setNumberOfColumns(style?.numberOfColumns ?: 1)
            calculator.setSpacing(TWXPixelKit.scaledPixel((style?.spacingVertical ?: 0.0).toFloat(), context))
            calculator.setManager(recyclerView?.layoutManager as? TWXFreeFlowLayoutManager)
            calculator.setItems(contentItems)
            // start returns false when there is no manager or no size yet (across ≤ 0). In that
            // case the listener is asked to reload instead of being given the new size.
            if (!calculator.start(contentItems.size)) listener.reloadRecyclerView()
            else listener.onNewSize(contentItems.size, true, tag)
        } else listener.onNewSize(0, true, tag)
        // Runs in every branch, including with 0 rows.
        onLoaded(contentItems.size)
    }

    /** Called once the rows are laid out. */
    protected abstract fun onLoaded(count: Int)
}
