package com.allalin.articlelibrary

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the result is there (20 s at most): the tests' wait for the program's background work. */
fun <T> await(result: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        assertTrue("nothing in time", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}
