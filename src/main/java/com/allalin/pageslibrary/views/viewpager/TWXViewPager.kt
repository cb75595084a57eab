package com.allalin.pageslibrary.views.viewpager

import android.content.Context
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * Base class wrapping a ViewPager2
 * Contains the methods needed to handle its behaviour
 *
 * @param context the context used to create the ViewPager2
 * @param orientation ORIENTATION_HORIZONTAL or ORIENTATION_VERTICAL
 */
@Suppress("unused")
abstract class TWXViewPager constructor(context: Context, @Orientation orientation: Int = ORIENTATION_HORIZONTAL) {
    companion object {
        const val ORIENTATION_HORIZONTAL = ViewPager2.ORIENTATION_HORIZONTAL
        const val ORIENTATION_VERTICAL = ViewPager2.ORIENTATION_VERTICAL

        /**
         * Lives in the companion object, so one flag is shared by every pager instance. It is
         * cleared after each listener notification.
         */
        private var isScrolledPage: Boolean = false
    }

    @Retention(AnnotationRetention.SOURCE)
    private annotation class Orientation

    /**
     * ORIENTATION_VERTICAL or ORIENTATION_HORIZONTAL
     */
    var orientation: Int = 0
        private set

    /**
     * Paging state
     */
    protected var isPagingEnabled: Boolean = true

    /**
     * -1 means no page has been reported yet, so the first notification passes -1 as lastPage.
     */
    private var lastPage = -1

    /**
     * Allow to register a callback on New Page listener
     */
    var newPageListener: OnNewPageListener? = null

    /**
     * Internal viewPager
     */
    private var viewPager2: ViewPager2? = null

    /**
     * Set the scrolling orientation
     *
     * @param orientation from ORIENTATION_HORIZONTAL or ORIENTATION_VERTICAL
     */
    private fun setOrientation(@Orientation orientation: Int) {
        this.orientation = orientation
        viewPager2!!.orientation = orientation
    }

    init {
        this.viewPager2 = ViewPager2(context)
        viewPager2!!.contentDescription = context.getString(R.string.items_pager)

        // Follow the layout direction of the locale
        viewPager2!!.layoutDirection = View.LAYOUT_DIRECTION_LOCALE

        // Set orientation
        setOrientation(orientation)
        // Input starts enabled, because isPagingEnabled starts as true.
        viewPager2!!.isUserInputEnabled = isPagingEnabled

        // A new page is reported from onPageSelected, once per page change
        viewPager2!!.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                onNewPage(position)
                // notify the observer
                if (newPageListener != null) {
                    newPageListener!!.onNewPage(position, lastPage, isScrolledPage)
                    // The flag is cleared only when a listener is registered.
                    isScrolledPage = false
                }
                // Updated after the notification, so the listener sees the previous position.
                lastPage = position
            }
        })

        // Toggle paging depending on whether the web view scroll has ended
        TWXWebView.setTWXCallbackScrollWebView(object : TWXWebView.TWXCallbackScrollWebView {
            override fun onScrollEnded(isScrollEnded: Boolean) {
                if (isScrollEnded) {
                    enable()
                } else {
                    disable()
                }
            }
        })
    }

    /**
     * Enable paging
     */
    open fun enable() {
        isPagingEnabled = true
        viewPager2?.isUserInputEnabled = true
    }

    /**
     * Disable paging
     */
    open fun disable() {
        isPagingEnabled = false
        viewPager2?.isUserInputEnabled = false
    }

    /**
     * Special method to notify about a new page coming with the actual page number
     * Will be overridden by children to implement specific behaviour
     *
     * @param newPage the actual page
     */
    protected abstract fun onNewPage(newPage: Int)


    fun setCurrentItem(currentItem: Int, smoothScroll: Boolean) {
        // Requires the wrapped pager to exist.
        viewPager2!!.setCurrentItem(currentItem, smoothScroll)
    }

    /**
     * Observer of new page
     */
    fun interface OnNewPageListener {
        fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean)
    }

    /**
     * Notified when the ViewPager2 gets disabled or enabled
     */
    fun interface OnViewPager2Listener {
        fun onViewPager2Disable(isViewPager2Disable: Boolean)
    }

    val pageViewer2: ViewPager2?
        get() = viewPager2

    fun setViewPager2(viewPager2: ViewPager2) {
        // Replaces the wrapped pager. The page callback, orientation and content description set
        // in init stay on the previous instance.
        this.viewPager2 = viewPager2
    }
}
