/*
 * Runs under Robolectric to launch TWXProjectActivity against a local server that serves the files
 * in stubs/distribution. For about 20 seconds it follows the activities that the screens start,
 * building each one in turn. It then prints the visible, non-blank texts of the screen it ended on
 * and renders that screen's decor view into a PNG. The network code finds the server through a
 * system property, and the project.id property supplies the project id.
 */
package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.stubserver.TWXStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README), not a test: starts the stand-in server, runs the launcher under Robolectric
 * pointed at it, follows the screens it opens, then prints the texts that the last screen shows and writes
 * its screenshot to target/start-screen.png (or `-Dscreenshot=FILE`). `-Dproject.id=...` gives the project id.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TWXStart {

    @Test
    fun start() {
        val server = TWXStubServer(File("stubs/distribution")).start()
        // Set before the first activity is built, so its very first calls already go to this
        // server.
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        val intent = Intent().putExtra("project-id", System.getProperty("project.id", "YOUR_PROJECT_ID"))
        var activity: Activity = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 20_000
        // The loop always runs the full 20 seconds, because later screens can open well after
        // earlier ones. Each pass drains the main looper, then takes at most one newly started
        // activity.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity).nextStartedActivity
            // Intents without an explicit component cannot be built into an activity here, so they
            // are skipped.
            if (next?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(screen, next).setup().get()
            }
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // coerceAtLeast(1) keeps createBitmap from throwing when the root measures zero because it
        // was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val screenshot = File(System.getProperty("screenshot", "target/start-screen.png")).apply { parentFile?.mkdirs() }
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        // Views that are gone or invisible drop their whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
