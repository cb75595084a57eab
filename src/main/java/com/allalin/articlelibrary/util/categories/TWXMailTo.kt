package com.allalin.articlelibrary.util.categories

import android.net.MailTo

/**
 * The parts of a mailto: link that an e-mail intent takes, with the cc list split into addresses.
 */
class TWXMailTo private constructor(val to: String?, val cc: Array<String>?, val subject: String?, val body: String?) {
    companion object {
        fun parse(url: String): TWXMailTo {
            val mailTo = MailTo.parse(url)
            // No cc gives null. "a, ,b" gives ["a", "b"]: spaces are trimmed and blank entries
            // dropped.
            val cc = mailTo.cc?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toTypedArray()
            return TWXMailTo(mailTo.to, cc, mailTo.subject, mailTo.body)
        }
    }
}
