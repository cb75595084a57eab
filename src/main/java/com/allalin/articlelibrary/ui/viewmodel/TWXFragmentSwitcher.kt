package com.allalin.articlelibrary.ui.viewmodel

import android.os.Bundle

/**
 * Host of the dialog fragments: shows another fragment, sets the title, closes the dialog.
 */
interface TWXFragmentSwitcher {
    /**
     * The title may be null.
     */
    fun updateTitle(title: String?)

    /**
     * id: 0 settings, 1 report a problem, 2 login, 4 paywall, 5 web page ("url.webview" in args).
     */
    fun switchFragment(id: Int, tag: String, args: Bundle?)

    fun dismissSelf(tag: String)
}
