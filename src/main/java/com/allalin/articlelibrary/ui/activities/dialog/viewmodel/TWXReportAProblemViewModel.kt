package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ReportProblemCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * activity and switcher are asserted non-null here, so passing null for either throws at
 * construction time rather than later.
 */
class TWXReportAProblemViewModel(project: TWXProject?,
                                 activity: Activity?,
                                 email: String,
                                 supportId: String?,
                                 description: String?,
                                 switcher: TWXFragmentSwitcher?
) : TWXBaseFragmentViewModel<Fragment>(project, activity!!, switcher!!) {

    val email = ObservableField<String>()
    val emailError = ObservableField<String>()
    val supportId = ObservableField<String>()
    val supportIdError = ObservableField<String>()
    val description = ObservableField<String>()
    val descriptionError = ObservableField<String>()
    val callError = ObservableField<String>()
    /**
     * Set to true just before the report request starts and back to false when it answers, so the
     * view can show a progress indicator while the call is pending.
     */
    val callLoading = ObservableBoolean(false)
    private var isReportPressed = true

    /**
     * Prefills the fields. email is non-null at this point, while supportId and description may
     * start out null.
     */
    init {
        this.email.set(email)
        this.supportId.set(supportId)
        this.description.set(description)
    }

    fun getEmailListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            /**
             * Every keystroke is copied into the observable field, so the check methods always
             * read the text currently in the input.
             */
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { email.set(s.toString()) }
            override fun afterTextChanged(s: Editable) { }
        }
    }

    fun getSupportIdListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { supportId.set(s.toString()) }
            override fun afterTextChanged(s: Editable) { }
        }
    }

    fun getDescriptionListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { description.set(s.toString()) }
            override fun afterTextChanged(s: Editable) { }
        }
    }

    /**
     * The checks are joined with the non-short-circuit `or`, so each one runs even after an
     * earlier one fails. That lets every invalid field show its error at once instead of only the
     * first. The support id is only checked for reviewers.
     */
    fun sendProblemReport() {
        isReportPressed = true

        // Validate the input fields
        if (isReviewer()) {
            // Also check the support id for the reviewers
            if (!checkEmailInput() or !checkSupportIdInput() or !checkDescriptionInput()) return
        } else {
            // Only check the email address and description for regular users
            if (!checkEmailInput() or !checkDescriptionInput()) return
        }

        // Remember the email address
        TWXLogger.info("Reporting a problem: ${email.get()}")
        // The address is stored before the request is sent, so it is kept even if the call fails.
        TWXPreferences.setLastReportAProblemEmail(email.get()!!, activity)

        // Send the report a problem
        callLoading.set(true)
        // Passes the current field values. For non-reviewers, supportId was never validated and
        // may be null or any text.
        ReportProblemCalls.reportAProblem(activity, project.get(), email.get(), description.get(), supportId.get(), object : TWXRetroCallback<Void>() {
            /**
             * The method that handles the server her response. In here you can
             * react on the response of the server.
             *
             * @param code The status code of the server.
             * @param body The body of the server her response.
             */
            override fun onResponse(code: Int, body: Void?) {
                // Don't show the loading circle anymore
                callLoading.set(false)

                // Show the success message
                TWXAlerter.showMessage(null, getString(R.string.report_a_problem_thanks), getString(R.string.close_button),
                        activity, ReportThanksCallback(this@TWXReportAProblemViewModel))

                // Call the super method
                super.onResponse(code, body)
            }

            /**
             * The method that handles the server its thrown exceptions.
             *
             * @param exception The exception that is thrown by the server.
             */
            override fun onFailure(exception: Throwable?) {
                // Show the error parts
                callLoading.set(false)
                callError.set(exception!!.message)

                // Call the super method
                super.onFailure(exception)
            }
        })
    }

    /**
     * Everything related to the support ticket id input check will be handled
     * in this method.
     *
     * @return True if the support ticket id is correct, false if not.
     */
    private fun checkSupportIdInput(): Boolean {
        // A null value means the field was never filled. It is rejected with the error set right
        // away, whatever the length rules below say.
        val supportIdString = supportId.get()

        // Check if we have a support ticket id
        if (supportIdString == null) {
            // Set the default error value
            supportIdError.set(getString(R.string.report_a_problem_support_ticket_id))

            // Return simple that the support ticket id is invalid
            return false
        }

        // Check if the support ticket id has at least 4 characters
        var isValid = supportIdString.length >= 4

        // Loop through all the characters to check if they numbers
        if (isValid) {
            // Only the ASCII digits '0' to '9' are accepted. For example, "1234" and "00012" pass,
            // while "123" (too short) and "12a4" fail.
            for (i in 0 until supportIdString.length) {
                // Get the character at the index position
                val c = supportIdString[i]

                // Check if the character is a number
                if (c < '0' || c > '9') {
                    // This character is not a number
                    isValid = false

                    // Skip to the next character
                    continue
                }
            }
        }

        // Change to error text, check if the button has been pressed
        if (isReportPressed || supportIdString.length > 1) {
            // Check of the string length
            if (isValid) supportIdError.set(null)
            else supportIdError.set(getString(R.string.report_a_problem_support_ticket_id))
        } else supportIdError.set(null)

        // Return if the support ticket id is correct
        return isValid
    }

    /**
     * Everything related to the description input check will be handled
     * in this method.
     *
     * @return True if the description is correct, false if not.
     */
    private fun checkDescriptionInput(): Boolean {
        // The only rule is a minimum length of 4 characters. "abcd" passes and "abc" fails.
        // Whitespace counts, so "    " passes.
        val descriptionString = description.get()

        // Check if we have a description
        if (descriptionString == null) {
            // Set the default error value
            descriptionError.set(getString(R.string.report_a_problem_error_description_empty))

            // Return simple that the description is invalid
            return false
        }

        // Check if the description has at least 4 characters
        val isValid = descriptionString.length >= 4

        // Change to error text, check if the button has been pressed
        if (isReportPressed || descriptionString.length > 1) {
            // Check of the string length
            if (isValid) descriptionError.set(null)
            else descriptionError.set(getString(R.string.report_a_problem_error_description_empty))
        } else descriptionError.set(null)

        // Return if the description is correct
        return isValid
    }

    /**
     * Everything related to the email address input check will be handled
     * in this method.
     *
     * @return True if the email address is correct, false if not.
     */
    private fun checkEmailInput(): Boolean {
        val emailString = email.get()

        // Check if we have a email address
        if (emailString == null) {
            // Set the default error value
            emailError.set(getString(R.string.report_a_problem_error_email_address_invalid))

            // Return simple that the email address is invalid
            return false
        }

        // Get if the email input is correct
        val isValid = Patterns.EMAIL_ADDRESS.matcher(emailString).matches()

        // Change to error text, check if the button has been pressed
        if (isReportPressed || emailString.length > 1) {
            // Check of the string length
            if (isValid) emailError.set(null)
            else emailError.set(getString(R.string.report_a_problem_error_email_address_invalid))
        } else emailError.set(null)

        // Return if the email address is correct
        return isValid
    }

    /**
     * A static class that handles some edittext its functionality.
     */
    companion object {
        /**
         * Binding adapter for the "error" attribute. A null value clears the error shown on the
         * field, and a string shows that message.
         */
        @JvmStatic
        @BindingAdapter("error")
        fun setError(editText: TextInputEditText, error: String?) {
            // Apply the error to the editText
            editText.error = error
        }

        /**
         * Binding adapter for the "inputListener" attribute. addTextChangedListener adds a watcher
         * and keeps existing ones, so each new binding of a different watcher stacks another
         * listener on the same field.
         */
        @JvmStatic
        @BindingAdapter("inputListener")
        fun setInputListener(editText: TextInputEditText, textWatcher: TextWatcher?) {
            // Add the text edit listener
            editText.addTextChangedListener(textWatcher)
        }
    }
}
