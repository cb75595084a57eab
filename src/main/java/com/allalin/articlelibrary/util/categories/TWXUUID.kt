package com.allalin.articlelibrary.util.categories

import java.util.UUID

/**
 * UUID.randomUUID gives a type 4 UUID, 36 characters with hyphens.
 */
object TWXUUID {
    /** A new random UUID in its text form. */
    fun toUUIDString(): String = UUID.randomUUID().toString()
}
