package com.pelvaro.authmanagerlite.data.parser

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Reads the token service's ISO-8601 times ("2021-05-01T10:00:00Z", "...+02:00", with or without millis). */
class AMLDateParser {
    private val patterns = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss")

    /** The time in UTC millis, or 0 when the text is no such time. */
    fun toUtcMillis(date: String): Long {
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.isLenient = false
            try {
                return format.parse(date.trim())!!.time
            } catch (e: ParseException) {
            }
        }
        return 0
    }
}
