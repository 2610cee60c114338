/*
 * Callable that takes a failure reason string, ignores it, and does nothing.
 */
package com.evtalin.gaming.ui

class ShowAdAfterUnlockFailureNoOp { operator fun invoke(reason: String) {} }
