/*
 * A shared zero-argument callback that does nothing when invoked.
 */
package com.evtalin.gaming.ui.booster

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
