/*
 * Lazily builds a single instance on the first getInstance call; the volatile read skips locking
 * afterwards, and the synchronized recheck stops racing first callers from building it twice.
 */
package com.tallevio.kotlin.singleton_holder

open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // From here on, arguments passed to getInstance are ignored.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
