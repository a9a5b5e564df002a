// Stands in for the maker's redux library (not served): its ObserverStateChanges, an
// androidx.lifecycle.Observer that also hands over the value seen before.
package com.obvizo.redux

import androidx.lifecycle.Observer

abstract class ObserverStateChanges<T> : Observer<T> {

    private var lastValue: T? = null

    final override fun onChanged(value: T) {
        val oldValue = lastValue
        lastValue = value
        onChanged(oldValue, value)
    }

    /** oldValue is null on the first change this observer sees. */
    abstract fun onChanged(oldValue: T?, newValue: T?)
}
