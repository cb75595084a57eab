package com.allalin.pageslibrary.viewholders.base

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView holder whose item view is baseView.
 */
open class TWXBaseViewHolder<V : View>(val context: Context, val baseView: V) : RecyclerView.ViewHolder(baseView) {

    /** Called when the item view leaves the window; true when the holder released its content. */
    open fun onUnbind(): Boolean = false
}
