/*
 * Paywall screen. After the base class has read its arguments, it picks the screen title from the
 * content item, the collection or the project according to the paywall type. It then builds a
 * TWXPaywallViewModel that is bound to the inflated layout. onAttach sets the title again when the
 * fragment is attached, and menu item 103 opens settings through the view model.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.databinding.LayoutPaywallBinding
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXPaywallViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

class TWXPaywallFragment : TWXBaseFragment()
{
    /**
     * 1 is the content item paywall and 0 the collection paywall; -1 means the argument was
     * absent.
     */
    private var paywallType: Int = 0
    private var viewModel: TWXPaywallViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = LayoutPaywallBinding.inflate(inflater, container, false)

        if (arguments != null)
        {
            this.paywallType = requireArguments().getInt("paywall_type", -1)

            // 1: content item paywall, 0: collection paywall
            if (this.paywallType == 1 && this.contentItem != null)
            {
                // A purchase title, when set, takes precedence over the plain title.
                if (this.contentItem!!.purchaseTitle != null)
                    this.switcher!!.updateTitle(this.contentItem!!.purchaseTitle)
                else
                    this.switcher!!.updateTitle(this.contentItem!!.title)
            }
            else if (this.paywallType == 0 && this.collection != null)
            {
                if (this.collection!!.purchaseTitle != null)
                    this.switcher!!.updateTitle(this.collection!!.purchaseTitle)
                else
                    this.switcher!!.updateTitle(this.collection!!.title)
            }
            else
                this.switcher!!.updateTitle(this.project!!.title)

            val customArguments = requireArguments().getBundle("custom")
            // The custom bundle is only consulted when the top-level key is missing, and getInt
            // gives 0 (collection paywall) if it lacks the key. The title above was already chosen
            // with -1, so it came from the project.
            if (this.paywallType == -1 && customArguments != null)
                this.paywallType = customArguments.getInt("paywall_type")

            // The restore button is shown unless the custom bundle explicitly sets the flag to
            // false.
            val displayRestoreButton = customArguments?.getBoolean("displayPaywallRestoreButton", true) ?: true
            val switcher = activity as TWXFragmentSwitcher?
            this.viewModel = TWXPaywallViewModel(this.project!!, this.collection, this.contentItem, this.paywallType, displayRestoreButton, getActivity()!!, switcher!!)
            binding.vm = viewModel
        }

        return binding.root
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // onAttach runs before onCreateView, so on the first attach switcher is still null and
        // nothing happens. Later attaches use the plain title, not the purchase title.
        if (this.switcher != null)
        {
            if (this.paywallType == 1 && this.contentItem != null)
                this.switcher!!.updateTitle(this.contentItem!!.title)
            else if (this.paywallType == 0 && this.collection != null)
                this.switcher!!.updateTitle(this.collection!!.title)
            else
                this.switcher!!.updateTitle(this.project!!.title)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == 103)
        {
            this.viewModel!!.goToSettings()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
