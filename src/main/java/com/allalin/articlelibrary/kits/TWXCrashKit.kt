/*
 * Sets up Sentry crash reporting at startup, unless developer mode is on, and offers a method that
 * throws on purpose. The DSN gets the reader version added as an `environment` query parameter.
 * After `SentryAndroid.init`, app, build and device identifiers are set as Sentry tags.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.Uri
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

object TWXCrashKit {
  private var appContext: Context? = null
  var msAppCenterErrorReportId: String? = null

  fun performStartupTasks(context: Context) {
    // No crash reporting in developer mode
    appContext = context
    if (!TWXDebugKit.isDeveloperMode) {
      val environment = TWXReaderSettings.twixlVersion()
      val uriBuilder =
        Uri.parse("https://SENTRY_PUBLIC_KEY@o0000000000000000.ingest.de.sentry.io/0000000000000000")
          .buildUpon()

      // The same version string goes into the DSN query and into `options.environment`, so both
      // carry one value.
      uriBuilder.appendQueryParameter("environment", environment)

      val dsn = uriBuilder.build().toString()
      TWXLogger.info("Initializing Sentry")

      SentryAndroid.init(context) { options ->
        options.dsn = dsn
        options.environment = environment
      }

      // The tags are set only after `init` has run, inside the same non-developer branch.
      Sentry.setTag("twixlVersion", environment)
      Sentry.setTag("twixlBuild", TWXReaderSettings.twixlBuild())
      Sentry.setTag("applicationId", TWXReaderSettings.applicationId())
      Sentry.setTag("applicationBundleId", TWXReaderSettings.appIdentifier(appContext!!))
      Sentry.setTag("deviceUUID", TWXDeviceKit.getUUID(context)!!)
      Sentry.setTag("environment", TWXReaderSettings.environment())
      Sentry.setTag("isScannerApp", TWXReaderSettings.isReviewerMode().toString())
      Sentry.setTag("isViewerClassic", TWXReaderSettings.isViewerClassicApp().toString())
    }
  }

  fun generateCrash() {
    // This always throws an unchecked exception, so a caller can check that crashes reach Sentry.
    throw RuntimeException("This is a test crash")
  }

}
