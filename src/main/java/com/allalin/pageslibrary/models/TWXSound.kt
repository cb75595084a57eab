/*
 * Describes a sound element: its source url, autoplay, loop and delay settings, and the stacking
 * level it takes under each kind of parent.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXSound(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double
) : TWXTwixlElement(id, top, bottom, left, right, true), Serializable {
    var url: String? = null
    var isAuto = false
    var isLoop = false
    var delay = 0f
    var analyticsName: String ?= null

    /**
     * A page gives 3, a scrollable 9 and a state 17; any other or null parent gives 0.
     */
    override fun getElevation(parent: TWXMediaHolder?): Int {
        var elevation = 0
        when (parent) {
            is TWXPage -> {
                elevation = 3
            }
            is TWXState -> {
                elevation = 17
            }
            is TWXScrollable -> {
                elevation = 9
            }
        }
        return elevation
    }

    fun isValid(): Boolean {
        return super.isValidWidthHeight()
    }

    /**
     * Action names for playback commands.
     */
    companion object {
        const val PLAY = "play"
        const val PAUSE = "pause"
        const val STOP = "stop"
        const val RESUME = "resume"
        const val PLAY_RESUME = "playResume"
    }
}
