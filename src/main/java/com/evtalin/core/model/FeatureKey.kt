/*
 * Lists the features that can be gated, each paired with a Spanish display label.
 */
package com.evtalin.core.model

enum class FeatureKey(val label: String) {
    ADVANCED_RAM("RAM avanzado"),
    DEEP_CLEAN("Limpieza profunda"),
    BATTERY_PRO("Batería PRO"),
    AUTO_BOOST("Auto Boost"),
    PRO_THEMES("Temas PRO"),
    AD_FREE("Sin anuncios")
}
