/*
 * Abstract base for the dialog fragments. In onCreateView it takes the host activity as a
 * TWXFragmentSwitcher and reads the project, collection and content item from the arguments.
 * Subclasses call super.onCreateView first so these fields are set before they inflate their own
 * view. It also supplies default menu, back and save hooks, plus a web view listener that reads
 * and writes custom variables for the current project and can force the host screen to reload.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

abstract class TWXBaseFragment : Fragment()
{
    var project: TWXProject? = null
    var collection: TWXCollection? = null
    var contentItem: TWXContentItem? = null

    var switcher: TWXFragmentSwitcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The cast throws if the host activity does not implement TWXFragmentSwitcher, and it
        // gives null when there is no activity.
        switcher = activity as TWXFragmentSwitcher?
        project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments()
                .getParcelable("project", TWXProject::class.java)
        else requireArguments().getParcelable("project")
        // On API 33 and later the typed getParcelable overload is used, and older versions use the
        // untyped one. requireArguments throws without an arguments bundle, while a missing key
        // just leaves the field null.
        collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments()
                .getParcelable("collection", TWXCollection::class.java)
        else requireArguments().getParcelable("collection")
        contentItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments()
                .getParcelable("contentItem", TWXContentItem::class.java)
        else requireArguments().getParcelable("contentItem")
        // No view of its own; subclasses inflate and return theirs.
        return null
    }

    /**
     * By default no menu item is handled, so overrides fall back here for ids they don't know.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem) = false

    /**
     * Defaults for subclasses to override: false means the back press is not consumed, and null
     * means there is no extra state to save.
     */
    open fun onBackPressed() = false
    open fun onSaveInstanceStateParent(): Bundle? = null

    /**
     * Both callbacks use project!!, so a call before onCreateView has set project throws inside
     * the try and is only logged.
     */
    val twxWebViewListener = object : TWXWebViewListener
    {
        override fun onGetCustomVars(url: String, webView: WebView, context: Context)
        {
            try
            {
                val uri = Uri.parse(url)
                TWXJavaScriptKit.runGetCustomVars(context, uri, webView, project!!)
            }
            catch (exception: Exception)
            {
                TWXLogger.error(exception)
            }
        }

        override fun onSetCustomVars(url: String, context: Context)
        {
            var reload = false
            try
            {
                val uri = Uri.parse(url)
                // process returns whether the page must be reloaded after the variables change.
                reload = TWXCustomVars.getInstance().process(context, uri, project!!.id)
            }
            catch (exception: Exception)
            {
                TWXLogger.error(exception)
                // Any failure forces a reload, as if the variables had changed.
                reload = true
            }

            if (reload)
            {
                // Only these two activity types are reloaded; any other context leaves the reload
                // flag unused.
                if (context is TWXBrowseCollectionActivity)
                {
                    context.forceFullReloadWithHUD()
                }
                else if (context is TWXDetailCollectionActivity)
                {
                    context.forceFullReloadWithHUD()

                }
            }

        }
    }
}
