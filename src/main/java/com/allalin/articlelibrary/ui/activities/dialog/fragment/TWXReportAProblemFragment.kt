/*
 * Report-a-problem screen. onCreateView sets the title and builds a TWXReportAProblemViewModel,
 * either fresh with the last email stored in preferences or from a saved bundle found in the
 * arguments. onSaveInstanceStateParent writes the email, support id and description under the same
 * keys that onCreateView reads back. Menu item 102 sends the report through the view model.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.LayoutReportAProblemBinding
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXReportAProblemViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

class TWXReportAProblemFragment : TWXBaseFragment()
{
    /**
     * These keys must match between onSaveInstanceStateParent and the restore in onCreateView.
     */
    companion object
    {
        private const val SAVED_STATE_EMAIL = "email"
        private const val SAVED_STATE_SUPPORT_ID = "supportId"
        private const val SAVED_STATE_PROBLEM_DESCRIPTION = "problemDescription"
    }

    private var viewModel: TWXReportAProblemViewModel? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == 102)
        {
            this.viewModel!!.sendProblemReport()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        // switcher!! throws if the host activity is not a TWXFragmentSwitcher.
        this.switcher!!.updateTitle(getString(R.string.report_a_problem_title))

        // Inflated with the fragment's own inflater and without the container.
        val binding = LayoutReportAProblemBinding.inflate(layoutInflater)
        if (arguments != null)
        {
            // Restored state comes from the arguments under FRAGMENT_SAVED_INSTANCE, not from the
            // savedInstanceState parameter.
            val savedInstance = requireArguments().getBundle("FRAGMENT_SAVED_INSTANCE")
            this.viewModel = if (savedInstance == null)
                // Without a stored last email the field starts empty.
                TWXReportAProblemViewModel(this.project, activity, TWXPreferences.lastReportAProblemEmail(requireContext()) ?: "", null, null, activity as TWXFragmentSwitcher?)
            else
            {
                // Bundle.getString returns the stored-email default when the key is missing or
                // null, and "" is used when both are null. The support id and description stay
                // null if they were never saved.
                TWXReportAProblemViewModel(this.project, activity,
                        savedInstance.getString(SAVED_STATE_EMAIL, TWXPreferences.lastReportAProblemEmail(requireContext())) ?: "",
                        savedInstance.getString(SAVED_STATE_SUPPORT_ID),
                        savedInstance.getString(SAVED_STATE_PROBLEM_DESCRIPTION),
                        activity as TWXFragmentSwitcher?)
            }
            // The callback is added each time the view is created, on the view model built just
            // above.
            this.viewModel!!.callLoading.addOnPropertyChangedCallback(ReportAProblemLoadingCallback())
            binding.vm = this.viewModel
        }

        return binding.root
    }

    override fun onSaveInstanceStateParent(): Bundle?
    {
        return Bundle().apply {
            // viewModel!! throws if this is called before onCreateView has built the view model,
            // or when there were no arguments.
            putString(SAVED_STATE_EMAIL, this@TWXReportAProblemFragment.viewModel!!.email.get())
            putString(SAVED_STATE_SUPPORT_ID, this@TWXReportAProblemFragment.viewModel!!.supportId.get())
            putString(SAVED_STATE_PROBLEM_DESCRIPTION, this@TWXReportAProblemFragment.viewModel!!.description.get())
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // As with the paywall, switcher is still null on the first attach because it is only set
        // in onCreateView.
        if (this.switcher != null)
            this.switcher!!.updateTitle(getString(R.string.report_a_problem_title))
    }

}
