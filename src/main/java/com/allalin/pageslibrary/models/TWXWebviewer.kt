/*
 * Describes an embedded web view element with display flags and a stored url that is handed out in
 * decoded form. It also picks a stacking level by parent type.
 */
package com.allalin.pageslibrary.models

import android.util.Log
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class TWXWebviewer(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {

    var isUserInteractionAllowed = false
    var isTransparent = false
    var isScaleToFit= false
    var isShowScrollbars = false
        get
        set
    var isOpenLinksInline = false
        get
        set
    var isShowLoadingIndicator = false
        get
        set

    var isFirstTimeLoadedComplete: Boolean = false

    /**
     * The url first goes through replacer, which hands back every % and + unchanged. The result is
     * then URL-decoded, so "a%20b+c" becomes "a b c". A null url throws, since only
     * UnsupportedEncodingException is caught.
     */
    fun getUrl(): String? {
        var url = url
        try {
            val sb = StringBuffer(url!!)
            url = URLDecoder.decode(replacer(sb), "utf-8")
            return url
        } catch (ignored: UnsupportedEncodingException) {
        }
        return url
    }

    fun setUrl(url: String?) {
        this.url = url
    }

    private var url: String? = null


    fun isValid(): Boolean {
        return super.isValidWidthHeight()
    }

    /**
     * For each parent type this is one above a sound under the same parent: page 4, scrollable 10,
     * state 18, otherwise 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        var elevation = 0
        when (parent) {
            is TWXPage -> {
                elevation = 4
            }
            is TWXState -> {
                elevation = 18
            }
            is TWXScrollable -> {
                elevation = 10
            }
        }
        return elevation
    }

    // Masks '%' and '+' so that decoding leaves them untouched, then restores them
    private fun replacer(outBuffer: StringBuffer): String {
        // If a step fails, the error is logged and the text as far as it got is returned.
        var data: String? = null
        try {
            data = outBuffer.toString()
            val buffer = StringBuffer()
            for (i in data.indices) {
                // Placeholders hide each % and + so the decode below cannot read them as escapes
                // or spaces.
                if (data[i] == '%') {
                    buffer.append(FIX_PERCENTAGE)
                } else if (data[i] == '+') {
                    buffer.append(FIX_PLUS)
                } else {
                    buffer.append(data[i])
                }
            }
            data = buffer.toString()
            data = URLDecoder.decode(data, "utf-8")
            // The placeholders hold no regex metacharacters, so toRegex matches them literally.
            data = data.replace(FIX_PERCENTAGE.toRegex(), "%")
            data = data.replace(FIX_PLUS.toRegex(), "+")
        } catch (e: Exception) {
            Log.e(this.javaClass.name, e.message!!)
        }
        return data!!
    }

    companion object {
        private const val FIX_PERCENTAGE = "<percentage>"
        private const val FIX_PLUS = "<plus>"
    }
}
