/*
 * Binds the report form to a TWXReportAProblemViewModel: assigning vm runs bind. bind seeds the
 * three text fields, hands their errors and input listeners to the view model's static helpers,
 * and follows the call's error and loading state. The view model owns every value; the binding
 * keeps only view references and the last vm.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ObservableField
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXReportAProblemViewModel
import com.google.android.material.textfield.TextInputEditText

/**
 * Binding of layout_report_a_problem (variable vm), written by hand: each field shows its value,
 * its error (app:error) and feeds its listener (app:inputListener). The support id is asked of
 * reviewers only.
 */
class LayoutReportAProblemBinding private constructor(val root: View) {
    val email: TextInputEditText = root.findViewById(R.id.report_email)
    val supportId: TextInputEditText = root.findViewById(R.id.report_support_id)
    val description: TextInputEditText = root.findViewById(R.id.report_description)
    val callError: TextView = root.findViewById(R.id.report_call_error)
    val loading: ProgressBar = root.findViewById(R.id.report_loading)

    var vm: TWXReportAProblemViewModel? = null
        set(value) {
            field = value
            value?.let { bind(it) }
        }

    private fun bindField(editText: TextInputEditText, value: ObservableField<String>, error: ObservableField<String>) {
        // The current value is copied in once; later changes to value are not observed here, only
        // changes to error are.
        editText.setText(value.get())
        error.observe { TWXReportAProblemViewModel.setError(editText, error.get()) }
    }

    private fun bind(vm: TWXReportAProblemViewModel) {
        bindField(email, vm.email, vm.emailError)
        bindField(supportId, vm.supportId, vm.supportIdError)
        bindField(description, vm.description, vm.descriptionError)
        TWXReportAProblemViewModel.setInputListener(email, vm.getEmailListener())
        TWXReportAProblemViewModel.setInputListener(supportId, vm.getSupportIdListener())
        TWXReportAProblemViewModel.setInputListener(description, vm.getDescriptionListener())
        // isReviewer is read once at bind time and not observed, so a later change does not show
        // or hide the field.
        supportId.showIf(vm.isReviewer())
        vm.callError.observe {
            callError.text = vm.callError.get()
            callError.showIf(vm.callError.get() != null)
        }
        vm.callLoading.observe { loading.showIf(vm.callLoading.get()) }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutReportAProblemBinding =
            LayoutReportAProblemBinding(inflater.inflate(R.layout.layout_report_a_problem, null, false))
    }
}
