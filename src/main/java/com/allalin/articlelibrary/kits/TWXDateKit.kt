package com.allalin.articlelibrary.kits

import java.util.Date

object TWXDateKit {

    /**
     * Strictly later than now; the current instant itself gives false.
     */
    fun isDatetimeGreaterThanCurrentDatetime(date: Date): Boolean = date.after(Date())

    /** Milliseconds since 1970, the unit of Purchase.purchaseTime that it stands in for. */
    fun getUnixTimestamp(): Long = System.currentTimeMillis()
}
