package com.tallevio.recyclerview.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder whose taps reach its listener with the data it was last bound to.
 */
open class ClickableViewHolderV2<T>(
    view: View,
    private val listener: ClickViewHolderInterface<T>
) : RecyclerView.ViewHolder(view) {

    private var data: T? = null

    init {
        view.setOnClickListener { listener.onClick(data) }
    }

    open fun bind(data: T?) {
        this.data = data
    }

    interface ClickViewHolderInterface<T> {
        fun onClick(data: T?)
    }

    interface SimpleClickViewHolderInterface<T> {
        fun onItemClick(data: T?)
    }

    /**
     * Hands a tap on to a SimpleClickViewHolderInterface, with the row's data only.
     */
    class SimpleClickListener<T>(private val simpleInterface: SimpleClickViewHolderInterface<T>) : ClickViewHolderInterface<T> {
        override fun onClick(data: T?) {
            simpleInterface.onItemClick(data)
        }
    }
}
