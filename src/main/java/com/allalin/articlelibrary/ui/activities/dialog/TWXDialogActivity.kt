/*
 * Shows one dialog fragment at a time in the activity's content area, picked by a numeric id, and
 * turns back, up and fragment-driven closes into a result message for the opener. onCreate shows
 * the start fragment once; switchFragment gives each fragment a copy of the intent extras plus a
 * "custom" bundle; the back callback asks the fragment first, then the back stack, then finishes.
 * currentFragment is looked up in the fragment manager on every access instead of being held in a
 * field.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXBaseFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXPaywallFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXReportAProblemFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXWebFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * Hosts the dialog fragments (settings, report a problem, login, paywall, web page). The intent
 * carries ARG_START_FRAGMENT_ID, project/collection/contentItem, paywall_type and
 * default_back_action: the message returned when back leaves the first fragment (2 just back,
 * 3 finish, for a paywall that may not be closed).
 */
class TWXDialogActivity : AppCompatActivity(), TWXFragmentSwitcher {
    /**
     * Right after a commit this can still return the previous fragment until pending transactions
     * run, which is why onCreateOptionsMenu executes them first.
     */
    private val currentFragment get() = supportFragmentManager.findFragmentById(android.R.id.content) as TWXBaseFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores the shown fragment and its back stack
        // itself; switching again here would replace it and push an extra back-stack entry.
        if (savedInstanceState == null) {
            // A missing id falls back to 0, the settings fragment; the tag becomes e.g. "start_4"
            // for a paywall.
            val id = intent.getIntExtra("ARG_START_FRAGMENT_ID", 0)
            switchFragment(id, "start_$id", null)
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A fragment returning true has consumed back. Otherwise one level is popped, and
                // from the first fragment the activity finishes with default_back_action, or
                // MESSAGE_JUST_BACK when that extra is absent.
                if (currentFragment?.onBackPressed() == true) return
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                    // Menu items depend on which fragment is shown, so the menu is rebuilt after
                    // the pop.
                    invalidateOptionsMenu()
                } else {
                    TWXActivityKit.finishWithMessage(intent.getIntExtra("default_back_action", TWXActivityKit.MESSAGE_JUST_BACK), this@TWXDialogActivity)
                }
            }
        })
    }

    override fun updateTitle(title: String?) {
        this.title = title
    }

    override fun switchFragment(id: Int, tag: String, args: Bundle?) {
        // Any id other than 0, 1, 2, 4 or 5 returns without changing anything. Ids 2 and 5 both
        // build a web fragment, but only 2 sets its URL here.
        val fragment = when (id) {
            0 -> TWXSettingsFragment()
            1 -> TWXReportAProblemFragment()
            2 -> TWXWebFragment()
            4 -> TWXPaywallFragment()
            5 -> TWXWebFragment()
            else -> return
        }
        // Null args become an empty bundle, so "custom" is always present.
        val custom = args ?: Bundle()
        // For id 2 the project's entitlementsUrl replaces any "url.webview" the caller passed.
        if (id == 2) {
            @Suppress("DEPRECATION")
            custom.putString("url.webview", intent.getParcelableExtra<TWXProject>("project")?.entitlementsUrl)
        }
        // Each fragment gets its own copy of the extras (project, collection, paywall_type and so
        // on), with the custom bundle nested under "custom".
        fragment.arguments = Bundle(intent.extras ?: Bundle()).apply { putBundle("custom", custom) }
        val transaction = supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, tag)
        // The first fragment stays off the back stack, so back from it reaches the finish branch.
        // Every later fragment is pushed, so back returns to the one before.
        if (currentFragment != null) transaction.addToBackStack(tag)
        transaction.commit()
        invalidateOptionsMenu()
    }

    /**
     * Closes the dialog with a refresh message, so the opener reloads what was bought or restored.
     */
    override fun dismissSelf(tag: String) {
        // The tag is not used; every caller gets the same refresh result.
        TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_REFRESH, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportFragmentManager.executePendingTransactions()
        // The paywall gets item 103 in the overflow and the report form gets item 102 always on
        // the bar. The fragment handles both through onOptionsItemSelected.
        when (currentFragment) {
            is TWXPaywallFragment -> menu.add(Menu.NONE, 103, Menu.NONE, R.string.settings_title)
            is TWXReportAProblemFragment -> menu.add(Menu.NONE, 102, Menu.NONE, R.string.report_a_problem_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through the same back callback, so up and back act the same.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        // The fragment sees the item first; the framework default runs only when the fragment does
        // not handle it.
        return currentFragment?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    /**
     * The report form's input goes into its arguments, which it reads back when it is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Arguments are kept with the fragment across recreation. A null result from the fragment
        // leaves them unchanged.
        currentFragment?.let { fragment ->
            fragment.onSaveInstanceStateParent()?.let { fragment.requireArguments().putBundle("FRAGMENT_SAVED_INSTANCE", it) }
        }
        super.onSaveInstanceState(outState)
    }
}
