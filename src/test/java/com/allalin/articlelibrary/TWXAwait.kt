package com.allalin.articlelibrary

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the result is there (20 s at most): the tests' wait for the program's background work. */
fun <T> await(result: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idles first so work posted to the main looper runs before each check.
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        // Checked after the result, so a result arriving on the last pass still counts.
        assertTrue("nothing in time", System.currentTimeMillis() < end)
        // Lets background threads post.
        Thread.sleep(10)
    }
}

/** The first view of the tree, depth first, that passes the test. */
fun find(view: View, test: (View) -> Boolean): View? = when {
    test(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
    else -> null
}

/** The texts of the tree's text views, depth first. */
fun texts(view: View): List<String> =
    if (view is TextView) listOf(view.text.toString()) else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
