/*
 * Notifies a caller through one method that takes and returns nothing.
 */
package com.allalin.articlelibrary.data.callbacks

interface TWXCallback {
    fun callback()
}
