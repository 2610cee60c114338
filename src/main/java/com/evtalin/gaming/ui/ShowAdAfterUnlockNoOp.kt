/*
 * Callable with no arguments whose invoke does nothing and returns Unit.
 */
package com.evtalin.gaming.ui

class ShowAdAfterUnlockNoOp { operator fun invoke() {} }
