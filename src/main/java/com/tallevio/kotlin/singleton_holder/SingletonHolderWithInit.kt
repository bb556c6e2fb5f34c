/*
 * Holds one instance that is built by an explicit init call, and getInstance throws until init has
 * run.
 */
package com.tallevio.kotlin.singleton_holder

open class SingletonHolderWithInit<out T : Any, in A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun init(arg: A): T {
        // A second init throws NullPointerException, because the creator is cleared after the
        // first call.
        val created = creator!!(arg)
        instance = created
        creator = null
        return created
    }

    fun getInstance(): T {
        if (instance == null) {
            throw RuntimeException("You should call init() before getting an instance of this class")
        }
        return instance!!
    }
}
