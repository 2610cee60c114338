/*
 * Picks between Spanish and English strings: only exactly "en" gives English, and null or any
 * other code gives Spanish.
 */
package com.evtalin.gaming.ui

fun tr(language: String?, es: String, en: String): String = if (language == "en") en else es
