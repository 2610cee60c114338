/*
 * Function object that takes no arguments and does nothing when invoked.
 */
package com.evtalin.gaming.ui

private object SectionChangedNoOp : () -> Unit {
    override fun invoke() {}
}
