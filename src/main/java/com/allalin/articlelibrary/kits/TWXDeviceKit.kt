/*
 * Answers device questions from the current `Context`: a hashed install identifier, screen size
 * and class, orientation, installer, connectivity, UI style and a launch counter. The screen-size
 * helpers feed the device-type methods, which depend on reading a real width and height. Two
 * values persist in shared preferences: the identifier (with its install date) and a launch count
 * keyed by package name. Screen density is cached in memory after the first read.
 */
package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.appcompat.R
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.permissions.TWXPermissions
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object TWXDeviceKit {

  /**
   * This is the name of the preferences file; inside it, the count is stored under the app's
   * package name.
   */
  private const val TWX_LAUNCH_COUNT_PREFERENCES = "LAUNCH_COUNT"
  /**
   * A value of 0 means the density has not been read yet.
   */
  private var density = 0.0f

  /**
   * Returns a stored identifier if there is one. A new one is made only when the ad-id permission
   * is granted and none is stored. Without the permission, it returns whatever is stored, or the
   * empty default.
   */
  fun getUUID(c: Context): String? {
    var uuid: String? = ""
    val preferences = PreferenceManager.getDefaultSharedPreferences(c)
    var storedUuid = preferences.getString("uuid", uuid)
    if (TWXPermissions.isAdIdPermissionSet(c)) {
      if (storedUuid.isNullOrEmpty()) {
        try {
          // If the advertising id lookup throws, nothing is saved, so later calls will try the
          // lookup again.
          val info = AdvertisingIdClient.getAdvertisingIdInfo(c)
          // The identifier is the MD5 of the advertising id joined with the package name.
          uuid = md5(info.id + c.packageName)
        } catch (ignore: Exception) {
          return storedUuid
        }
        val editor = preferences.edit()
        editor.putString("uuid", uuid)
        // The install date is stored in epoch seconds, in the same write as the identifier.
        editor.putLong("install_date", System.currentTimeMillis() / 1000L) // In Sekunden
        editor.apply()
        storedUuid = uuid
      }
    }
    return storedUuid
  }

  /**
   * Each digest byte is formatted as two hex digits, so 16 bytes give a 32-character lowercase
   * string. It returns null only if MD5 is unavailable.
   */
  private fun md5(input: String): String? {
    try {
      val md5 = MessageDigest.getInstance("MD5")
      val hexString = StringBuilder()
      val hash = md5.digest(input.toByteArray())
      for (aHash in hash) {
        val str = String.format(Locale.ENGLISH, "%02X", aHash)
        hexString.append(str)
      }
      return hexString.toString().lowercase(Locale.getDefault())
    } catch (ex: NoSuchAlgorithmException) {
      TWXLogger.error(ex)
    }
    return null
  }



  fun getDensity(context: Context): Float {
    // Only the first call reads the resources; later calls return the cached value whatever
    // context they pass.
    if (density == 0f) {
      density = context.resources.displayMetrics.density
    }
    return density
  }

  fun getScreenWidthPortraitAsScaledPixels(context: Context): Int {
    // Taking the smaller side keeps the result the same in both orientations. For example,
    // 1080x2400 at density 2.625 gives 1080 / 2.625 = 411.4, which is truncated to 411.
    val width = Math.min(getScreenWidth(context), getScreenHeight(context))
    return (width / getDensity(context)).toInt()
  }

  fun getScreenHeightPortraitAsScaledPixels(context: Context): Int {
    val height = Math.max(getScreenWidth(context), getScreenHeight(context))
    return (height / getDensity(context)).toInt()
  }

  private fun getScreenWidthPortrait(context: Context): Int {
    return Math.min(getScreenWidth(context), getScreenHeight(context))
  }

  private fun getScreenHeightPortrait(context: Context): Int {
    return Math.max(getScreenWidth(context), getScreenHeight(context))
  }

  fun getActionBarHeight(context: Context): Int {
    // falls back to 64 when the dimension can't be read
    var height = 64
    try {
      // The dimension is read in pixels, then converted by `TWXPixelKit.deviceToScaledPixel`.
      height = context.resources.getDimension(R.dimen.abc_action_bar_default_height_material).toInt()
      height = TWXPixelKit.deviceToScaledPixel(height, context)
    } catch (ex: Exception) {
      TWXLogger.error(ex)
    }
    return height
  }

  fun isPortrait(context: Context): Boolean {
    return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
  }

  fun isTablet(context: Context): Boolean {
    return context.resources.getBoolean(com.allalin.articlelibrary.R.bool.isTablet)
  }

  fun isPhone(context: Context): Boolean {
    return !isTablet(context)
  }

  fun twxDeviceType(context: Context): String {
    val screenWidth = getScreenWidthPortrait(context)
    val screenHeight = getScreenHeightPortrait(context)
    if (isTablet(context)) {
      // The thresholds compare raw portrait pixels, not dp. A tablet of 800x1280 gives "android10"
      // and one of 600x1024 gives "android7"; any non-tablet gives "phone_xl".
      return if (screenWidth >= 800 && screenHeight >= 1280) {
        "android10"
      } else {
        "android7"
      }
    }
    return "phone_xl"
  }

  fun getDeviceTypeByAspectRatio(context: Context): String {
    val screenWidth = getScreenWidthPortrait(context)
    val screenHeight = getScreenHeightPortrait(context)
    // For example, 2400 / 1080 = 2.22 falls in the range and gives "phone_xl", while 1920 / 1080 =
    // 1.78 gives "phone_l". If the width reads as 0, the ratio is Infinity or NaN, which is
    // outside the range, so the result is "phone_l".
    val rate = (screenHeight.toFloat() / screenWidth).toDouble()
    return if (rate in 2.1011111111111114..2.3433333333333333) {
      "phone_xl"
    } else {
      "phone_l"
    }
  }

  fun deviceModel(ctx: Context): String {
    // The infix `and` binds tighter than `>=`, so the masked size class is compared. Both large
    // and xlarge layouts count as a tablet.
    return if (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
      "android-tablet"
    } else {
      "android-phone"
    }
  }

  fun deviceOrientation(ctx: Context): String {
    // Any orientation other than landscape, including undefined, is reported as portrait.
    return when (ctx.resources.configuration.orientation) {
      Configuration.ORIENTATION_LANDSCAPE -> {
        "landscape"
      }

      else -> {
        "portrait"
      }
    }
  }

  fun getScreenWidth(context: Context): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // From API 30 onward, a width is only found when the context is an Activity or wraps one
      // directly; otherwise 0 is returned and passed on to the callers.
      getActivity(context)?.windowManager?.currentWindowMetrics?.bounds?.width() ?: 0
    } else {
      // Below API 30, real metrics give the full display size, including the system bars.
      getDisplay(context)?.run {
        DisplayMetrics().also { realMetrics ->
          getRealMetrics(realMetrics)
        }.widthPixels
      } ?: 0
    }

  }

  fun getScreenHeight(context: Context): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getActivity(context)?.windowManager?.currentWindowMetrics?.bounds?.height() ?: 0
    } else {
      getDisplay(context)?.run {
        DisplayMetrics().also { realMetrics ->
          getRealMetrics(realMetrics)
        }.heightPixels
      } ?: 0
    }
  }

  private fun getActivity(context: Context): Activity? {
    // Only one level of `ContextWrapper` is unwrapped.
    return context as? Activity
      ?: (context as? ContextWrapper)?.baseContext as? Activity
  }

  /**
   * Any exception during the lookup becomes null, which the size getters turn into 0.
   */
  private fun getDisplay(context: Context): Display? {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.display
      } else {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
      }
    } catch (ex: Exception) {
      null
    }
  }

  fun twxInstallDate(context: Context): String {
    var date: String
    try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // The first install time is converted from milliseconds to seconds as a string; on failure
      // the empty string is returned.
      date = (packageInfo.firstInstallTime / 1000).toString()
    } catch (ex: Exception) {
      TWXLogger.error("Failed to get install date", ex)
      date = ""
    }
    return date
  }

  fun getDistributionInfo(context: Context): String {
    val distributionInfo: String
    try {
      // A null installer name makes `!!` throw, and the catch below turns that into "", the same
      // as an empty name.
      distributionInfo = getInstallerPackageName(context)!!
      if (distributionInfo.isNotEmpty()) {
        return distributionInfo
      }
    } catch (ignore: Throwable) {
    }
    return ""
  }

  private fun getInstallerPackageName(context: Context): String? {

    val packageName = context.packageName
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val source = context.packageManager.getInstallSourceInfo(packageName)
      source.installingPackageName
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getInstallerPackageName(packageName)
    }
  }

  fun twxDeviceModel(): String {
    return Build.MANUFACTURER + " " + Build.MODEL
  }

  fun isTelephonyEnabled(context: Context): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val simState = telephonyManager.simState
    // This is true only when the SIM state is READY; absent, locked or unknown SIMs give false.
    return simState == TelephonyManager.SIM_STATE_READY
  }

  fun isNotificationEnabled(context: Context): Boolean {
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
  }

  fun twixlUiStyle(context: Context): String {
    val uiMode =
      context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    // Every mode except night-yes, including undefined, reports "light".
    return if (uiMode != Configuration.UI_MODE_NIGHT_YES) {
      "light"
    } else {
      "dark"
    }
  }

  fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
      as ConnectivityManager?

    return if (connectivityManager != null) {
      val capabilities =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
      // The result is true only when the active network has a Wi-Fi, cellular or Ethernet
      // transport. No active network, or capabilities that can't be read, give false.
      capabilities?.let {
        when {
          it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
          it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
          it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
          else -> false
        }
      } ?: false
    } else {
      false
    }
  }

  fun includeLaunchCount(context: Context) {
    val preference =
      context.getSharedPreferences(TWX_LAUNCH_COUNT_PREFERENCES, Context.MODE_PRIVATE)
    // A value of -1 marks "never counted", so the first call stores 1.
    var launchCount = preference.getInt(context.packageName, -1)
    if (launchCount == -1)
      launchCount = 0

    // write the total launch count to the preference
    val editor = preference.edit()
    editor.putInt(context.packageName, ++launchCount)
    editor.apply()
  }

  fun getLaunchCount(context: Context): Int {
    val preference =
      context.getSharedPreferences(TWX_LAUNCH_COUNT_PREFERENCES, Context.MODE_PRIVATE)
    // This returns -1 until `includeLaunchCount` has run at least once.
    return preference.getInt(context.packageName, -1)
  }
}
