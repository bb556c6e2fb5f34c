/*
 * Holds a suspending retry helper that checks an optional starting value, then calls a block with
 * rising indices until a condition accepts a result.
 */
package net.dormebex.firmwareupdate.utils

object Utils {
    // Calls repeat until repeatStopCondition accepts its result; returns null once maxRepeatCount (-1 = unlimited) is exceeded
    suspend fun <T> repeatIf(
        maxRepeatCount: Int = -1,
        initialResult: T? = null,
        repeat: suspend (repeatIndex: Int) -> T,
        repeatStopCondition: (result: T) -> Boolean
    ): T? {
        if (initialResult != null) {
            if (repeatStopCondition(initialResult)) {
                return initialResult
            }
        }
        var result = repeat(1)
        var repeatIndex = 1
        while (!repeatStopCondition(result)) {
            // The limit is checked only after a rejection, so maxRepeatCount 2 allows calls with
            // indices 1, 2 and 3 before null is returned.
            if (maxRepeatCount != -1 && repeatIndex > maxRepeatCount)
                return null
            result = repeat(repeatIndex + 1)
            repeatIndex += 1
        }
        return result
    }
}
