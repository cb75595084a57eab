package com.allalin.articlelibrary.ui.collection.base.decoration

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows, in debug mode, the gaps the layout leaves between cells: a band of [value] px after each
 * cell, to its right (HORIZONTAL) or below it (VERTICAL). Cells in the last of the
 * numberOfColumns columns get no band to their right.
 */
class TWXItemDivider(private val orientation: Int, private var value: Int, color: Int, private var draw: Boolean) :
    RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }
    private var numberOfColumns = 1

    fun setValue(value: Int) {
        this.value = value
    }

    fun setDraw(draw: Boolean) {
        this.draw = draw
    }

    fun setNumberOfColumns(numberOfColumns: Int) {
        // The count is kept at least 1, so the column width below never divides by zero.
        this.numberOfColumns = maxOf(1, numberOfColumns)
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!draw || value <= 0) return
        // For example, a width of 1080 with 3 columns gives 360. A child whose left is 720 falls
        // in column 2, the last column, and gets no band.
        val columnWidth = parent.width / numberOfColumns
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == RecyclerView.HORIZONTAL) {
                // When columnWidth is 0 (a list narrower than its column count), every child gets
                // a band.
                if (columnWidth > 0 && child.left / columnWidth >= numberOfColumns - 1) continue
                canvas.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + value).toFloat(), child.bottom.toFloat(), paint)
            } else {
                canvas.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + value).toFloat(), paint)
            }
        }
    }
}
