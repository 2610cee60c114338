package com.evtalin.gaming.ui

import kotlin.comparisons.compareValues

/** Orders entries of the form (x, (y, Long)) by the inner Long. */
private class PingBoostComparator<T> : Comparator<T> {
    /**
     * The casts are unchecked, so an element that isn't shaped as Pair<*, Pair<*, Long>> throws
     * during sorting.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        ((a as Pair<*, *>).second as Pair<*, *>).second as Long,
        ((b as Pair<*, *>).second as Pair<*, *>).second as Long,
    )
}
