package com.allalin.articlelibrary.ui.collection.browse.calculator

import android.content.Context
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.layoutManager.TWXLayoutData
import kotlin.math.roundToInt

/**
 * Places the cells of a collection on a grid of numberOfColumns columns (rows when the list
 * scrolls horizontally), with spacing px between cells. A cell spans its style's colSpan columns
 * and is rowHeight × rowSpan points long (a square column when the style gives no row height);
 * each goes where its columns end earliest, so shorter cells fill the gaps.
 */
class TWXNewBrowseCalculator(private val context: Context) {

    private var numberOfColumns = 1
    private var spacing = 0
    private var manager: TWXFreeFlowLayoutManager? = null
    private var items: List<TWXContentItemWithRelation> = emptyList()

    fun setNumberOfColumns(numberOfColumns: Int) {
        this.numberOfColumns = maxOf(1, numberOfColumns)
    }

    fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    fun setManager(manager: TWXFreeFlowLayoutManager?) {
        this.manager = manager
    }

    fun setItems(items: List<TWXContentItemWithRelation>) {
        this.items = items
    }

    /** Gives the manager the places of the first [count] cells; false when the list has no size yet. */
    fun start(count: Int): Boolean {
        val manager = manager ?: return false
        val horizontal = manager.canScrollHorizontally()
        val across = if (horizontal) manager.height - manager.spacingTop - manager.spacingBottom
        else manager.width - manager.spacingLeft - manager.spacingRight
        if (across <= 0 || count > items.size) return false
        // For example, across 1000 with spacing 20 and 3 columns gives (1000 - 40) / 3 = 320 per
        // column.
        val cell = (across - spacing * (numberOfColumns - 1)).toDouble() / numberOfColumns
        val ends = DoubleArray(numberOfColumns)
        val data = ArrayList<TWXLayoutData>(count)
        for (i in 0 until count) {
            val style = items[i].itemStyle?.firstOrNull()
            // colSpan is rounded and then clamped to the grid. With 3 columns, 2.6 becomes 3 and 5
            // becomes 3.
            val span = (style?.colSpan?.roundToInt() ?: 1).coerceIn(1, numberOfColumns)
            // rowSpan counts as at least 1, so a row height alone gives a one-row cell.
            val length = if (style != null && style.rowHeight > 0)
                TWXPixelKit.scaledPixel((style.rowHeight * maxOf(1.0, style.rowSpan)).toFloat(), context).toDouble()
            else cell
            var column = 0
            var start = Double.MAX_VALUE
            // The comparison is strict, so on a tie the leftmost column wins.
            for (c in 0..numberOfColumns - span) {
                // A cell that spans several columns starts below the latest end among them, so it
                // overlaps none.
                val s = (c until c + span).maxOf { ends[it] }
                if (s < start) {
                    start = s
                    column = c
                }
            }
            // The stored ends already include the trailing spacing, so the next cell starts one
            // spacing further on.
            for (c in column until column + span) ends[c] = start + length + spacing
            // For example, column 1 with span 2, a cell of 320 and spacing 20 runs from 340 to 340
            // + 640 + 20 = 1000.
            val from = column * (cell + spacing)
            val to = from + span * cell + (span - 1) * spacing
            // An item without an id is keyed by its index as a string.
            val id = items[i].item?.id ?: i.toString()
            // When the list scrolls horizontally, the axes swap: columns become rows and the
            // length runs along x.
            data.add(
                if (horizontal) TWXLayoutData(id, from + manager.spacingTop, to + manager.spacingTop,
                    start + manager.spacingLeft, start + length + manager.spacingLeft, false)
                else TWXLayoutData(id, start + manager.spacingTop, start + length + manager.spacingTop,
                    from + manager.spacingLeft, to + manager.spacingLeft, false)
            )
        }
        manager.layoutData = data
        return true
    }
}
