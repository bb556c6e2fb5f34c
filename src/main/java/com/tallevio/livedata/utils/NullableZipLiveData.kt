package com.tallevio.livedata.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Emits onSourceChanged of the latest values of both sources each time either one changes; a source
 * that has not emitted yet counts as null.
 */
abstract class NullableZipLiveData<T, A, B>(first: LiveData<A>, second: LiveData<B>) : MediatorLiveData<T>() {

    private var firstValue: A? = null
    private var secondValue: B? = null

    init {
        addSource(first) {
            firstValue = it
            value = onSourceChanged(firstValue, secondValue)
        }
        addSource(second) {
            secondValue = it
            value = onSourceChanged(firstValue, secondValue)
        }
    }

    abstract fun onSourceChanged(first: A?, second: B?): T
}
