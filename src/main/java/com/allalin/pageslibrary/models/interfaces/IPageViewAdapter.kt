/*
 * Declares the calls a page view adapter exposes: pause, resume, reset, refreshing pages,
 * comparing a page list, and looking up a view holder by id.
 */
package com.allalin.pageslibrary.models.interfaces

import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

interface IPageViewAdapter {
    fun onPause()
    fun onResume()
    fun areTheSamePages(pages: List<TWXPage?>?): Boolean
    fun getItemViewHolder(id: String): TWXBaseViewHolder<*>?
    fun onReset(animated: Boolean, sender: Any?)
    fun refreshPages(pages: List<TWXPage?>?)
}
