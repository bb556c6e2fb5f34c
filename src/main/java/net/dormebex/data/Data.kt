/*
 * Forwards setup to DataRepository.init and lookup to DataRepository.getInstance.
 */
package net.dormebex.data

import android.content.Context
import net.dormebex.data.repository.DataRepository

object Data {
    fun init(context: Context) = DataRepository.init(context)
    fun getDataRepository(): DataRepository = DataRepository.getInstance()
}
