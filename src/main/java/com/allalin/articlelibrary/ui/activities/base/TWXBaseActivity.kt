/*
 * Abstract base for the reader's screens, holding the state and callbacks they share. Lifecycle
 * methods set or clear secure-window mode and run foreground, background and startup tasks; the
 * background tasks go through an application timer that the next resumed screen cancels. The
 * install methods store the menu they receive in optionsMenu and pass the work to TWXActivityKit,
 * and the drawer and tint code later reads that menu. Web view location requests wait in
 * geoCallbacks until the permission result arrives. A shared listener passes custom-variable calls
 * from web views to the JavaScript and custom-variable helpers.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.util.ArrayMap
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebView

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomExceptionListener
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * Subclasses take the drawer hooks, the action bar setup and the web view listener from here; the
 * geolocation and drawer callbacks are filled in by this class.
 */
abstract class TWXBaseActivity : AppCompatActivity(), RoomExceptionListener,
	TWXWebView.TWXGeoPermissionListener, DrawerLayout.DrawerListener {
	//Variables
    	var project: TWXProject? = null
    	var collection: TWXCollection? = null
	var contentItem: TWXContentItem? = null
	protected var optionsMenu: Menu? = null
    	/**
    	 * Subclasses can change this flag, and setOptionActionBar changes it on the UI thread;
    	 * other classes can only read it.
    	 */
    	var showBackButton = true            // default show back button
        	protected set

	protected var actionBarTitle: String? = null
	protected var itemPageNumber = 0
    	/**
    	 * Only onDrawerOpened and onDrawerClosed write this flag. The JVM getter is renamed
    	 * because the getter would otherwise share its signature with the isDrawerOpen() function
    	 * below.
    	 */
    	protected var isDrawerOpen = false
        	@JvmName("drawerOpen") get
        	private set
    	/**
    	 * -1 means the table-of-contents count is not known yet, so installTocButton queries the
    	 * database; any other value is used as it is.
    	 */
    	internal var tocCount = -1
    	/**
    	 * The getter is renamed for the same reason as drawerOpen: it would otherwise clash with
    	 * isLoadingBackground().
    	 */
    	@get:JvmName("loadingBackground") protected var isLoadingBackground = false

    	// Both forms are in use: the property and the Java-style getter.
    	protected fun isDrawerOpen() = isDrawerOpen
    	protected fun isLoadingBackground() = isLoadingBackground

    	// region Geo Permissions

    	private var geoCallbacks: ArrayMap<String?, GeolocationPermissions.Callback?>? = null

    	// endregion Geo Permissions

	// region INITIALIZATION implementation

    	override fun onCreateOptionsMenu(menu: Menu): Boolean {
        	// check toolbar (might be custom)
        	val toolbar = findViewById<Toolbar>(R.id.action_bar)
		// The toolbar may be missing, and then nothing is changed; otherwise each child with
		// toolbar layout params is centred vertically.
		if (toolbar != null) {
			val count = toolbar.childCount
			(0 until count).map { toolbar.getChildAt(it) }
				.forEach {
					if (it.layoutParams is Toolbar.LayoutParams) {
						(it.layoutParams as Toolbar.LayoutParams).gravity = Gravity.CENTER_VERTICAL
					}
				}
        	}
        	return super.onCreateOptionsMenu(menu)
    	}

    	override fun onResume() {
        	super.onResume()
        	// FLAG_SECURE is set in onPause and cleared here, so the window is protected only
        	// while the screen is not in front.
        	if (project?.blurWhenInBackground == true) {
            		window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        	}
        	val app = application
		if (app is TWXReaderApplication) {
			// Foreground tasks run before the timer is stopped, and only when a project is loaded.
			if (app.wasInBackground && project != null) {
                		TWXTasks.performEnterForegroundTasks(this, project!!)
            		}
            		// Stopping the timer started by the last onPause means that moving between
            		// screens does not count as going to the background.
            		app.stopActivityTransitionTimer()
        	}
        	if (project != null) {
            		// Startup tasks run on every resume that has a project, not only the first
            		// one.
            		TWXTasks.performStartupTasks(this, project!!)
        	}
        	// Rebuilds the menu, so the install methods run again and optionsMenu points at the
        	// current menu.
        	invalidateOptionsMenu()
    	}

    	override fun onPause() {
        	super.onPause()
        	if (project?.blurWhenInBackground == true) {
            		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        	}
        	val app = application
		if (app is TWXReaderApplication) {
			// The timer started here is stopped by the next activity's onResume. The callback runs
			// only if no activity resumed in time, and does nothing for a screen without a project.
			app.startActivityTransitionTimer(object : TWXCallback {
				override fun callback() {
					
					project?.let {
						TWXTasks.performEnterBackgroundTasks(this@TWXBaseActivity, it)
					}
					
				}
				
			})
		}
	}

	protected fun translate(idMessage: Int): String {
		return TWXTranslationKit.translate(this, idMessage)
	}

    	protected fun showNavigationTools() {
        	TWXActivityKit.showNavigationTools(this)
    	}

    	protected fun hideNavigationTools() {
        	TWXActivityKit.hideNavigationTools(this)
    	}

    	// endregion INITIALIZATION implementation

    	// region ACTION BAR MENU implementation

	protected open fun configureWithProject(
		project: TWXProject?,
		showBackButton: Boolean,
		title: String?
	) {

		TWXActivityKit.configureWithProject(
			this,
			supportActionBar,
			optionsMenu,
			project,
			showBackButton,
			title
		)

	}

    	protected fun installSettingsButton(menu: Menu?, project: TWXProject?) {
        	optionsMenu = menu
        	// Every install method stores the menu before using it. A null menu is stored and then
        	// throws at the non-null assertion.
        	TWXActivityKit.installSettingsButton(menu!!, project)
    	}

    	fun installOfflineButton(menu: Menu?, project: TWXProject?, isOffline: Boolean?) {
        	optionsMenu = menu
        	// isOffline must be non-null, or the assertion throws.
        	TWXActivityKit.installOfflineButton(menu!!, project, isOffline!!)
    	}

    	fun installDownloadButton(menu: Menu?, project: TWXProject?) {
        	optionsMenu = menu
        	TWXActivityKit.installDownloadButton(menu!!, project)
    	}

    	protected fun installReloadButton(menu: Menu?, project: TWXProject?) {
        	optionsMenu = menu
        	TWXActivityKit.installReloadButton(menu!!, project)
    	}

    	protected fun installLoadingButton(menu: Menu?) {
        	optionsMenu = menu
        	TWXActivityKit.installLoadingButton(this, menu!!, null)
    	}

    	protected fun installShareButton(menu: Menu?, project: TWXProject) {
        	optionsMenu = menu
        	// The menu is stored even when sharing is off and no button is added.
        	if (project.allowSocialSharing) {
            		TWXActivityKit.installShareButton(menu!!, project)
        	}
    	}

    	protected fun installTocButton(menu: Menu?, collection: TWXCollection, project: TWXProject) {
        	optionsMenu = menu
        	// For example, -1 starts a database task that decides later; a stored 1 adds no
        	// button; a stored 3 adds the button at once.
        	if (tocCount == -1) {
            		TWXDatabaseHelper.executeTask(
                		this,
				InstallTocButtonCallback(project, collection, this, menu)
            		)
        	} else {
            		if (tocCount > 1) {
                		TWXActivityKit.installTocButton(menu!!, project)
            		}
        	}
    	}

    	fun installDebugButton(menu: Menu?, project: TWXProject?, active: Boolean) {
        	optionsMenu = menu
        	TWXActivityKit.installDebugButton(menu!!, project, active)
    	}

    	fun installCloseButton(menu: Menu?, project: TWXProject?) {
        	optionsMenu = menu
        	TWXActivityKit.installCloseButton(menu!!, project)
    	}

    	protected fun installMenuButton(menu: Menu?, project: TWXProject?) {
        	optionsMenu = menu
        	// The project must also be non-null here, unlike most other install methods.
        	TWXActivityKit.installMenuButton(menu!!, project!!)
    	}

    	protected open fun onBackDispatched() {
        	// Going through the dispatcher lets any registered back callbacks handle the press
        	// before the default behaviour.
        	onBackPressedDispatcher.onBackPressed()
    	}

    	// endregion ACTION BAR MENU implementation

    	// region Geo Permissions

    	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        	// 120 is the request code that geoPermissionListener passes to requestPermissions.
        	if (requestCode == 120) {
            		// An empty result array means the request was cancelled, and it is treated as
            		// a refusal.
            		if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                		// Successfully got permission from the user. Inform web view.
                		if (geoCallbacks != null) {
                    			// Every origin collected while the request was pending gets the
                    			// same answer, because they all waited on a single location
                    			// prompt. The map is cleared once they are answered.
                    			for ((origin, value) in geoCallbacks!!) {
                        			// The last argument false tells the WebView not to remember
                        			// the decision, so later visits ask again.
                        			value!!.invoke(origin, true, false)
                    			}
                		}
            		} else {
                		// User refused. Inform web view.
                		if (geoCallbacks != null) {
                    			for ((origin, value) in geoCallbacks!!) {
                        			value!!.invoke(origin, false, false)
                    			}
                		}
            		}
            		// The map is cleared after either answer, so callbacks already answered are
            		// not called again by a later result.
            		geoCallbacks?.clear()
        	}
    	}

    	override fun geoPermissionListener(
		origin: String?,
		callback: GeolocationPermissions.Callback?
	) {
        	// Only fine location is checked. While it is missing, each call starts a new request
        	// and stores its callback until onRequestPermissionsResult answers it.
        	if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            		//Required permission has not been granted, request it
            		ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 120)
            		if (geoCallbacks == null) {
                		geoCallbacks = ArrayMap()
            		}
            		geoCallbacks!![origin] = callback
        	} else {
            		// With the permission already granted, the origin is answered at once and
            		// nothing is stored.
            		callback!!.invoke(origin, true, false)
        	}
    	}

    	// endregion Geo Permissions

    	// region Drawers (Menu) implementation

    	override fun onDrawerOpened(view: View) {
        	// The hook runs before the flag changes, so inside it isDrawerOpen still holds the old
        	// state.
        	onPreDrawerOpen()
        	isDrawerOpen = true
    	}

    	override fun onDrawerClosed(view: View) {
        	onPreDrawerClosed()
        	isDrawerOpen = false
    	}

    	@Suppress("SameParameterValue")
    	protected fun menuItemEnableOnlyOne(@IdRes id: Int) {
        	// The settings tint is the fallback; the project's own nav bar tint replaces it when a
        	// project is loaded.
        	var color: Int = TWXReaderSettings.navBarTintColor()
        	if (project != null) {
            		color = TWXColorKit.parseColor(project!!.navBarTintColor)
        	}
        	if (optionsMenu != null) {
            		for (i in 0 until optionsMenu!!.size()) {
                		val item = optionsMenu!!.getItem(i)
                		// Other checked items are unchecked and fade from the tint to gray over
                		// 300 ms. The target item, if unchecked, is checked and fades from gray to
                		// the tint. A target that is already checked is left as it is.
                		if (item.itemId != id && item.isChecked) {
                    			item.isChecked = false
                    			val animation: ValueAnimator = ValueAnimator.ofArgb(
						color,
						Color.GRAY
					)
					animation.addUpdateListener { _ ->
						item.icon?.let {
							TWXDrawableKit.setTintColor(
								it, animation.animatedValue
								as Int
							)
						}
					}
					animation.duration = 300
					animation.start()
                		} else if (item.itemId == id && !item.isChecked) {
                    			item.isChecked = true
                    			val animation: ValueAnimator = ValueAnimator.ofArgb(
						Color.GRAY,
						color
					)
					animation.addUpdateListener { _ ->
						item.icon?.let {
							TWXDrawableKit.setTintColor(
								it, animation.animatedValue
								as Int
							)
						}
					}
                    			animation.duration = 300
                    			animation.start()
                		}
			}
        	}
	}

    	protected fun menuItemEnableAllViewsAgain() {
        	var color = TWXReaderSettings.navBarTintColor()
        	if (project != null) {
            		color = TWXColorKit.parseColor(project!!.navBarTintColor)
        	}
        	if (optionsMenu != null) {
            		for (i in 0 until optionsMenu!!.size()) {
                		val item = optionsMenu!!.getItem(i)
                		// Each unchecked item is checked again and fades back to the tint; items
                		// already checked are not animated.
                		if (!item.isChecked) {
                    			item.isChecked = true
                    			val animation: ValueAnimator = ValueAnimator.ofArgb(
						Color.GRAY,
						color
					)
					animation.addUpdateListener { _ ->
						item.icon?.let {
							TWXDrawableKit.setTintColor(
								it, animation.animatedValue
								as Int
							)
						}
					}
                    			animation.duration = 300
                    			animation.start()
                		}
			}
        	}
	}

    	override fun onDrawerStateChanged(newState: Int) {
        	// The hooks can run here as well as from onDrawerOpened and onDrawerClosed, so one
        	// drawer movement may call them more than once.
        	if (newState == DrawerLayout.STATE_IDLE) {
            		if (isDrawerOpen) {
                		// drawer is only open when its fully opened, not in transition
                		onPreDrawerOpen()
            		} else {
                		onPreDrawerClosed()
            		}
        	} else {
            		// Dragging or settling while closed counts as opening. Closing from the open
            		// state calls no hook until the drawer settles.
            		if (!isDrawerOpen) {
                		// drawer starts opening (swipe)
                		onPreDrawerOpen()
            		}
		}
	}

    	override fun onDrawerSlide(view: View, progress: Float) {
        	// do nothing
	}

    	protected open fun onPreDrawerOpen() {
        	// Hook for subclasses: the drawer is opening or open
	}

    	protected open fun onPreDrawerClosed() {
        	// Hook for subclasses: the drawer is closed
	}

    	// endregion Drawers (Menu) implementation

    	// region Body Elements (Parent) Dialogs implementation

    	fun setOptionActionBar(isShowBackKey: Boolean, title: String?) {
        	// Posted to the UI thread so it can be called from threads that cannot touch views. A
        	// null title becomes a single space instead of leaving the old title in place.
        	runOnUiThread {
			showBackButton = isShowBackKey
			title?.let {
				supportActionBar?.title = it
			} ?: run { supportActionBar?.title = " " }
		}
	}

    	// endregion Body Elements (Parent) Dialogs implementation

	val twxWebviewListener: TWXWebViewListener =
		object : TWXWebViewListener {
			override fun onGetCustomVars(
				url: String, view: WebView,
				context: Context,
			) {
				try {
					TWXJavaScriptKit.runGetCustomVars(
						context,
						Uri.parse(url), view,
						project!!
					)
				} catch (e: Exception) {
					TWXLogger.error(e)
				}
			}
			
			override fun onSetCustomVars(url: String, context: Context) {
				// The default is true, so a reload still happens when processing throws.
				var forceReload = true
				try {
					forceReload = TWXCustomVars.getInstance()
						.process(
						    	context,
						    	Uri.parse(url),
						    	project!!.id
						)
				} catch (e: Exception) {
					TWXLogger.error(e)
				}
				if (forceReload) {
					// A reload is forced only when the context is one of these two activities; any
					// other context is ignored.
					when (context) {
						is TWXBrowseCollectionActivity ->
							(context).forceFullReloadWithHUD()
						
						is TWXDetailCollectionActivity ->
							(context).forceFullReloadWithHUD()
					}
				}
			}
			
		}
	
	/**
	 * The flag belongs to the companion object, so every instance of every subclass reads and
	 * writes the same value for the life of the process.
	 */
	companion object {
		//Objects
		private var reloadData = false
		fun isReloadData() = reloadData
		fun setReloadData(reloadData: Boolean) {
			this.reloadData = reloadData
		}
	}

}
