package com.evtalin.gaming.ui

/**
 * Function object that accepts a string, ignores it, and does nothing.
 */
private object SectionNameHandler : (String) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: String) {}
}
