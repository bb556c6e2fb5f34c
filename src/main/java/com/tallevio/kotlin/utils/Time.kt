/*
 * Converts between Calendar instants and seconds of local wall-clock time, and counts whole years
 * between two calendars.
 */
package com.tallevio.kotlin.utils

import java.util.Calendar

fun Calendar.localTimeSeconds(): Int {
    val timeMillisOfNoTimeZone = timeInMillis +
            get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)
    return (timeMillisOfNoTimeZone / 1000L).toInt()
}

fun Calendar.setLocalTimeSeconds(localTimeInSeconds: Int) {
    timeInMillis = localTimeInSeconds * 1000L -
            get(Calendar.ZONE_OFFSET) - get(Calendar.DST_OFFSET)
}

fun Calendar.differenceYears(otherCalendar: Calendar) : Int {
    var diff = get(Calendar.YEAR) - otherCalendar.get(Calendar.YEAR)
    // For example, a 20-year gap with the other calendar on day 150 and this one on day 100 gives
    // 19.
    if (otherCalendar.get(Calendar.DAY_OF_YEAR) > get(Calendar.DAY_OF_YEAR)) {
        diff--
    }
    return diff
}
