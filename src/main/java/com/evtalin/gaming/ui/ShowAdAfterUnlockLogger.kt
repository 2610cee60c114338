package com.evtalin.gaming.ui

/**
 * Ignores the string it receives; invoking it has no effect.
 */
class ShowAdAfterUnlockLogger { operator fun invoke(it: String) {} }
