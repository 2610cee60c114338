/*
 * Pairs a process name and importance label with a game flag.
 */
package com.evtalin.gaming.data

data class ProcessInfo(
    val name: String,
    val importance: String,
    val isGame: Boolean
)
