package com.allalin.articlelibrary.ui.activities.base

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/** The screen behind the action-bar items that TWXActivityKit.onOptionsItemSelected handles. */
interface TWXMenuItemsClickListener {
    fun onDetailPageHideTOC()
    fun onDetailPageToggleTOC()
    /**
     * Takes an ActivityResultLauncher, so the calling screen must have registered one.
     */
    fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>)
}
