/*
 * Holds shared Android activity helpers for the reader: menu ids and result keys, transition
 * options, action-bar and status-bar styling, options-menu buttons, and the code that returns a
 * result to the calling screen. Each finishWith… method first strips the URI grant flags from the
 * activity's own intent. It then passes three gates: caller package, resolved class name and grant
 * flags. Only then does it write MESSAGE_TAG and its extras into that intent and finish. Styling
 * starts at configureWithProject, which uses the project's colours, or the reader defaults when
 * there is no project. The title is set last, after a database lookup when the project names a
 * title font.
 */
package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.articlelibrary.ui.base.TWXCustomTypefaceSpan
import java.util.Locale
import java.util.Timer

object TWXActivityKit {
    /**
     * Menu item ids passed to Menu.add by the install… methods and matched in
     * onOptionsItemSelected. The nine values here differ from one another, so a tap maps to
     * exactly one branch.
     */
    private const val kSettingsMenuId = 0
    const val kShareMenuId: Int = 1
    const val kDebugMenuId: Int = 4
    const val kOfflineMenuId: Int = 5
    private const val kDownloadingMenuId = 12
    const val kHamburgerMenuId: Int = 6
    const val kTocMenuId: Int = 2
    private const val kReloadMenuId = 3
    private const val kCloseMenuId = 16

    /**
     * Request and stack codes exposed to callers. The eight values are distinct from each other.
     */
    const val kReportAProblemRequestCode: Int = 13
    const val kPaywallRequestCode: Int = 7
    const val kEntitlementsRequestCode: Int = 8
    const val kSettingsRequestCode: Int = 9
    const val kDownloadActivityStackCode: Int = 14
    const val kNavigationStackCode: Int = 10
    const val kNotification: Int = 15
    const val kScannerClose: Int = 400

    ///////////////////////////////////////////////////
    /// ANIMATION
    ///////////////////////////////////////////////////
    fun configureTransitions(activity: Activity): ActivityOptionsCompat {
        // Uses the platform fade animations for both entering and leaving, so a screen started
        // with these options cross-fades instead of using the default transition.
        return ActivityOptionsCompat.makeCustomAnimation(
            activity,
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }


    ///////////////////////////////////////////////////
    /// MESSAGES
    ///////////////////////////////////////////////////
    const val MESSAGE_REFRESH: Int = 1
    /**
     * Message codes that the finish helpers write under MESSAGE_TAG. The receiving screen reads
     * that extra to decide what to do. MESSAGE_ERROR stays private and is sent only by
     * finishWithError.
     */
    const val MESSAGE_JUST_BACK: Int = 2
    const val MESSAGE_FINISH: Int = 3
    private const val MESSAGE_ERROR = 4
    const val MESSAGE_GO_TO_ROOT: Int = 5
    const val MESSAGE_GO_TO_SCANNER: Int = 6
    const val MESSAGE_NAVIGATE_UP: Int = 8
    const val MESSAGE_RELOAD_DATA: Int = 9
    const val MESSAGE_TEST_PAYMENT: Int = 11

    // Keys
    const val MESSAGE_TAG: String = "com.allalin.twixlreader.MESSAGE"
    /**
     * Extra keys for the collection, its id and the number of back steps. They share the MESSAGE_
     * prefix with MESSAGE_TAG and are read back by whoever handles the result.
     */
    const val MESSAGE_COLLECTION: String = "com.allalin.twixlreader.COLLECTION"
    const val MESSAGE_COLLECTION_ID: String = "com.allalin.twixlreader.COLLECTION_ID"
    private const val MESSAGE_CONTENT_ITEM = "com.allalin.twixlreader.CONTENT_ITEM"
    const val MESSAGE_NUMBERS_OF_BACK: String =
        "com.allalin.twixlreader.MESSAGE_NUMBERS_OF_BACK"

    // Request code
    const val REQUEST_CODE: String = "REQUEST_CODE"

    /**
     * Does nothing when the activity has no support action bar, so it is harmless on screens
     * without one. showNavigationTools mirrors it.
     */
    fun hideNavigationTools(activity: AppCompatActivity) {
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.hide()
        }
    }

    fun showNavigationTools(activity: AppCompatActivity) {
        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.show()
        }
    }

    /**
     * Asks the input method to show the keyboard for whichever view currently has focus. Any
     * exception is logged and swallowed, so a failed request never crashes the screen.
     */
    fun showKeyboard(activity: AppCompatActivity) {
        try {
            val imm = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.currentFocus, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }


    ///////////////////////////////////////////////////
    /// FINISH SCREENS WITH MESSAGE
    ///////////////////////////////////////////////////
    fun finishWithMessage(
        message: Int,
        activity: Activity,
        collection: TWXCollection?,
        item: TWXContentItem?
    ) {
        // Any exception raised below, such as the !! on a missing intent, is caught and dropped.
        // The screen then stays open and no result is set.
        try {
            // The incoming intent is reused as the result intent. The caller therefore gets back
            // every extra it sent, plus those added here.
            val intent = activity.intent!!
            // Runs before permissionsAreTrusted, so that check sees the intent only after both
            // grant flags have been cleared.
            removeReadWriteFlags(intent)
            // The result is set and the screen finished only when the caller's package equals the
            // reader's app identifier, the intent resolves to a class whose name contains
            // "com.allalin" and no URI grant flag remains; otherwise the screen stays open and
            // nothing is returned.
            if (isProjectPackageNameTrusted(activity)
                && classNameIsTrusted(intent, activity)
                && permissionsAreTrusted(intent)
            ) {
                // The receiver branches on this code. Everything else in the result is payload for
                // that branch.
                intent.putExtra(MESSAGE_TAG, message)

                val bundle = Bundle()
                // The content item is stored even when it is null, whereas the collection is added
                // only when present.
                bundle.putParcelable(MESSAGE_CONTENT_ITEM, item)
                if (collection != null) {
                    bundle.putParcelable(MESSAGE_COLLECTION, collection)
                }
                intent.putExtras(bundle)

                // RESULT_OK is used for every message. What happened is carried by MESSAGE_TAG,
                // not by the result code.
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Same as the collection overload, except it returns only the collection id as a string. A
     * null id is still written under its key.
     */
    fun finishWithMessage(message: Int, activity: Activity, collectionId: String?) {
        try {
            val intent = activity.intent!!
            removeReadWriteFlags(intent)
            if (isProjectPackageNameTrusted(activity)
                && classNameIsTrusted(intent, activity)
                && permissionsAreTrusted(intent)
            ) {
                intent.putExtra(MESSAGE_TAG, message)

                val bundle = Bundle()
                bundle.putString(MESSAGE_COLLECTION_ID, collectionId)
                intent.putExtras(bundle)

                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Sends MESSAGE_NAVIGATE_UP with the number of screens to pop, e.g. 2 to unwind two levels.
     * Unlike the first two overloads, nothing is caught, so an exception propagates to the caller.
     */
    fun finishWithNavigateUp(activity: Activity, numbersOfBack: Int) {
        val intent = activity.intent!!
        removeReadWriteFlags(intent)
        if (isProjectPackageNameTrusted(activity)
            && classNameIsTrusted(intent, activity)
            && permissionsAreTrusted(intent)
        ) {
            intent.putExtra(MESSAGE_TAG, MESSAGE_NAVIGATE_UP)
            intent.putExtra(MESSAGE_NUMBERS_OF_BACK, numbersOfBack)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    /**
     * The simplest form: only the message code is added, so the caller receives its own extras
     * plus MESSAGE_TAG.
     */
    fun finishWithMessage(message: Int, activity: Activity) {
        val intent = activity.intent!!
        removeReadWriteFlags(intent)
        if (isProjectPackageNameTrusted(activity)
            && classNameIsTrusted(intent, activity)
            && permissionsAreTrusted(intent)
        ) {
            intent.putExtra(MESSAGE_TAG, message)

            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    /**
     * Adds the request code under REQUEST_CODE so the receiver can tell which flow finished, even
     * though the Activity result itself always uses RESULT_OK.
     */
    fun finishWithMessage(message: Int, requestCode: Int, activity: Activity) {
        val intent = activity.intent!!
        removeReadWriteFlags(intent)
        if (isProjectPackageNameTrusted(activity)
            && classNameIsTrusted(intent, activity)
            && permissionsAreTrusted(intent)
        ) {
            intent.putExtra(MESSAGE_TAG, message)
            intent.putExtra(REQUEST_CODE, requestCode)

            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    /**
     * Reports an error by setting MESSAGE_TAG to MESSAGE_ERROR and the text under "error". A null
     * message is stored as null.
     */
    fun finishWithError(message: String?, activity: Activity) {
        val intent = activity.intent!!
        removeReadWriteFlags(intent)
        if (isProjectPackageNameTrusted(activity)
            && classNameIsTrusted(intent, activity)
            && permissionsAreTrusted(intent)
        ) {
            intent.putExtra(MESSAGE_TAG, MESSAGE_ERROR)
            intent.putExtra("error", message)

            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }


    ///////////////////////////////////////////////////
    /// SECURITY CHECK
    ///////////////////////////////////////////////////
    private fun isProjectPackageNameTrusted(activity: Activity): Boolean {
        // ShareCompat returns the component of the activity that started this one, or null when
        // none is known.
        val referringActivity = ShareCompat.getCallingActivity(activity)
        // The comparison is case-sensitive. With no caller the left side is null, and Kotlin's
        // nullable equals then returns true only when appIdentifier() is also null.
        return referringActivity?.packageName.equals(TWXReaderSettings.appIdentifier(), ignoreCase = false)
    }

    private fun classNameIsTrusted(intent: Intent, activity: Activity): Boolean {
        val className: String
        // Resolves which activity class the intent would open on this device, using the package
        // manager's current view of installed components.
        val info = intent.resolveActivity(activity.packageManager)
        className = info.className
        // This is a substring test, so any class name that contains "com.allalin" anywhere
        // passes.
        return className.contains(("com.allalin"))
    }

    private fun permissionsAreTrusted(intent: Intent): Boolean {
        // Returns true only when both the read and write URI grant bits are zero. For example, a
        // flags value of 0x1 (read grant) fails.
        val flags = intent.flags
        return ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0) && (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0))
    }

    /**
     * Clears both grant bits in place on the given intent. Every finish helper calls it before the
     * gate checks.
     */
    private fun removeReadWriteFlags(intent: Intent) {
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }


    ///////////////////////////////////////////////////
    /// DESIGN STYLE
    ///////////////////////////////////////////////////
    fun configureWithProject(
        activity: AppCompatActivity, actionBar: ActionBar?,
        optionsMenu: Menu?, project: TWXProject?, showBackButton: Boolean, title: String?
    ) {
        // Without an action bar there is nothing to style, so orientation and menu tinting are
        // also skipped in that case.
        if (actionBar == null) {
            return
        }

        // Set before the project check so the up arrow's visibility is applied on both the default
        // and the project path.
        actionBar.setDisplayHomeAsUpEnabled(showBackButton)

        // With no project the reader-wide colours are used and orientation is left unchanged.
        if (project == null) {
            setDefaultBarColors(activity, title, actionBar, showBackButton)
            return
        }

        // Both colours are read with !!, so a project reaching this point must define nav bar
        // background and tint colours.
        val backgroundColor = TWXColorKit.parseColor(project.getNavBarBackgroundColor()!!)
        val tintColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        setBarBackgroundColor(activity, actionBar, backgroundColor)

        // Applied once per styling pass, so the orientation follows the project's settings each
        // time the bar is configured.
        setScreenOrientation(activity, project)

        // Retints icons already in the menu. Items added later must be tinted by their own
        // install… call.
        if (optionsMenu != null) {
            val menuSize = optionsMenu.size()
            for (i in 0..<menuSize) {
                val menuItem = optionsMenu.getItem(i)
                if (menuItem != null && menuItem.icon != null) {
                    TWXDrawableKit.setTintColor(menuItem.icon!!, tintColor)
                }
            }
        }

        // The back arrow and, in reviewer mode, the close icon both take the project tint.
        // Otherwise the home indicator is left as it was.
        if (showBackButton) {
            val upArrow =
                AppCompatResources.getDrawable(activity, R.drawable.ic_arrow_back)
            if (upArrow != null) {
                TWXDrawableKit.setTintColorSrcIn(upArrow, tintColor)
            }
            actionBar.setHomeAsUpIndicator(upArrow)
        } else {
            // In reviewer mode the home slot shows a close icon even when the back button is off.
            // Its tap still arrives as android.R.id.home.
            if (TWXReaderSettings.isReviewerMode) {
                val upArrow =
                    AppCompatResources.getDrawable(activity, R.drawable.ic_close)
                if (upArrow != null) {
                    TWXDrawableKit.setTintColorSrcIn(upArrow, tintColor)
                }
                actionBar.setHomeAsUpIndicator(upArrow)
            }
        }

        // A blank or null font id skips the database and sets the title at once with the default
        // typeface.
        val fontId = project.getTitleFontId()
        if (fontId != null && fontId.isNotEmpty()) {
            // The font is fetched through TWXDatabaseHelper, and the title is set only in
            // onResult. Until then the title is whatever the bar already showed.
            TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCustomFont> {
                override fun executeQuery(database: TWXDatabase): TWXCustomFont? {
                    val fontDao = database.fontsDao()
                    return fontDao!!.getById(project.getTitleFontId())!!
                }

                // The result is cast straight to TWXCustomFont, so executeQuery must have returned
                // a font for the id.
                override fun onResult(`object`: Any?) {
                    val font = `object` as TWXCustomFont
                    setTitleFont(
                        actionBar,
                        title,
                        project,
                        font.getTypeface(activity)
                    )
                }
            })
        } else {
            // set title without font
            setTitleFont(actionBar, title, project, null)
        }
    }

    /**
     * Combines the project's title size and foreground colour with the loaded typeface and hands
     * them to setBarForegroundColor.
     */
    private fun setTitleFont(
        actionBar: ActionBar?,
        title: String?,
        project: TWXProject,
        typeface: Typeface?
    ) {
        val titleFontSize = project.getTitleFontSize()
        val foregroundColor = TWXColorKit.parseColor(project.getNavBarForegroundColor()!!)
        setBarForegroundColor(actionBar, title, foregroundColor, typeface, titleFontSize)
    }

    fun setScreenOrientation(activity: Activity, project: TWXProject) {
        val supportedOrientations = project.getSupportedOrientations()
        // Lower-casing with Locale.ROOT makes "Landscape" and "PORTRAIT" match too. Null or any
        // other value, such as "all", gives SCREEN_ORIENTATION_UNSPECIFIED so the system chooses.
        when (if (supportedOrientations != null) supportedOrientations.lowercase(Locale.ROOT) else null) {
            "landscape" -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            "portrait" -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            else -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Uses reader-wide settings instead of project values. The title keeps its normal size (factor
     * 1f) and default typeface.
     */
    private fun setDefaultBarColors(
        activity: AppCompatActivity,
        title: String?,
        actionBar: ActionBar?,
        backButton: Boolean
    ) {
        setBarBackgroundColor(activity, actionBar, TWXReaderSettings.navBarBackgroundColor(activity))
        setBarForegroundColor(
            actionBar, title, TWXReaderSettings.navBarForegroundColor(),
            null, 1f
        )

        // The default back arrow is tinted with the foreground colour, not a separate tint colour
        // as on the project path.
        if (actionBar != null && backButton) {
            val upArrow =
                ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back)
            TWXDrawableKit.setTintColor(upArrow!!, TWXReaderSettings.navBarForegroundColor())
            actionBar.setHomeAsUpIndicator(upArrow)
        }
    }

    /**
     * Builds the title as a span string with colour, optional typeface and relative size, each
     * covering the whole text.
     */
    private fun setBarForegroundColor(
        actionBar: ActionBar?,
        title: String?,
        foregroundColor: Int,
        font: Typeface?,
        titleFontSize: Float
    ) {
        if (actionBar == null) {
            return
        }

        // A null title clears the bar title, whereas an empty string leaves the current title
        // untouched because the isEmpty check below skips it.
        if (title == null) {
            actionBar.title = ""
            return
        }

        val newTitle = SpannableString(title)
        if (!TextUtils.isEmpty(newTitle)) {
            newTitle.setSpan(
                ForegroundColorSpan(foregroundColor),
                0,
                newTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            if (font != null) {
                newTitle.setSpan(
                    TWXCustomTypefaceSpan("", font),
                    0,
                    newTitle.length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // RelativeSizeSpan scales against the bar's normal text size. For example, title
            // "News" with 1.25f gets colour, typeface and size spans over indices 0..4, drawn 25%
            // larger.
            newTitle.setSpan(
                RelativeSizeSpan(titleFontSize),
                0,
                newTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            actionBar.title = newTitle
        }
    }

    private fun setBarBackgroundColor(
        activity: AppCompatActivity, actionBar: ActionBar?,
        backgroundColor: Int
    ) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(backgroundColor))
        }

        // Status bar colors
        val statusBarColor = TWXColorKit.darkenColor(backgroundColor)
        // The status bar always gets the darkened background colour. Only the icon appearance
        // differs between the two branches.
        val window = activity.window

        // A dark status bar needs light icons, so the light-status-bar appearance is cleared, and
        // only when it is currently set.
        if (!TWXColorKit.colorIsLight(statusBarColor)) {
            window.statusBarColor = statusBarColor
            // setSystemUIDark toggles the flag with xor on older versions. This check ensures that
            // toggle always clears it rather than setting it.
            if (isSystemUILight(activity)) {
                setSystemUIDark(activity)
            }
        } else {
            window.statusBarColor = statusBarColor
            // A light status bar gets the light appearance, which makes the system draw dark icons
            // so they stay readable.
            setSystemUILight(activity)
        }
    }

    /**
     * Reads the light-status-bar state from systemUiVisibility up to Android Q, and from
     * WindowInsetsController on later versions.
     */
    private fun isSystemUILight(activity: AppCompatActivity): Boolean {
        val decorView = activity.window.decorView
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // insetsController is read with !!, so the window must already have a decor view by
            // the time this is called.
            return activity.window.insetsController!!
                .systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS == WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        }

        return false
    }

    private fun setSystemUIDark(activity: AppCompatActivity) {
        val decorView = activity.window.decorView
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // xor flips the bit. Because the only caller checks first that the bit is set, the net
            // effect is to clear it.
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            activity.window.insetsController!!.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
    }

    private fun setSystemUILight(activity: AppCompatActivity) {
        val decorView = activity.window.decorView
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            // The mask argument limits the change to the status bar appearance bit. Only that bit
            // is written.
            activity.window.insetsController!!.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
    }

    ///////////////////////////
    /// BAR BUTTON ITEMS
    ///////////////////////////

    fun installSettingsButton(menu: Menu, project: TWXProject?) {
        // Icon colour falls back to the reader's tint. A project overrides it, and its tint must
        // then be non-null because of the !!. The install… methods below that take a nullable
        // project repeat this pattern.
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        // The fourth argument to add is the order within the menu, so settings (2) sits after
        // share (1) and offline (0). SHOW_AS_ACTION_IF_ROOM lets it overflow on narrow bars.
        val menuItem = menu.add(Menu.NONE, kSettingsMenuId, 2, "Settings")
        menuItem.isChecked = true
        menuItem.setIcon(R.drawable.ic_settings)
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    fun installOfflineButton(menu: Menu, project: TWXProject?, isOffline: Boolean) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }
        // The icon reflects the isOffline argument: cloud-done when true, cloud-download when
        // false. The same id is used in both states.
        val menuItem = menu.add(Menu.NONE, kOfflineMenuId, 0, "Offline")
        if (isOffline) {
            menuItem.setIcon(R.drawable.ic_cloud_done)
        } else {
            menuItem.setIcon(R.drawable.ic_cloud_download)
        }
        menuItem.isChecked = true
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Adds a queued-cloud icon under kDownloadingMenuId. No branch in onOptionsItemSelected
     * handles this id, so a tap returns false there.
     */
    fun installDownloadButton(menu: Menu, project: TWXProject?) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        val menuItem = menu.add(Menu.NONE, kDownloadingMenuId, 0, "Downloading")
        menuItem.setIcon(R.drawable.ic_cloud_queue)
        menuItem.isChecked = true
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Taps on this id reach forceFullReloadWithHUD through onOptionsItemSelected.
     */
    fun installReloadButton(menu: Menu, project: TWXProject?) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }
        val menuItem = menu.add(Menu.NONE, kReloadMenuId, 0, "Reload")
        menuItem.setIcon(R.drawable.ic_refresh)
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menuItem.isChecked = true
    }

    /**
     * The share item is always shown in the bar rather than the overflow, at order 1.
     */
    fun installShareButton(menu: Menu, project: TWXProject?) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        // onOptionsItemSelected matches share on this same id.
        val menuItem = menu.add(Menu.NONE, kShareMenuId, 1, "Share")
        menuItem.setIcon(R.drawable.ic_share)
        menuItem.isChecked = true
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * The icon switches between developer-mode and phone depending on active. Both share
     * kDebugMenuId, which onOptionsItemSelected does not handle.
     */
    fun installDebugButton(menu: Menu, project: TWXProject?, active: Boolean) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        val menuItem = menu.add(Menu.NONE, kDebugMenuId, 1, "Debug")
        if (active) {
            menuItem.setIcon(R.drawable.ic_developer_mode)
        } else {
            menuItem.setIcon(R.drawable.ic_phone)
        }
        menuItem.isChecked = true
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    /**
     * Adds a close icon that is always shown, under kCloseMenuId.
     */
    fun installCloseButton(menu: Menu, project: TWXProject?) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        val menuItem = menu.add(Menu.NONE, kCloseMenuId, 0, "Close")
        menuItem.setIcon(R.drawable.ic_close)
        menuItem.isChecked = true
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * The project is non-null here, so only its tint colour is checked. A null tint keeps the
     * reader default instead of failing.
     */
    fun installMenuButton(menu: Menu, project: TWXProject) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project.getNavBarTintColor() != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }
        val menuItem = menu.add(Menu.NONE, kHamburgerMenuId, 2, "Hamburger Menu")
        menuItem.isChecked = true
        menuItem.setIcon(R.drawable.ic_menu)
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Same tint rule as installMenuButton.
     */
    fun installTocButton(menu: Menu, project: TWXProject) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project.getNavBarTintColor() != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }
        // Removes any existing TOC item first, so repeated calls leave a single TOC button instead
        // of stacking duplicates.
        menu.removeItem(kTocMenuId)

        val menuItem = menu.add(Menu.NONE, kTocMenuId, 1, "Table of Contents")
        menuItem.isChecked = true
        menuItem.setIcon(R.drawable.ic_toc)
        if (menuItem.icon != null) {
            TWXDrawableKit.setTintColor(menuItem.icon!!, iconColor)
        }
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * Shows a tinted indeterminate ProgressBar as the item's action view instead of an icon.
     * activity must be non-null because of the !! below.
     */
    fun installLoadingButton(activity: AppCompatActivity?, menu: Menu, project: TWXProject?) {
        var iconColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            iconColor = TWXColorKit.parseColor(project.getNavBarTintColor()!!)
        }

        val menuItem = menu.add(Menu.NONE, 2, 0, "Loading")

        val progressBar = ProgressBar(activity)
        // Adds right padding of 10 scaled pixels and a 30 by 30 scaled-pixel size, so the spinner
        // fits beside other bar icons.
        progressBar.setPadding(0, 0, TWXPixelKit.scaledPixel(10f, activity!!), 0)
        progressBar.setLayoutParams(
            ViewGroup.LayoutParams(
                TWXPixelKit.scaledPixel(30f, activity),
                TWXPixelKit.scaledPixel(30f, activity)
            )
        )

        // BlendModeColorFilter is used from Android Q, and the PorterDuff form on older versions.
        // Both use SRC_IN, which paints the spinner shape in iconColor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            progressBar.indeterminateDrawable.colorFilter =
                BlendModeColorFilter(iconColor, BlendMode.SRC_IN)
        } else {
            progressBar.indeterminateDrawable.setColorFilter(
                iconColor,
                PorterDuff.Mode.SRC_IN
            )
        }

        // With an action view set, the bar draws the spinner in place of the item's icon and
        // title.
        menuItem.setActionView(progressBar)
        menuItem.isChecked = true
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }


    /**
     * Dispatches bar taps by item id. It returns true when the tap is consumed so the activity
     * stops further handling.
     */
    fun onOptionsItemSelected(
        activity: Activity,
        launcher: ActivityResultLauncher<Intent>,
        clickListener: TWXMenuItemsClickListener,
        item: MenuItem,
        project: TWXProject?,
        collection: TWXCollection?,
        contentItem: TWXContentItem?
    ): Boolean {
        // Settings returns whatever the navigator reports, so a failed navigation lets the
        // activity handle the tap instead.
        if (item.itemId == kSettingsMenuId) {
            return TWXNavigator.navigateToSettingsForProject(
                project,
                collection,
                contentItem,
                activity,
                launcher
            )
        } else if (item.itemId == kShareMenuId) {        // Share
            // Share needs project, collection and content item together. If any is missing nothing
            // happens, but the tap is still reported as consumed.
            if (project != null && collection != null && contentItem != null) {
                clickListener.onDetailPageHideTOC()
                TWXNavigator.navigateToShare(project, collection, contentItem, activity)
            }
            // The TOC is hidden before the share screen opens, so the detail page is not left with
            // its TOC open behind it.
            return true
        } else if (item.itemId == kTocMenuId) {            // TOC
            clickListener.onDetailPageToggleTOC()
            return true
        } else if (item.itemId == kReloadMenuId) {
            clickListener.forceFullReloadWithHUD(launcher)
            return true
        } else if (item.itemId == android.R.id.home) {
            // The home or up button finishes the screen without setting a result, then falls
            // through to return false.
            activity.finish()
        }
        return false
    }


    /**
     * Keeps the TWXCallback it is built with, along with a back-press time starting at 0 and a
     * timer starting at null. All three fields are private.
     */
    class GoBackContainer(private val callback: TWXCallback) {
        private var mBackPressed: Long = 0
        private var timer: Timer? = null

        companion object {
            private const val TIME_INTERVAL = 500
        }
    }
}
