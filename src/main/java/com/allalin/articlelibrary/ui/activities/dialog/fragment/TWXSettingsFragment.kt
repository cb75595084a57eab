/*
 * Builds the settings screen from its data binding layout and attaches a TWXSettingsViewModel only
 * when the fragment was given arguments. It sets the switcher title to the settings string in both
 * onAttach and onCreateView.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.databinding.LayoutSettingsBinding
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXSettingsViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

class TWXSettingsFragment : TWXBaseFragment() {

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		super.onCreateView(inflater, container, savedInstanceState)
		val binding = LayoutSettingsBinding.inflate(inflater, container, false)

		if (arguments != null) {
			binding.vm =
				TWXSettingsViewModel(project, collection, contentItem, activity, activity as TWXFragmentSwitcher?)
		}
		// The title is set here as well as in onAttach, so it is applied again each time the view
		// is recreated, not only on the first attach.
		switcher?.updateTitle(getString(R.string.settings_title))
		return binding.root
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		switcher?.updateTitle(getString(R.string.settings_title))
	}
}
