/*
 * Converts durations between colon-separated text and milliseconds, and from milliseconds to an
 * HH:mm:ss string.
 */
@file:JvmName("TrackMetadataKt")

package pl.dranonia.xenoamp.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

// parses "[[h:]m:]s" into milliseconds; parts parsed before a failure are kept
fun String.convertDuration(): Int {
    val parts = this.split(":")
    var total = 0
    try {
        if (parts.size >= 1) {
            // Parts are read from the end, so "1:02:03" gives 3000 + 120000 + 3600000 = 3723000;
            // any fourth leading part is ignored.
            total += parts[parts.size - 1].toInt() * 1000
        }
        if (parts.size >= 2) {
            total += parts[parts.size - 2].toInt() * 1000 * 60
        }
        if (parts.size >= 3) {
            total += parts[parts.size - 3].toInt() * 1000 * 60 * 60
        }
    }
    catch(e: Exception) {}
    return total
}

fun Int.formattedDuration(): String {
    val date = Date(this.toLong())
    // UTC keeps the device offset out of the result; since HH is hour of day, 24 hours or more
    // wrap around to zero.
    return SimpleDateFormat("HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
