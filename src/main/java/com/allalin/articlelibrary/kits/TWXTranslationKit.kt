package com.allalin.articlelibrary.kits

import android.content.Context

object TWXTranslationKit {

    /** The string [resId] in the device language (the app's values-xx folders hold the translations). */
    fun translate(context: Context, resId: Int): String = context.resources.getString(resId)
}
