package com.allalin.articlelibrary.ui.collection.base.viewholders

import android.content.Context
import android.view.View
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

/** An empty cell for a row that has no usable style. */
class TWXErrorViewHolder(view: View, context: Context) : TWXBaseViewHolder<View>(context, view)
